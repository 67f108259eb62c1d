package com.norradex.chofer.activity;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.norradex.chofer.R;
import com.norradex.chofer.helper.AppConstantHost;
import com.norradex.chofer.helper.LogHelper;

/**
 * The hidden settings screen (six alternate left/right presses on the login screen): shows and
 * changes the server base URL kept in the pref "host" that AppConstantHost.getHost builds on.
 */
public class SettingsActivity extends AppCompatActivity {
    private static final String TAG = "SettingsActivity";

    private EditText mHostText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogHelper.getInstance(this).logInfo(TAG, "onCreate", "called");
        setContentView(R.layout.activity_settings);

        mHostText = findViewById(R.id.hostText);
        // The base in use: the stored host, or AppConstantHost's default when none is stored.
        mHostText.setText(AppConstantHost.getHost(this, ""));

        Button saveButton = findViewById(R.id.saveButton);
        saveButton.setOnClickListener(v -> saveHost());
    }

    private void saveHost() {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        String host = mHostText.getText().toString().trim();
        if (host.equals("")) {
            // An empty field goes back to the default host.
            sharedPreferences.edit().remove("host").apply();
        } else {
            // Paths are appended to the base, so it must end in "/".
            if (!host.endsWith("/")) {
                host = host + "/";
            }
            sharedPreferences.edit().putString("host", host).apply();
        }
        LogHelper.getInstance(this).logInfo(TAG, "saveHost", "host: " + host);
        Toast.makeText(this, R.string.settings_host_saved, Toast.LENGTH_SHORT).show();
        finish();
    }
}
