package com.norradex.chofer.activity;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.norradex.chofer.R;
import com.norradex.chofer.db.TripItem;
import com.norradex.chofer.db.TripsDbHelper;
import com.norradex.chofer.helper.LogHelper;
import com.norradex.chofer.helper.TripHelper;
import com.norradex.chofer.helper.Util;

/**
 * Opened from the notification TripHelper.acceptTrip posts: shows the trip it stored in Trips.db.
 * Accepting starts the trip (TripHelper.startTrip: trip prefs, location service, status) and goes
 * on to the trip screen.
 */
public class AcceptTripActivity extends AppCompatActivity {
    private static final String TAG = "AcceptTripActivity";

    private TripItem mTripItem;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogHelper.getInstance(this).logInfo(TAG, "onCreate", "called");

        mTripItem = new TripsDbHelper(this).getOpen();
        // No stored trip any more (finished or replaced meanwhile): back to the web app.
        if (mTripItem == null) {
            LogHelper.getInstance(this).logInfo(TAG, "onCreate", "no open trip");
            Util.startActivity(TAG, this, WebappActivity.class);
            finish();
            return;
        }

        setContentView(R.layout.activity_accept_trip);

        String client = mTripItem.getPassengers().equals("") ? mTripItem.getClient()
                : mTripItem.getClient() + " - " + mTripItem.getPassengers();
        ((TextView) findViewById(R.id.tripTitle)).setText(getString(R.string.accept_trip_title, mTripItem.getTripId()));
        ((TextView) findViewById(R.id.tripDetails)).setText(getString(R.string.accept_trip_details,
                client, mTripItem.getFromSearchAddress(), mTripItem.getToSearchAddress(),
                mTripItem.getRequestDate(), mTripItem.getRequestTime()));

        findViewById(R.id.acceptButton).setOnClickListener(v -> accept());
    }

    private void accept() {
        LogHelper.getInstance(this).logInfo(TAG, "accept", "tripId: " + mTripItem.getTripId());
        TripHelper.startTrip(this, mTripItem.getTripObj(), mTripItem.getParamsObj(), mTripItem.getRouteObj(),
                mTripItem.getPriceList(), mTripItem.getPriceList2(), false);
        Util.startActivity(TAG, this, NewTripActivity.class);
        finish();
    }
}
