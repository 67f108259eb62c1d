/*
 * Keeps a foreground service reporting the driver's position while available. startService and
 * stopService are the static entry points, and isServiceRunning reads a static flag set in
 * onCreate and cleared in onDestroy. onStartCommand posts the ongoing notification and connects
 * the Google Play services client. The client's onConnected callback then asks for periodic
 * high-accuracy fixes, and onLocationChanged posts each fix to the server on a new thread.
 * onDestroy removes the updates and disconnects the client.
 */
package com.norradex.chofer.service;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.norradex.chofer.R;
import com.norradex.chofer.activity.WebappActivity;
import com.norradex.chofer.helper.AppConstantHost;
import com.norradex.chofer.helper.LogHelper;
import com.norradex.chofer.helper.NotificationHelper;
import com.norradex.chofer.helper.ServerPost;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import java.util.HashMap;

/**
 * Runs in the foreground while the driver is available for trips and no trip is being tracked;
 * TripHelper switches between it and the LocationService. It reports each fix to
 * location/register-user as trip 0 with status "available", every alive_interval minutes.
 */
public class AvailableService extends Service implements
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        LocationListener {

    private static final String TAG = "AvailableService";

    // Foreground notification id; LocationService uses 1.
    private static final int NOTIFICATION_ID = 2;

    // Set while an instance exists; a killed process starts again with false.
    private static boolean mRunning = false;

    private GoogleApiClient mGoogleApiClient;

    // Public method to start service.
    public static void startService(Context pContext) {
        // On Android O and later a service started with startForegroundService must call
        // startForeground soon after, which onStartCommand does on every start.
        Intent i = new Intent(pContext, AvailableService.class);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            pContext.startForegroundService(i);
        else pContext.startService(i);
    }

    // Public method to stop service.
    public static void stopService(Context pContext) {
        pContext.stopService(new Intent(pContext, AvailableService.class));
    }

    public static boolean isServiceRunning() {
        return mRunning;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mRunning = true;
        // The client is only built here; it is connected in onStartCommand, and the location
        // request waits for onConnected.
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        LogHelper.getInstance(this).logInfo(TAG, "onStartCommand", "called");

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        String agency = preferences.getString("agency", "");
        Intent intentOpen = new Intent(this, WebappActivity.class);
        // Tapping the ongoing notification opens WebappActivity.
        PendingIntent pi = PendingIntent.getActivity(this, 0, intentOpen, 0);

        // Below Android O no channel is needed, so an empty id is passed to the builder.
        String channelId = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ? NotificationHelper.createChannel(this) : "";
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, channelId)
                .setContentTitle(agency)
                .setTicker(agency)
                .setContentText(getString(R.string.service_available_notification))
                .setSmallIcon(R.drawable.ic_stat_ic_notification)
                .setColor(ContextCompat.getColor(this, R.color.action_bar_primary))
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setContentIntent(pi);
        // startForeground must follow startForegroundService promptly on Android O and later.
        startForeground(NOTIFICATION_ID, builder.build());
        mGoogleApiClient.connect();

        // Sticky like the LocationService: the system recreates it after a kill.
        return Service.START_STICKY;
    }

    @Override
    public void onDestroy() {
        LogHelper.getInstance(this).logInfo(TAG, "onDestroy", "called");
        mRunning = false;
        // removeLocationUpdates needs a connected client, so it is skipped when the connection
        // never succeeded; a runtime failure is only logged so the rest of the teardown still
        // runs.
        if (mGoogleApiClient.isConnected()) {
            try {
                LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
            } catch (RuntimeException ex) {
                LogHelper.getInstance(this).logError(TAG, "onDestroy", ex);
            }
        }
        mGoogleApiClient.disconnect();
        // Passing true also removes the ongoing notification.
        stopForeground(true);
        super.onDestroy();
    }

    /**
     * Requests updates every alive_interval minutes (10 until the registration stores it), only
     * while the location permission is held.
     */
    @Override
    public void onConnected(Bundle connectionHint) {
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            LogHelper.getInstance(this).logWarning(TAG, "onConnected", "No location permission: no updates requested");
            return;
        }
        // The preference holds minutes: the default 10 gives 10 * 60000 = 600000 ms, and the long
        // literal keeps the product from overflowing int for large values.
        long intervalMs = PreferenceManager.getDefaultSharedPreferences(this).getInt("alive_interval", 10) * 60000L;
        LocationRequest request = new LocationRequest();
        request.setInterval(intervalMs);
        // With the fastest interval equal to the interval, fixes requested by other apps are not
        // delivered more often than every alive_interval minutes.
        request.setFastestInterval(intervalMs);
        request.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        try {
            // requestLocationUpdates throws SecurityException when the permission is missing at
            // this point; it is logged and no updates arrive.
            LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, request, this);
        } catch (SecurityException ex) {
            LogHelper.getInstance(this).logError(TAG, "onConnected", ex);
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // time is the device clock in milliseconds when the fix is delivered, not the fix's own
        // time from location.getTime().
        HashMap<String, String> fields = new HashMap<>();
        fields.put("user", String.valueOf(preferences.getInt("user", 0)));
        fields.put("trip", "0");
        fields.put("lat", String.valueOf(location.getLatitude()));
        fields.put("lng", String.valueOf(location.getLongitude()));
        fields.put("time", String.valueOf(System.currentTimeMillis()));
        fields.put("status", "available");
        fields.put("device_id", preferences.getString("device_id", ""));
        // The post runs on a fresh thread for each fix so the location callback returns at once; a
        // failed post is not retried here.
        new Thread(() -> ServerPost.post(this, AppConstantHost.getHost(this, "location/register-user"), fields)).start();
    }

    @Override
    public void onConnectionSuspended(int cause) {
        // After a suspension the client reconnects, and onConnected requests the updates again.
        mGoogleApiClient.connect();
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
        // A failed connection is only logged with no retry, so no fixes arrive until
        // onStartCommand connects the client again.
        LogHelper.getInstance(this).logWarning(TAG, "onConnectionFailed", "Error code: " + result.getErrorCode());
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service can only be started, not bound.
        return null;
    }
}
