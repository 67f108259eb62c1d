/*
 * Reads the scheduled trip id from prefs and shows it in a formatted string until OK closes the
 * screen.
 */
package com.norradex.chofer.activity;

import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.norradex.chofer.R;
import com.norradex.chofer.helper.LogHelper;

/**
 * Opened from the schedule notification (TripHelper.showScheduleNotification): shows the trip id
 * it left in the pref scheduled_trip_id; OK closes it.
 */
public class NewScheduleActivity extends AppCompatActivity {
    private static final String TAG = "NewScheduleActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_schedule);

        // If the pref is absent, this reads 0 and the screen shows trip 0.
        long tripId = PreferenceManager.getDefaultSharedPreferences(this).getLong("scheduled_trip_id", 0);
        LogHelper.getInstance(this).logInfo(TAG, "onCreate", "scheduledTripId: " + tripId);

        ((TextView) findViewById(R.id.scheduleText)).setText(getString(R.string.schedule_trip_text, tripId));
        // Closing only finishes the activity; the pref is left as it was.
        findViewById(R.id.okButton).setOnClickListener(v -> finish());
    }
}
