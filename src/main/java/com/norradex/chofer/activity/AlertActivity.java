package com.norradex.chofer.activity;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.norradex.chofer.R;
import com.norradex.chofer.helper.LogHelper;
import com.norradex.chofer.helper.ServerPostQueue;
import com.norradex.chofer.helper.Util;

/**
 * Shows the alert left in the prefs alert_title / alert_message and offers what its alert_forward
 * asks for:
 * 0 battery optimisation exemption refused (PermissionsActivity): its settings, then the checks again;
 * 2 post queue highly delayed (RateTripDialogFragment): retry the queue or open the problems menu,
 *   then the web app;
 * 3 location not allowed (PermissionsActivity, NewTripActivity, ConfirmClientActivity): the app's
 *   settings, then the checks again;
 * 4 another variant of the app installed, alert_argument = its package (PermissionsActivity):
 *   uninstall it, then the checks again;
 * any other value (the server's alerts through TripHelper.showCustomNotification): the text only.
 */
public class AlertActivity extends AppCompatActivity {
    private static final String TAG = "AlertActivity";

    static final int FORWARD_BATTERY = 0;
    static final int FORWARD_POST_DELAYED = 2;
    static final int FORWARD_LOCATION = 3;
    static final int FORWARD_OTHER_APP = 4;

    private int mForward;
    private String mArgument;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alert);

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        long alertId = sharedPreferences.getLong("alert_id", 0);
        mForward = sharedPreferences.getInt("alert_forward", -1);
        mArgument = sharedPreferences.getString("alert_argument", "");
        LogHelper.getInstance(this).logInfo(TAG, "onCreate", "alertId: " + alertId + ", forward: " + mForward);

        ((TextView) findViewById(R.id.alertTitle)).setText(sharedPreferences.getString("alert_title", ""));
        ((TextView) findViewById(R.id.alertMessage)).setText(sharedPreferences.getString("alert_message", ""));

        Button actionButton = findViewById(R.id.alertActionButton);
        Button problemsButton = findViewById(R.id.alertProblemsButton);
        Button okButton = findViewById(R.id.alertOkButton);
        problemsButton.setVisibility(View.GONE);

        switch (mForward) {
            case FORWARD_BATTERY:
                actionButton.setText(R.string.alert_open_battery_settings);
                break;
            case FORWARD_POST_DELAYED:
                actionButton.setText(R.string.alert_retry_posts);
                problemsButton.setVisibility(View.VISIBLE);
                break;
            case FORWARD_LOCATION:
                actionButton.setText(R.string.alert_open_app_settings);
                break;
            case FORWARD_OTHER_APP:
                actionButton.setText(R.string.alert_uninstall_other_app);
                break;
            default:
                actionButton.setVisibility(View.GONE);
        }

        actionButton.setOnClickListener(v -> doAction());
        problemsButton.setOnClickListener(v -> {
            LogHelper.getInstance(this).logInfo(TAG, "ACTION", "problems");
            Util.startActivity(TAG, this, ProblemsActivity.class);
            finish();
        });
        okButton.setOnClickListener(v -> goOn());
    }

    private void doAction() {
        LogHelper.getInstance(this).logInfo(TAG, "doAction", "forward: " + mForward);
        Intent intent = null;
        switch (mForward) {
            case FORWARD_BATTERY:
                intent = new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
                break;
            case FORWARD_POST_DELAYED:
                ServerPostQueue.postAllPending(this);
                return;
            case FORWARD_LOCATION:
                intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + getPackageName()));
                break;
            case FORWARD_OTHER_APP:
                intent = new Intent(Intent.ACTION_DELETE, Uri.parse("package:" + mArgument));
                break;
        }
        if (intent != null) {
            try {
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                LogHelper.getInstance(this).logError(TAG, "doAction", e);
            }
        }
    }

    /**
     * The checks that raised the alert run again after a settings change; a delayed queue goes on
     * to the web app, where RateTripDialogFragment would have gone; other alerts just close.
     */
    private void goOn() {
        LogHelper.getInstance(this).logInfo(TAG, "goOn", "forward: " + mForward);
        switch (mForward) {
            case FORWARD_BATTERY:
            case FORWARD_LOCATION:
            case FORWARD_OTHER_APP:
                Util.startActivity(TAG, this, PermissionsActivity.class);
                break;
            case FORWARD_POST_DELAYED:
                Util.startActivity(TAG, this, WebappActivity.class);
                break;
        }
        finish();
    }
}
