/*
 * onCreate reads the title and message, then wires both buttons through initButton. Each listener
 * captures its own text and URL. A click posts the user, the device_id and the alert_id to the
 * button's path, then closes the screen.
 */
package com.norradex.chofer.activity;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.norradex.chofer.R;
import com.norradex.chofer.helper.AppConstantHost;
import com.norradex.chofer.helper.LogHelper;
import com.norradex.chofer.helper.ServerPost;

import java.util.HashMap;

/**
 * Shows the confirmation TripHelper.showCustomConfirmation left in the alert_* prefs. Each of the
 * two buttons posts its server path (alert_url_action1/2; none = nothing posted), then the screen
 * closes. A button without text is hidden.
 */
public class ConfirmActivity extends AppCompatActivity {
    private static final String TAG = "ConfirmActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_confirm);

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Reading null as the default makes a missing pref count the same as an empty one, so that
        // button is hidden.
        LogHelper.getInstance(this).logInfo(TAG, "onCreate", "alertId: " + sharedPreferences.getLong("alert_id", 0));

        ((TextView) findViewById(R.id.confirmTitle)).setText(sharedPreferences.getString("alert_title", ""));
        ((TextView) findViewById(R.id.confirmMessage)).setText(sharedPreferences.getString("alert_message", ""));

        initButton(findViewById(R.id.confirmButton1), sharedPreferences.getString("alert_button_txt1", null),
                sharedPreferences.getString("alert_url_action1", null));
        initButton(findViewById(R.id.confirmButton2), sharedPreferences.getString("alert_button_txt2", null),
                sharedPreferences.getString("alert_url_action2", null));
    }

    /**
     * The listener captures url, so the path posted is the one read in onCreate.
     */
    private void initButton(Button button, String text, final String url) {
        if (text == null || text.equals("")) {
            button.setVisibility(View.GONE);
            return;
        }
        button.setText(text);
        button.setOnClickListener(v -> {
            LogHelper.getInstance(this).logInfo(TAG, "onClick", "button: " + text + ", url: " + url);
            // A button with no path only closes the screen.
            if (url != null && !url.equals("")) {
                SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
                HashMap<String, String> postData = new HashMap<>();
                postData.put("user", String.valueOf(sharedPreferences.getInt("user", 0)));
                postData.put("device_id", sharedPreferences.getString("device_id", ""));
                // alert_id tells the server which confirmation this answer belongs to.
                postData.put("alert_id", String.valueOf(sharedPreferences.getLong("alert_id", 0)));
                // The path is appended to the base from the pref host.
                ServerPost.post(this, AppConstantHost.getHost(this, url), postData);
            }
            finish();
        });
    }
}
