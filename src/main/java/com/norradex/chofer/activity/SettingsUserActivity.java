package com.norradex.chofer.activity;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.Switch;

import androidx.appcompat.app.AppCompatActivity;

import com.norradex.chofer.R;
import com.norradex.chofer.helper.LogHelper;
import com.norradex.chofer.helper.UpgradeHelper;

/**
 * The driver's own preferences: the ones the app reads that nothing else sets, with the defaults
 * their readers use. Each change is stored and sent to the server (UpgradeHelper.savePrefInServer).
 */
public class SettingsUserActivity extends AppCompatActivity {
    private static final String TAG = "SettingsUserActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogHelper.getInstance(this).logInfo(TAG, "onCreate", "called");
        setContentView(R.layout.activity_settings_user);

        // Map on the trip and client confirmation screens (NewTripActivity, ConfirmClientActivity)
        initSwitch(R.id.switchEnableMaps, "enable_maps", true);
        // No alert when the location is unavailable (LocationService)
        initSwitch(R.id.switchIgnoreLocationUnavailable, "ignore_location_unavailable", false);
        // Availability tracking while free (TripHelper, NewTripActivity: both must be on)
        initSwitch(R.id.switchAvailableService, "available_service", true);
        initSwitch(R.id.switchIsAvailable, "is_available", false);
    }

    private void initSwitch(int id, final String key, boolean defaultValue) {
        final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        Switch switchView = findViewById(id);
        switchView.setChecked(sharedPreferences.getBoolean(key, defaultValue));
        switchView.setOnCheckedChangeListener((buttonView, isChecked) -> {
            LogHelper.getInstance(this).logInfo(TAG, "onCheckedChanged", key + ": " + isChecked);
            UpgradeHelper.savePrefInServer(this, sharedPreferences, key, isChecked);
        });
    }
}
