/*
 * Runs as a foreground Android service that, while the local trips database has an open trip,
 * receives fused location updates, adds up driven distance in shared preferences and reports
 * positions and status to a server. onStartCommand loads the open trip, sets the two frequencies
 * and posts the ongoing notification. It then connects the Google API client, but only if a GPS or
 * network provider is on. onConnected requests updates and starts a watchdog thread that restarts
 * the service, or alerts, when no location has arrived for a minute. Each location goes through
 * onLocationChanged, which throttles work to the calculation frequency, drops inaccurate or
 * implausible fixes, updates distances and alerts, and at the info frequency posts to the server
 * and saves locally on a background thread. The timing fields, the watchdog thread and the
 * notification builder are static, so every instance shares them and they outlive a restart.
 */
package com.norradex.chofer.service;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.norradex.chofer.R;
import com.norradex.chofer.activity.NewTripActivity;
import com.norradex.chofer.db.LocationDbHelper;
import com.norradex.chofer.db.LocationItem;
import com.norradex.chofer.db.TripItem;
import com.norradex.chofer.db.TripsDbHelper;
import com.norradex.chofer.helper.AppConstantHost;
import com.norradex.chofer.helper.LocationHelper;
import com.norradex.chofer.helper.LogHelper;
import com.norradex.chofer.helper.NotificationHelper;
import com.norradex.chofer.helper.ServerPost;
import com.norradex.chofer.helper.StatusHelper;
import com.norradex.chofer.helper.StatusNearBase;
import com.norradex.chofer.helper.TripHelper;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import java.util.Date;
import java.util.HashMap;

public class LocationService extends Service implements
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        LocationListener {

    protected static final String TAG = "LocationService";

    /**
     * Interval between server posts and local saves of a position, compared against
     * mLastUpdateTime in onLocationChanged.
     */
    private long mFrequencyInfoMs;
    /**
     * Used both as the location request interval and as the gate that throttles distance
     * calculation in onLocationChanged.
     */
    private long mFrequencyCalcMs;

    // Google Api client and location request
    protected GoogleApiClient mGoogleApiClient;
    protected LocationRequest mLocationRequest;
    /**
     * Latest fix received; also read by the background sender thread when it informs the delta
     * time to origin.
     */
    protected Location mCurrentLocation;

    // Current trip item
    protected TripItem mTripItem;

    /**
     * Copied from the open trip; when true, distance is still added and the move-while-waiting
     * alert is flagged even while the status is waiting.
     */
    private boolean mNoWaitBecauseIsDisposition = false;

    /**
     * When not the empty string, every background send also calls
     * LocationHelper.informDeltaTimeToOrigin.
     */
    private String mDirectionsApiKey;

    /**
     * Created lazily on the first position that is sent, then reused for local saves.
     */
    private LocationDbHelper mLocationDbHelper = null;

    /**
     * Test trips never post locations to the server, and they also update the displayed kilometres
     * when a fix is ignored.
     */
    private boolean mIsTest = false;
    /**
     * Read from the log_distance_calc preference each time the notification is built; it defaults
     * to true.
     */
    private boolean mLogDistCalc = false;

    /**
     * Last status string sent; a send happens when the new status differs from it, even if the
     * status does not ask for a send.
     */
    private String mPrevStatus = "";

    /**
     * Trip whose timers are currently in use; a different open trip id in onStartCommand triggers
     * resetValues, and onDestroy sets it back to 0.
     */
    private long mTripId  = 0;

    /**
     * Hash of the instance that last ran resetValues; onLocationChanged processes fixes only when
     * its own hash matches this.
     */
    private int mCurrentId;

    // Variables for cannot get location alert
    private static final float DISTANCE_WARN_WAIT_MOVE = 200; // meters
    /**
     * A fix whose reported accuracy radius is above this many metres is never used for distance.
     */
    private static final float MINIMUM_ACCEPTABLE_ACCURACY = 75; // meters
    /**
     * Counts consecutive fixes dropped for jumping more than 1000 m; once it reaches
     * MAX_POS_IGNORE, the next such jump is accepted.
     */
    private int mPreviousPositionIgnoredImpossible = 0;
    /**
     * Limits how many implausible jumps in a row are dropped; with 3, the fourth consecutive jump
     * counts as real movement.
     */
    private static int MAX_POS_IGNORE = 3;


    // Public method to start service.
    public static void startService(Context pContext) {
        // From Android O the service must be started as a foreground service, and onStartCommand
        // calls startForeground on both of its paths.
        Intent i = new Intent(pContext, LocationService.class);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            pContext.startForegroundService(i);
        else pContext.startService(i);
    }

    // Public method to stop service correctly.
    public static void stopService(Context pContext) {
        // Also interrupts the shared watchdog thread, since it lives in a static field and could
        // keep running after the service stops.
        pContext.stopService(new Intent(pContext, LocationService.class));

        // JIC
        if (mServiceRunningThread != null) mServiceRunningThread.interrupt();
        mServiceRunningThread = null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Create Google API Client to possible use Google Location
        buildGoogleApiClient();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY lets the system recreate the service after it is killed, and each run
        // reloads the open trip from the database.
        super.onStartCommand(intent, flags, startId);
        LogHelper.getInstance(this).logInfo(TAG, "onStartCommand", "called");

        // Flushes the first and last locations of the previous run to the log before this run
        // starts collecting new ones.
        logLocationLast();

        // Get trip item
        mTripItem = new TripsDbHelper(this).getOpen();

        // Without an open trip nothing is configured, location updates are never requested and
        // the service enters the foreground, as a foreground start requires, only to stop.
        if (mTripItem != null) {
            // Timers are reset only when the trip changes, so a repeat start for the same trip
            // keeps its throttling times.
            if (mTripId != mTripItem.getTripId()) {
                // Reset trip id and reset times and calculations IDs
                resetValues(mTripItem.getTripId());
            }

            mIsTest = mTripItem.isTest();
            mDirectionsApiKey = mTripItem.getDirectionsApiKey();

            // Get frequency values
            mFrequencyInfoMs = mTripItem.getFrequencyInfo();
            mFrequencyCalcMs = mTripItem.getFrequencyCalc();
            // Must follow the frequency reads, because the request interval is taken from
            // mFrequencyCalcMs.
            createLocationRequest();

            mNoWaitBecauseIsDisposition = mTripItem.getNoWaitBecauseIsDisposition();

            LogHelper.getInstance(this).logInfo(TAG, "onStartCommand", "Parameters: "
                    + mTripItem.getUserId() + ", "
                    + mTripItem.getTripId() + ", "
                    + mFrequencyInfoMs + ", "
                    + mFrequencyCalcMs);

            // Calls startForeground, so it must run soon after a foreground start, before the
            // slower provider checks and the connect.
            createNotification();

            // First check that location is active; with it off the service stops and does not connect
            boolean locationActive = checkLocationServiceActive();

            // Connect Google API Client and start/stop location updates
            if (locationActive) mGoogleApiClient.connect();

            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);

            // A mismatch between the database trip and the trip_id preference is only logged; the
            // database trip is the one used.
            if (preferences.getLong("trip_id", 0) != mTripItem.getTripId()) {
                LogHelper.getInstance(this).logError(this, preferences, TAG, "onStartCommand",
                        "Trip ID in database: " + mTripItem.getTripId() +
                                ", Trip ID in preferences: " + preferences.getLong("trip_id", 0));
            }

            LogHelper.getInstance(this).logInfo(TAG, "onStartCommand", "Finished");
        } else {
            LogHelper.getInstance(this).logInfo(TAG, "onStartCommand", "Finished error");
            // Below Android O the channel id is the empty string, which the compat builder ignores
            // there.
            startForeground(1, new NotificationCompat.Builder(this, Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                    ? NotificationHelper.createChannel(this) : "").setSmallIcon(R.drawable.ic_stat_ic_notification).build());
            stopSelf(startId);
        }

        return Service.START_STICKY;
    }

    /**
     * Returns true if either the GPS or the network provider is on; a provider check that throws
     * counts as off.
     */
    private boolean checkLocationServiceActive() {
        boolean gps_enabled = false;
        boolean network_enabled = false;
        LocationManager lm = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
        try {
            gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception ex) {
            LogHelper.getInstance(this).logError(TAG, "checkLocationServiceActive", ex);
        }
        try {
            network_enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (Exception ex) {
            LogHelper.getInstance(this).logError(TAG, "checkLocationServiceActive", ex);
        }

        // Both providers off means location cannot work at all, so the user is notified and the
        // service is stopped.
        if (!gps_enabled && !network_enabled) {
            informLocationInactive(true);
        }
        return gps_enabled || network_enabled;
    }

    /**
     * Reports loc_off for the current trip to the server and then either stops the service with a
     * notification or, when pStopService is false, leaves it running and shows the in-app alert.
     * It reads mTripItem, so callers must only reach it while a trip is loaded.
     */
    private void informLocationInactive(boolean pStopService) {
        LogHelper.getInstance(this).logWarning(TAG, "informLocationInactive", "Location not active");
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);

        // Update server for this trip status (notify that location is not active) and
        // show notification about location not active
        HashMap fields = new HashMap<String, String>();
        fields.put("user", String.valueOf(mTripItem.getUserId()));
        fields.put("trip", String.valueOf(mTripItem.getTripId()));
        fields.put("status", "loc_off");
        fields.put("device_id", preferences.getString("device_id", ""));
        // The server post runs on an AsyncTask background thread, since network calls are not
        // allowed on the main thread.
        new AsyncTask<HashMap<String, String>, Void, Void>() {
            @Override
            protected Void doInBackground(HashMap<String, String>... params) {
                LogHelper.getInstance(LocationService.this).logInfo(TAG, "informLocationInactive", "Trip: " + mTripItem.getTripId());
                ServerPost.post(LocationService.this, AppConstantHost.getHost(LocationService.this, "app/trip-status"), params[0]);
                return null;
            }
        }.execute(fields);

        // Alert user
        if (pStopService) {
            // The stop path is used when location is unusable from the start; the watchdog passes
            // false so the service stays alive and may recover.
            TripHelper.showCustomNotification(LocationService.this,
                    0,
                    getString(R.string.location_inactive_title),
                    getString(R.string.location_inactive_message),
                    3, 1);

            // Stop service
            stopService(this);
        } else {
            NewTripActivity.alertLocationInactive(this);
        }
    }

    /**
     * Static so that other classes can get, through getNotificationBuilder, the builder most
     * recently used for the foreground notification; it stays null until createNotification first
     * runs.
     */
    private static NotificationCompat.Builder mNotificationBuilder;
    /**
     * Picks the notification text from the trip and preferences, clears the app's notifications
     * and promotes the service to the foreground with an ongoing notification that opens
     * NewTripActivity. It also refreshes mLogDistCalc.
     */
    public void createNotification() {
        // Intent to open the trip screen from the notification
        Intent intentOpen = new Intent(this, NewTripActivity.class);
        PendingIntent pi = PendingIntent.getActivity(this, 0, intentOpen, 0);

        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        String agency = preferences.getString("agency", "");
        boolean confirmed = preferences.getBoolean("confirmed", false);
        boolean tripFirstNotif = preferences.getBoolean("trip_first_notif", false);
        boolean tripJustModified = preferences.getBoolean("trip_just_modified", false);

        // Establish message
        int msg_id = (!confirmed && tripFirstNotif) ? R.string.new_confirm_notification : R.string.new_trip_notification;
        // Immediate trip messages
        if(mTripItem.getType() == 2) {
            msg_id = (!confirmed && tripFirstNotif) ? R.string.new_confirm_notification_imm : R.string.new_trip_notification_imm;
        }

        // Trip modification notification
        if (tripJustModified) {
            // The modified flag is consumed here, so the modification text shows only once; later
            // rebuilds go back to the normal text.
            preferences.edit().putBoolean("trip_just_modified", false).apply();
            msg_id = R.string.trip_modified_notification;
        }

        // Create notification text
        String notif_txt = getString(mTripItem.isTest() ? R.string.test_notification : msg_id,
                (mTripItem.getPassengers().equals("") ? mTripItem.getClient() : (mTripItem.getClient() + " - " + mTripItem.getPassengers())));
        LogHelper.getInstance(this).logInfo(TAG, "createNotification", notif_txt);

        // Remove all notifications
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Clears every notification the app has posted, including earlier alerts, before the
        // foreground notification is posted again.
        notificationManager.cancelAll();

        String channelId = "";
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            channelId = NotificationHelper.createChannel(this);
        }
        mNotificationBuilder = new NotificationCompat.Builder(this, channelId)
                .setContentTitle(agency)
                .setTicker(agency)
                .setContentText(notif_txt)
                .setSmallIcon(R.drawable.ic_stat_ic_notification)
                .setColor(ContextCompat.getColor(this, R.color.action_bar_primary))
                .setContentIntent(null)
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setContentIntent(pi);

        boolean playSoundForEveryTrip = preferences.getBoolean("controls_tripid_for_notif_sound", false);
        long tripIdAlreadySound = preferences.getLong("tripid_already_sound", 0);
        // With the per-trip control off, every rebuild may sound. With it on, a trip sounds only
        // once: stored 42 and trip 42 means silent, trip 43 means sound and 43 is stored.
        if (!playSoundForEveryTrip || tripIdAlreadySound != mTripItem.getTripId()) {
            mNotificationBuilder.setSound(soundUri);
            preferences.edit().putLong("tripid_already_sound", mTripItem.getTripId()).apply();
        }

        // Uses the same id 1 as the fallback in onStartCommand, so it replaces that notification.
        startForeground(1, mNotificationBuilder.build());

        mLogDistCalc = preferences.getBoolean("log_distance_calc", true);
    }

    public static NotificationCompat.Builder getNotificationBuilder() {
        return mNotificationBuilder;
    }

    @Override
    public void onDestroy() {
        LogHelper.getInstance(this).logInfo(TAG, "onDestroy", "Called");

        // Reset trip id and reset times and calculations IDs
        resetValues(0);

        super.onDestroy();

        stopLocationUpdates();
        mGoogleApiClient.disconnect();
    }

    /**
     * Zeroes the static timers so that the next fix passes both the calculation and the save gates
     * at once, since now is at least 0 plus the frequency. It records this instance's hash as the
     * owner of location handling.
     */
    public void resetValues(long pTripId) {
        LogHelper.getInstance(this).logInfo(TAG, "resetValues", "Called");
        mLastUpdateTime = 0;
        mLastLocationTime = 0;
        mLastCheckTime = 0;
        mLastKmCalcTime = 0;
        mTripId = pTripId;

        mCurrentId = this.hashCode();

        // Also flushes the location log strings, so a new trip starts its log from a fresh first
        // location.
        logLocationLast();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private static long mLastUpdateTime = 0;
    private static long mLastKmCalcTime = 0;

    private static long mLastCheckTime = 0;
    private static long mLastLocationTime = 0;

    /**
     * True only if the watchdog thread has stamped mLastCheckTime within the last 60 seconds; it
     * stays false until the first tick, a minute after the updates start.
     */
    public static boolean isServiceRunning() {
        return (new Date().getTime() < mLastCheckTime + 60000);
    }

    /**
     * Builds a GoogleApiClient. Uses the {@code #addApi} method to request the
     * LocationServices API.
     */
    protected synchronized void buildGoogleApiClient() {
        LogHelper.getInstance(this).logInfo(TAG, "buildGoogleApiClient", "Called");
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();
    }

    /**
     * Sets up the location request with high accuracy, using the calculation frequency
     * as update interval.
     */
    protected void createLocationRequest() {
        mLocationRequest = new LocationRequest();

        // Sets the desired interval for active location updates. This interval is inexact.
        mLocationRequest.setInterval(mFrequencyCalcMs);

        // Sets the fastest rate for active location updates.
        mLocationRequest.setFastestInterval(mFrequencyCalcMs);

        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
    }

    /**
     * Requests location updates from the FusedLocationApi.
     */
    protected void startLocationUpdates() {
        LogHelper.getInstance(this).logInfo(TAG, "startLocationUpdates", "Called");

        // From Android Q the result is overwritten by the background location check, so only that
        // permission decides whether updates start.
        int res = ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION);

        // JiC
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            res = ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        }

        if (res == PackageManager.PERMISSION_GRANTED) {
            // Sets near_origin and near_destination from the last known fix straight away; a null
            // fix is ignored by the callee.
            calculateNearOriginDestination(LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient));
            try {
                LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, this);
            } catch (SecurityException ex) {
                LogHelper.getInstance(this).logError(TAG, "startLocationUpdates", ex);
            }

            // CheckLocationService
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
            // The ignore_location_unavailable preference turns off the watchdog completely, so no
            // restarts or location-off alerts happen.
            boolean ignoreLocationUnavailable = preferences.getBoolean("ignore_location_unavailable", false);
            if (!ignoreLocationUnavailable) {
                checkServiceRunning();
            }
        } else {
            // Without permission no updates can arrive, so this is handled like location being off
            // and the service stops.
            informLocationInactive(true);
        }

        LogHelper.getInstance(this).logInfo(TAG, "startLocationUpdates", "Finished");
    }

    /**
     * Static so that stopService, stopLocationUpdates and any later instance can interrupt the
     * thread started by an earlier instance.
     */
    private static Thread mServiceRunningThread;
    /**
     * Trip for which the watchdog last restarted the service; -1 means no restart is pending,
     * which allows one restart attempt for the current trip.
     */
    private static long mLocationOffRestartedOnTrip = -1;
    /**
     * Replaces any earlier watchdog with a thread that wakes every 60 seconds and checks whether a
     * fix has arrived since the previous minute.
     */
    private void checkServiceRunning() {
        // Only one watchdog may run; without this interrupt, a reconnect would leave two threads
        // restarting the service.
        if (mServiceRunningThread != null) mServiceRunningThread.interrupt();

        mServiceRunningThread = new Thread(() -> {
            do {
                try {
                    Thread.sleep(60000);
                } catch (InterruptedException e) {
                    Log.e(TAG, e.toString());
                    // An interrupt during the sleep is how the thread is stopped, so it exits the
                    // loop instead of checking again.
                    break;
                }

                mLastCheckTime = (new Date()).getTime();
                LogHelper.getInstance(this).logInfo(TAG, "checkServiceRunning",
                        "Time: " + mLastCheckTime + ", last location time: " + mLastLocationTime);

                // Stale when no fix arrived in the last 60 s. For example, a check at 200000 with
                // the last fix at 130000 is stale, since 200000 is greater than 190000.
                if (mLastCheckTime > (mLastLocationTime + 60000)) {
                    // Location seems to be off
                    LogHelper.getInstance(this).logInfo(TAG, "checkServiceRunning", "Location seems to be off");

                    // The first stale check for a trip restarts the service and ends this thread.
                    // A second stale check for the same trip only alerts and sets the marker to
                    // -1, so the next stale check restarts again.
                    if (mLocationOffRestartedOnTrip != mTripId) {
                        // Service must be restarted
                        LogHelper.getInstance(this).logInfo(TAG, "checkServiceRunning",
                                "Service will be restarted (mLocationOffRestartedOnTrip: " + mLocationOffRestartedOnTrip +
                                        ", mTripId: " + mTripId + ")");
                        // Read before stopping: onDestroy resets mTripId on the main thread.
                        long restartedTrip = mTripId;
                        stopService(new Intent(this, LocationService.class));

                        try {
                            // Context.startService with an Intent, not the static helper; on
                            // success the new instance reconnects and starts its own watchdog.
                            startService(new Intent(this, LocationService.class));
                            mLocationOffRestartedOnTrip = restartedTrip;
                        } catch (IllegalStateException ex) {
                            // Restarting may fail (e.g. when in background)
                            mLocationOffRestartedOnTrip = -1;
                            informLocationInactive(false);
                        }
                        // Leaves the loop after a restart attempt, because the new instance, or
                        // the alert, takes over from here.
                        break;
                    } else {
                        mLocationOffRestartedOnTrip = -1;
                        // Alerts without stopping, and keeps the loop running so that later checks
                        // can still act.
                        informLocationInactive(false);
                    }
                }
            } while (true);
        });
        mServiceRunningThread.start();
    }

    /**
     * Removes location updates from the FusedLocationApi.
     */
    protected void stopLocationUpdates() {
        try {
            // Runtime failures are logged so that onDestroy still reaches disconnect, for example
            // when the client never connected because location was off.
            LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
        } catch (RuntimeException ex) {
            LogHelper.getInstance(this).logError(TAG, "stopLocationUpdates", ex);
        }

        if (mServiceRunningThread != null) mServiceRunningThread.interrupt();
        mServiceRunningThread = null;
    }

    /**
     * Runs when a GoogleApiClient object successfully connects.
     */
    @Override
    public void onConnected(Bundle connectionHint) {
        // Updates are requested only once the client is connected, because the fused API calls
        // need a connected client.
        startLocationUpdates();
    }

    @Override
    public void onLocationChanged(Location location) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);

        // Check if this object has changed (there is a conflict with multiple IDs)
        if (this.hashCode() != mCurrentId) {
            int userId = preferences.getInt("user", 0);
            // There is a conflict: there seems to be multiple IDs.
            // Log JIC
            new Thread(() -> {
                LogHelper.getInstance(this).sendStringAsLog(
                        userId, TAG, "onLocationChanged",
                        "Location Service multiple IDs: Current:" + mCurrentId + ", Actual: " + this.hashCode());
            }).start();
        } else {
            mCurrentLocation = location;

            Date nowDate = new Date();
            long nowTime = nowDate.getTime();

            // Stamped for every fix, before throttling, so the watchdog sees the service as alive
            // even when the calculation is skipped.
            mLastLocationTime = nowTime;

            Log.d(TAG, "onLocationChanged called (" + mLastKmCalcTime + ", " + nowTime + ")");

            // Get trip ID (and re-store it for performance)
            long prefTripId = preferences.getLong("trip_id", 0);
            // An empty trip_id preference is filled from the open trip, and the local tripId takes
            // that value too. prefTripId keeps the value as read, which the mismatch check below
            // compares against.
            if (prefTripId == 0)
                if (mTripItem != null)
                    preferences.edit().putLong("trip_id", mTripItem.getTripId()).apply();

            long tripId = prefTripId;
            if (prefTripId == 0)
                if (mTripItem != null)
                    tripId = mTripItem.getTripId();

            // Throttles all later work to the calculation frequency. With 5000 ms and the last run
            // at 10000, a fix at 14000 is skipped and one at 15000 is processed.
            if (nowTime >= mLastKmCalcTime + mFrequencyCalcMs) {
                mLastKmCalcTime = nowTime;

                // Calculate possible trip kilometers increase
                Location prevLocation = null;

                // Last trip location
                double prevLat = Double.longBitsToDouble(preferences.getLong("trip_last_lat", 0));
                double prevLng = Double.longBitsToDouble(preferences.getLong("trip_last_lng", 0));
                Log.d(TAG, "onLocationChanged lat: " + prevLat + ", lng: " + prevLng);
                if (prevLat != 0 && prevLng != 0) {
                    prevLocation = new Location("");
                    prevLocation.setLatitude(prevLat);
                    prevLocation.setLongitude(prevLng);
                }

                boolean ignorePosition = false;
                // Stays at this value only when there is no previous point, and it is only used in
                // the branches that need one.
                float accuracyPosition = 9999;
                if (prevLocation != null) {
                    accuracyPosition = mCurrentLocation.getAccuracy();

                    float distance = mCurrentLocation.distanceTo(prevLocation);

                    // Ignore position if movement is within accuracy or accuracy is too poor
                    if (distance < accuracyPosition ||
                            accuracyPosition > MINIMUM_ACCEPTABLE_ACCURACY) {
                        ignorePosition = true;
                    }

                    if (ignorePosition) {
                        // Test trips still refresh the display with the unchanged trip distance
                        // and the current accuracy, so a tester can see why nothing was added.
                        if (mIsTest) {
                            NewTripActivity.setKms(
                                    (preferences.getFloat("trip_distance", 0) / 1000f),
                                    (int) accuracyPosition);
                        }
                    }
                }

                // Check if position seems POSSIBLE
                // Distance > 1 Kms
                float MAX_DISTANCE_POSSIBLE = 1000;
                if (prevLocation != null) {
                    float distanceIncreasing = mCurrentLocation.distanceTo(prevLocation);
                    // Drops a single jump of more than 1000 m between calculations. Every other
                    // case, including fixes already dropped for accuracy, resets the counter, so
                    // only consecutive jumps add up toward MAX_POS_IGNORE.
                    if (!ignorePosition && distanceIncreasing > MAX_DISTANCE_POSSIBLE &&
                            mPreviousPositionIgnoredImpossible < MAX_POS_IGNORE) {
                        ignorePosition = true;
                        float previousTripDistance = preferences.getFloat("trip_distance", 0);
                        String message = String.format(
                                "IGNORED IMPOSSIBLE Distance (%1$f, %2$f) - (%3$f, %4$f) acc(%5$f) = " +
                                        "%6$f + %7$f = %8$f. " +
                                        "Class ID: %9$d. Time: %10$d. Provider: %11$s",
                                prevLocation.getLatitude(), prevLocation.getLongitude(),
                                mCurrentLocation.getLatitude(), mCurrentLocation.getLongitude(),
                                accuracyPosition,
                                previousTripDistance, distanceIncreasing, previousTripDistance+distanceIncreasing,
                                this.hashCode(), mCurrentLocation.getTime(), mCurrentLocation.getProvider());
                        LogHelper.getInstance(this).logInfo(TAG, "onLocationChanged", message);

                        mPreviousPositionIgnoredImpossible++;
                    } else {
                        mPreviousPositionIgnoredImpossible = 0;
                    }
                }

                if (!ignorePosition && prevLocation != null) {
                    // trip_distance only grows while busy and not waiting
                    boolean isBusy = StatusHelper.isBusy(preferences);
                    boolean isWait = StatusHelper.isWait(preferences);

                    // trip_distance_total grows with every accepted segment, whatever the status.
                    float totalDistance = preferences.getFloat("trip_distance_total", 0);
                    float distanceToAdd = mCurrentLocation.distanceTo(prevLocation);
                    preferences.edit().putFloat("trip_distance_total", totalDistance + distanceToAdd).apply();

                    float prevTripDistance = preferences.getFloat("trip_distance", 0);
                    float tripDistance = prevTripDistance;
                    // The billable trip_distance grows only while busy and, unless the trip has
                    // the disposition flag, not while waiting.
                    if (isBusy && (!isWait || mNoWaitBecauseIsDisposition)) {
                        tripDistance += distanceToAdd;
                        preferences.edit().putFloat("trip_distance", tripDistance).apply();
                    }
                    // The display is refreshed even when nothing was added, showing the current
                    // accuracy next to the unchanged distance.
                    NewTripActivity.setKms(
                            tripDistance / 1000f, (int) accuracyPosition);

                    if (mLogDistCalc) {
                        String message = String.format(
                                "Location Distance: prev loc: %1$f, %2$f, acc: %3$f, dist: %4$f, prev dist: %5$f, %6$f, class id: %7$d, provider: %8$s",
                                prevLocation.getLatitude(), prevLocation.getLongitude(),
                                accuracyPosition, distanceToAdd,
                                prevTripDistance, totalDistance,
                                this.hashCode(), mCurrentLocation.getProvider());
                        LogHelper.getInstance(this).logInfo(TAG, "onLocationChanged", message);
                    }

                    // Check if I must alert that service not started
                    if (!isBusy && StatusHelper.mustAlertServiceNotStarted(preferences, mCurrentLocation, prevLocation, mTripItem)) {
                        preferences.edit().putBoolean("alerted_not_started", true).apply();
                        Log.d(TAG, "must alert service not startedt");
                        NewTripActivity.alertServiceNotStarted(this);
                    }

                    // Check if I must alert about moving when waiting
                    if (isWait) {
                        // The move-while-waiting anchor and the last alert time live in
                        // preferences; an empty anchor of 0,0 is first set to the previous
                        // accepted point.
                        long alertMovingTime = preferences.getLong("move_while_wait_time", 0);
                        double alertMovingLat = Double.longBitsToDouble(preferences.getLong("move_while_wait_lat", 0));
                        double alertMovingLng = Double.longBitsToDouble(preferences.getLong("move_while_wait_lng", 0));

                        Location alertMovingLocation = new Location("");
                        if (alertMovingLat == 0 && alertMovingLng == 0) {
                            alertMovingLocation.setLatitude(prevLocation.getLatitude());
                            alertMovingLocation.setLongitude(prevLocation.getLongitude());
                            preferences.edit().putLong("move_while_wait_lat", Double.doubleToRawLongBits(prevLocation.getLatitude())).apply();
                            preferences.edit().putLong("move_while_wait_lng", Double.doubleToRawLongBits(prevLocation.getLongitude())).apply();
                        } else {
                            alertMovingLocation.setLatitude(alertMovingLat);
                            alertMovingLocation.setLongitude(alertMovingLng);
                        }

                        float moveDistance = mCurrentLocation.distanceTo(alertMovingLocation);
                        long diffMin = 60000;

                        // Check if we must alert user
                        if (moveDistance > DISTANCE_WARN_WAIT_MOVE && nowTime > alertMovingTime + diffMin) {
                            String message = String.format(
                                    "Move while waiting (%1$f, %2$f) - (%3$f, %4$f) = %5$f. Current time: %6$d. Prev time: %7$d",
                                    mCurrentLocation.getLatitude(), mCurrentLocation.getLongitude(),
                                    alertMovingLocation.getLatitude(), alertMovingLocation.getLongitude(),
                                    moveDistance, nowTime, alertMovingTime);
                            LogHelper.getInstance(this).logInfo(TAG, "onLocationChanged", message);
                            preferences.edit().putLong("move_while_wait_time", nowTime).apply();
                            preferences.edit().putLong("move_while_wait_lat", Double.doubleToRawLongBits(mCurrentLocation.getLatitude())).apply();
                            preferences.edit().putLong("move_while_wait_lng", Double.doubleToRawLongBits(mCurrentLocation.getLongitude())).apply();

                            NewTripActivity.alertMovingWhileWaiting(this, mNoWaitBecauseIsDisposition);
                        }
                    }
                }

                // Set current as previous
                if (!ignorePosition) {  // If position was not ignored as previous
                    preferences.edit().putLong("trip_last_lat", Double.doubleToRawLongBits(mCurrentLocation.getLatitude())).apply();
                    preferences.edit().putLong("trip_last_lng", Double.doubleToRawLongBits(mCurrentLocation.getLongitude())).apply();
                }

                // Log current location
                logLocationCurrent(location, nowDate);

                // Uses the raw fix, including dropped ones, to set the near origin and destination
                // flags.
                calculateNearOriginDestination(mCurrentLocation);

                // Falls back to the database if the trip is missing, so that sending can continue;
                // a still null trip skips the send below.
                if (mTripItem == null) {
                    LogHelper.getInstance(this).logWarning(TAG, "onLocationChanged", "mTripItem is NULL!");
                    mTripItem = new TripsDbHelper(this).getOpen();
                }

                // If there is an open trip, send location to user trip in server
                if (mTripItem != null && !mTripItem.isTest()) {
                    double lat = mCurrentLocation.getLatitude();
                    double lng = mCurrentLocation.getLongitude();

                    float currentTripDistance = preferences.getFloat("trip_distance", 0);
                    float currentTripDistanceTotal = preferences.getFloat("trip_distance_total", 0);

                    StatusNearBase status = StatusHelper.getStatusNearBase(preferences, mCurrentLocation, mTripItem);

                    // Check if I must save position in local database
                    boolean toSave = nowTime >= (mLastUpdateTime + mFrequencyInfoMs);
                    if (toSave)
                        mLastUpdateTime = nowTime;

                    // The send_unsaved_location preference forces a post even between save times;
                    // the to_save field tells the server which kind it is, and only saved posts go
                    // into the local database.
                    boolean mustSendUnsentLocation = preferences.getBoolean("send_unsaved_location", false);
                    // Save position if necessary
                    if (toSave || mustSendUnsentLocation) {
                        // Even when due, a post goes out only if the status asks for one or its
                        // string changed since the last post, so repeated identical statuses are
                        // not sent.
                        if (status.sendTripStatus || !mPrevStatus.equals(status.statusString)) {
                            mPrevStatus = status.statusString;

                            HashMap fields = new HashMap();
                            fields.put("user", String.valueOf(mTripItem.getUserId()));
                            fields.put("trip", String.valueOf(tripId));
                            fields.put("lat", String.valueOf(lat));
                            fields.put("lng", String.valueOf(lng));
                            fields.put("time", String.valueOf(nowTime));
                            fields.put("status", status.statusString);
                            fields.put("distance", String.valueOf(currentTripDistance));
                            fields.put("distance_total", String.valueOf(currentTripDistanceTotal));
                            fields.put("device_id", preferences.getString("device_id", ""));
                            fields.put("to_save", String.valueOf(toSave));

                            if (mLocationDbHelper == null) mLocationDbHelper = new LocationDbHelper(this);

                            // Copied into a final local so the lambda can capture it, since tripId
                            // is reassigned above.
                            long finalTripId = tripId;
                            // The network post, the local insert and the delta-time call run off
                            // the main thread in this order, so the local row is written only
                            // after the post returns.
                            Thread thread = new Thread(() -> {
                                if (toSave) {
                                    // Log current location
                                    String message = String.format(
                                            "LocationViaje (%1$f, %2$f, %3$d, '%4$s', %5$f, %6$f, %7$d)",
                                            lat, lng, nowTime, status.statusString,
                                            currentTripDistance, currentTripDistanceTotal,
                                            finalTripId);
                                    LogHelper.getInstance(this).logInfo(TAG, "onLocationChanged", message);
                                }

                                ServerPost.post(this, AppConstantHost.getHost(this, "location/register-user"), fields);

                                if (toSave) {
                                    // Store in my local database
                                    mLocationDbHelper.addItem(new LocationItem(finalTripId, lat, lng, nowTime));
                                }

                                if (!"".equals(mDirectionsApiKey))
                                    LocationHelper.informDeltaTimeToOrigin(this, preferences, mTripItem, mCurrentLocation);
                            });
                            thread.start();

                            // A mismatch between the preference and database trip ids is only
                            // logged; the post above already used the preference id when it was
                            // set.
                            if (prefTripId != mTripItem.getTripId())
                                LogHelper.getInstance(this).logError(TAG, "onLocationChanged",
                                        "Trip ID in database: " + mTripItem.getTripId() +
                                                ", Trip ID in preferences: " + prefTripId);
                        }
                    }
                }
            }
        }
    }

    /**
     * Static, so the first and latest fixes of a run survive a service restart and are flushed by
     * logLocationLast at the next start or reset.
     */
    private static String firstLocationSent = "";
    private static String lastLocationSent = "";
    private void logLocationCurrent(Location location, Date nowDate) {
        // Only the first fix of a run is logged right away; later ones just overwrite
        // lastLocationSent until the next flush.
        if (firstLocationSent.equals("")) {
            // Log only first location
            firstLocationSent = "Time: " + nowDate + " - Location: " + location.toString();
            LogHelper.getInstance(this).logInfo(TAG, "logLocationCurrent", firstLocationSent);
        } else {
            // Log last location
            lastLocationSent = "Time: " + nowDate + " - Location: " + location.toString();
        }
    }

    /**
     * Logs both strings and then clears them, so the next processed fix is logged as a new first
     * location.
     */
    private void logLocationLast() {
        LogHelper.getInstance(this).logInfo(TAG, "logLocationLast", "firstLocationSent: " + firstLocationSent);
        LogHelper.getInstance(this).logInfo(TAG, "logLocationLast", "lastLocationSent: " + lastLocationSent);
        firstLocationSent = "";
        lastLocationSent = "";
    }

    /**
     * Compares the raw degree difference to the origin and to the destination against
     * getRadiusInBase, so that radius is in the same units as the coordinates. For example, a fix
     * at 10.001, 20.001 with origin 10, 20 is about 0.001414 away and near only if the radius is
     * at least that.
     */
    private void calculateNearOriginDestination(Location currentLocation) {
        if (currentLocation != null && mTripItem != null) {
            // Calculate difference to origin and destination
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
            boolean isNearToOrigin = Math.sqrt(Math.pow(currentLocation.getLatitude() - mTripItem.getFromLat(), 2) + Math.pow(currentLocation.getLongitude() - mTripItem.getFromLng(), 2)) <= mTripItem.getRadiusInBase();
            preferences.edit().putBoolean("near_origin", isNearToOrigin).apply();
            preferences.edit().putBoolean("near_destination", Math.sqrt(Math.pow(currentLocation.getLatitude() - mTripItem.getToLat(), 2) + Math.pow(currentLocation.getLongitude() - mTripItem.getToLng(), 2)) <= mTripItem.getRadiusInBase()).apply();
        }
    }

    @Override
    public void onConnectionSuspended(int cause) {
        // The connection to Google Play services was lost for some reason.
        mGoogleApiClient.connect();
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
        // Only logged: no updates are requested and no watchdog is started after a failed
        // connection.
        LogHelper.getInstance(this).logWarning(TAG, "onConnectionFailed", "Connection failed: " +
                "ConnectionResult.getErrorCode() = " + result.getErrorCode());
    }

}
