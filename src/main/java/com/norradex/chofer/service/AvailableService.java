package com.norradex.chofer.service;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.preference.PreferenceManager;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.norradex.chofer.R;
import com.norradex.chofer.activity.WebappActivity;
import com.norradex.chofer.helper.LogHelper;
import com.norradex.chofer.helper.NotificationHelper;

/**
 * Runs in the foreground while the driver is available for trips and no trip is being tracked;
 * TripHelper switches between it and the LocationService.
 */
public class AvailableService extends Service {

    private static final String TAG = "AvailableService";

    // Foreground notification id; LocationService uses 1.
    private static final int NOTIFICATION_ID = 2;

    // Set while an instance exists; a killed process starts again with false.
    private static boolean mRunning = false;

    // Public method to start service.
    public static void startService(Context pContext) {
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
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        LogHelper.getInstance(this).logInfo(TAG, "onStartCommand", "called");

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        String agency = preferences.getString("agency", "");
        Intent intentOpen = new Intent(this, WebappActivity.class);
        PendingIntent pi = PendingIntent.getActivity(this, 0, intentOpen, 0);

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

        // Sticky like the LocationService: the system recreates it after a kill.
        return Service.START_STICKY;
    }

    @Override
    public void onDestroy() {
        LogHelper.getInstance(this).logInfo(TAG, "onDestroy", "called");
        mRunning = false;
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
