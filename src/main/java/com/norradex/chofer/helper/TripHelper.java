/*
 * Runs the driver app's trip lifecycle when the server sends a message: starting, accepting,
 * refreshing, updating, stopping and rejecting trips, and showing notifications for trips,
 * schedules, alerts and confirmations. Incoming trip data is put in a TripItem and stored through
 * TripsDbHelper. Before each new item is added, closeAll is called on the stored trips. The
 * default SharedPreferences hold the shared state. Keys such as trip_id, closed, available_service
 * and is_available decide whether the ping check restarts LocationService (during a trip) or
 * AvailableService (otherwise). The alert_* and scheduled_trip_id keys carry content to the
 * activities that the notifications open, since those intents carry no extras. Most received
 * messages are acknowledged to the server through ServerPost with the user, an id and the
 * device_id.
 */
package com.norradex.chofer.helper;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.norradex.chofer.R;
import com.norradex.chofer.activity.AcceptTripActivity;
import com.norradex.chofer.activity.AlertActivity;
import com.norradex.chofer.activity.CameraActivity;
import com.norradex.chofer.activity.CloseEnterActivity;
import com.norradex.chofer.activity.ConfirmActivity;
import com.norradex.chofer.activity.NewScheduleActivity;
import com.norradex.chofer.activity.NewTripActivity;
import com.norradex.chofer.db.ClientOkDbHelper;
import com.norradex.chofer.db.TripItem;
import com.norradex.chofer.db.TripsDbHelper;
import com.norradex.chofer.service.AvailableService;
import com.norradex.chofer.service.LocationService;
import com.norradex.chofer.service.UpdateRequestService;

import java.io.File;
import java.io.FilenameFilter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Every method is static. The only mutable state in the class is lastPingTime; everything else
 * lives in preferences or the trip databases.
 */
public class TripHelper {

    /**
     * Passed to LogHelper as the source name of every log entry, and used for Log.e when a sleep
     * is interrupted.
     */
    private static final String TAG = "TripHelper";

    /**
     * Stores the trip and starts tracking it. The per-trip preference keys are reset only when the
     * trip id differs from the trip_id preference, or when reset is true. A repeated start of the
     * same trip therefore keeps its wait time and distance counters.
     */
    public static void startTrip(final ContextWrapper contextWrapper, String tripObj, String paramsObj, String routeObj, String priceList, String priceList2, boolean reset){
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(contextWrapper);
        // The trip screen is closed before the stored trip is replaced, so it does not stay open
        // showing the previous trip's data.
        NewTripActivity.finishIfRunning();
        TripsDbHelper tripsDbHelper = new TripsDbHelper(contextWrapper);
        // closeAll runs before addItem, so the item added next is the one getOpen returns after
        // it.
        tripsDbHelper.closeAll();
        TripItem newTripItem = new TripItem();
        newTripItem.setOpen(true);
        newTripItem.setTripObj(tripObj);
        newTripItem.setParamsObj(paramsObj);
        newTripItem.setRouteObj(routeObj);
        newTripItem.setPriceList(priceList);
        newTripItem.setPriceList2(priceList2);

        // The trip id is logged before the insert, so it appears in the log even when the save
        // then fails.
        LogHelper.getInstance(contextWrapper).logInfo(TAG, "startTrip", "tripId: "+ newTripItem.getTripId());
        long savedId = tripsDbHelper.addItem(newTripItem);
        // A result of -1 is only logged as an error. The method still goes on to set preferences
        // and start the services, even though no row was stored.
        if(savedId == -1){
            LogHelper.getInstance(contextWrapper).logError(contextWrapper, sharedPreferences, TAG, "startTrip", "Could not save Trip "+newTripItem.getTripId());
        }
        // Example: trip_id holds 120 and the new trip is 120 with reset false, so the preferences
        // stay as they are. If the new trip is 121, or reset is true, iniTripPreferences rewrites
        // them.
        if(sharedPreferences.getLong("trip_id", 0)!=newTripItem.getTripId() || reset){
            iniTripPreferences(newTripItem, contextWrapper);
        }
        // AvailableService is stopped before LocationService is started, so only the trip service
        // runs while the trip is open.
        AvailableService.stopService(contextWrapper);
        LocationService.startService(contextWrapper);

        // The last argument is false here. updateTrip makes the same call with true.
        StatusHelper.notificationReceived(contextWrapper, newTripItem, false);
    }

    /**
     * Asks the driver to stop the current trip through the generic confirmation path. It uses
     * alert id 0, sound 1 (the default notification sound), the two button labels, and
     * app/stop-current-trip as the first button's action, with no action for the second. Because
     * it goes through showCustomConfirmationImmediate, the calling thread is held for about two
     * seconds before ConfirmActivity opens.
     */
    public static void confirmStopCurrent(final ContextWrapper contextWrapper){
        LogHelper.getInstance(contextWrapper).logInfo(TAG, "confirmStopCurrent", "called");
        showCustomConfirmationImmediate(contextWrapper, 0, contextWrapper.getString(R.string.confirm_stop_title),
                contextWrapper.getString(R.string.confirm_stop_message), 1,
                contextWrapper.getString(R.string.confirm_stop_btn_receive),
                contextWrapper.getString(R.string.confirm_stop_btn_wait),
                "app/stop-current-trip", null);
    }

    /**
     * Starts a test trip from a push data map. It does nothing while LocationService is running,
     * so a test can never replace a trip that is being tracked. Unlike startTrip, it always resets
     * the per-trip preferences. It also clears the client-ok records for the trip and deletes the
     * stored test photos, so every test starts from nothing.
     */
    public static void startTestTrip(final ContextWrapper contextWrapper, Map<String, String> dataMap){
        if(!LocationService.isServiceRunning()){
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(contextWrapper);
            NewTripActivity.finishIfRunning();
            TripsDbHelper tripsDbHelper = new TripsDbHelper(contextWrapper);
            tripsDbHelper.closeAll();
            TripItem newTripItem = new TripItem();
            newTripItem.setOpen(true);
            // The test flag makes the ping check skip this trip (the isTest test in
            // startTripIfOpenAndServiceNotRunning), so a killed service is not restarted for a
            // test.
            newTripItem.setTest(true);
            // A key missing from dataMap makes get return null, and that null is passed on to the
            // setter as it is.
            newTripItem.setTripObj(dataMap.get("trip_obj"));
            newTripItem.setParamsObj(dataMap.get("params_obj"));
            newTripItem.setRouteObj(dataMap.get("route_obj"));
            newTripItem.setPriceList(dataMap.get("price_list"));
            newTripItem.setPriceList2(dataMap.get("price_list2"));
            long savedId = tripsDbHelper.addItem(newTripItem);
            if(savedId == -1){
                LogHelper.getInstance(contextWrapper).logError(contextWrapper, sharedPreferences, TAG, "startTestTrip", "Could not save Trip "+newTripItem.getTripId());
            }
            ClientOkDbHelper clientOkDbHelper = new ClientOkDbHelper(contextWrapper);
            // Uses the id held by the new item, so only that trip's client-ok records are reset.
            clientOkDbHelper.resetForTrip(newTripItem.getTripId());
            deleteTestTripPhotos(contextWrapper);
            iniTripPreferences(newTripItem, contextWrapper);
            AvailableService.stopService(contextWrapper);
            LocationService.startService(contextWrapper);

            StatusHelper.notificationReceived(contextWrapper, newTripItem, false);
        }
    }

    /**
     * The flag-style keys (trip_automatic_app_close, trip_automatic_old_close, must_sign_trip,
     * photo_enabled) take this trip's values, so a flag of an earlier trip does not stay. Counters
     * and distances are zeroed on every call.
     */
    private static void iniTripPreferences(TripItem tripItem, final ContextWrapper contextWrapper){
        // Each key is written with its own editor and apply(), so every value lands in the
        // in-memory preferences at once and is written to disk in the background.
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(contextWrapper);
        // confirmed is true only when the trip's must-confirm value is 0. For example, a value of
        // 1 stores false, so the trip starts unconfirmed.
        sharedPreferences.edit().putBoolean("confirmed", tripItem.getMustConfirmTrip()==0).apply();
        // closed is the flag that the ping check and refreshTripIfOpen compare against; clearing
        // it marks this trip as active.
        sharedPreferences.edit().putBoolean("closed", false).apply();
        sharedPreferences.edit().putBoolean("trip_automatic_app_close", tripItem.getTripAutomaticAppClose()>0).apply();
        sharedPreferences.edit().putBoolean("trip_automatic_old_close", tripItem.getTripAutomaticOldClose()>0).apply();
        sharedPreferences.edit().putBoolean("must_sign_trip", tripItem.getMustSignTrip()>0).apply();
        // Wait time, both distances and the last coordinates are zeroed, so figures from an
        // earlier trip are not carried into this one.
        sharedPreferences.edit().putInt("wait_time", 0).apply();
        sharedPreferences.edit().putFloat("trip_distance", 0).apply();
        sharedPreferences.edit().putFloat("trip_distance_total", 0).apply();
        sharedPreferences.edit().putLong("trip_last_lat", 0).apply();
        sharedPreferences.edit().putLong("trip_last_lng", 0).apply();
        sharedPreferences.edit().putInt("photo_max_qtty", tripItem.getPhotoMaxQtty()).apply();
        sharedPreferences.edit().putInt("photo_min_width", tripItem.getPhotoMinWidth()).apply();
        sharedPreferences.edit().putInt("photo_max_width", tripItem.getPhotoMaxWidth()).apply();
        sharedPreferences.edit().putBoolean("photo_enabled", tripItem.getPhotoEnabled()).apply();
        // Both comment keys are reset to the same fixed initial string for each trip.
        sharedPreferences.edit().putString("photo_unable_comment", "0|").apply();
        sharedPreferences.edit().putString("driver_additional_comment", "0|").apply();
        sharedPreferences.edit().putBoolean("alerted_not_started", false).apply();
        sharedPreferences.edit().putBoolean("send_unsaved_location", tripItem.getSendUnsavedLocation()).apply();
        sharedPreferences.edit().putBoolean("log_detail_post", tripItem.getLogDetailPost()).apply();

        // The time-to-origin values are reset through the same helper that refreshTripIfOpen and
        // updateTrip use.
        initTripCalcTimeToOrigin(tripItem, sharedPreferences);
    }

    /**
     * Zeroes time_to_origin_seconds_next and stores the trip's time-to-origin array string. It is
     * called on every start, refresh and update, so these two keys always follow the latest trip
     * data, even when the other trip keys are kept.
     */
    private static void initTripCalcTimeToOrigin(TripItem tripItem, SharedPreferences sharedPreferences){
        sharedPreferences.edit().putLong("time_to_origin_seconds_next", 0).apply();
        sharedPreferences.edit().putString("time_to_origin_seconds_array", tripItem.getTimeToOriginSecondsArray()).apply();
    }

    /**
     * Lists the app's internal files directory through CameraActivity.TripPhotoFilter built with
     * 0, and deletes each match. The boolean returned by delete is not checked.
     */
    private static void deleteTestTripPhotos(ContextWrapper contextWrapper){
        FilenameFilter tripPhotoFilter = new CameraActivity.TripPhotoFilter(0);
        File[] fileList = contextWrapper.getFilesDir().listFiles(tripPhotoFilter);
        // The loop runs over the array from listFiles. An empty directory gives zero matches and
        // deletes nothing.
        for(int i=0; i < fileList.length; i++){
            fileList[i].delete();
        }
    }

    /**
     * Holds the time in milliseconds of the last ping that passed the interval check. It starts at
     * 0, so the first ping after the process starts always passes. It is written only inside the
     * synchronized ping method.
     */
    private static long lastPingTime = 0;

    /**
     * Checks that the right background service is running for the trip the server is pinging, and
     * recovers if it is not. Being static synchronized, concurrent pings are handled one at a time
     * and cannot both pass the interval check. A tripIdParam of 0 means no trip is expected, so
     * only AvailableService is considered.
     */
    public static synchronized void startTripIfOpenAndServiceNotRunning(final ContextWrapper contextWrapper, final long tripIdParam, boolean ignorePingInterval){
        long time = new Date().getTime();
        // The interval is 2*60*1000 = 120000 ms. Example: a ping is accepted at time T. Another at
        // T+90 s is rejected unless ignorePingInterval is true. One at T+130 s is accepted.
        if(ignorePingInterval || (time-lastPingTime)>2*60*1000) {
            LogHelper.getInstance(contextWrapper).logInfo(TAG, "startTripIfOpenAndServiceNotRunning", "Valid Ping Interval. Trip ID: " + tripIdParam);
            // lastPingTime is updated only on accepted pings, so rejected pings do not push the
            // window forward.
            lastPingTime = time;
            boolean locationServiceRunning = LocationService.isServiceRunning();
            boolean availableServiceRunning = AvailableService.isServiceRunning();
            // There are four cases. A trip id with LocationService running needs nothing. Id 0
            // with AvailableService running needs nothing. Any other trip id goes through
            // recovery. Id 0 with AvailableService stopped may start AvailableService.
            if(tripIdParam!=0 && locationServiceRunning){
                LogHelper.getInstance(contextWrapper).logInfo(TAG, "startTripIfOpenAndServiceNotRunning", "Location Service Was Running");
            }
            else if(tripIdParam==0 && availableServiceRunning){
                LogHelper.getInstance(contextWrapper).logInfo(TAG, "startTripIfOpenAndServiceNotRunning", "Available Service Was Running");
            }
            else if(tripIdParam!=0){
                SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(contextWrapper);
                LogHelper.getInstance(contextWrapper).logInfo(TAG, "startTripIfOpenAndServiceNotRunning", "Service Not Running");
                // trip_id and closed describe the trip this device last tracked. They are compared
                // with the open row in the database to tell a trip that ended on the device from
                // one whose service was killed.
                long tripIdPreference = sharedPreferences.getLong("trip_id", 0);
                boolean closed = sharedPreferences.getBoolean("closed", false);
                TripsDbHelper tripsDbHelper = new TripsDbHelper(contextWrapper);

                TripItem openTripItem = tripsDbHelper.getOpen();
                // Test trips count as no open trip here, so they fall through to the else branch
                // below.
                if(openTripItem!=null && !openTripItem.isTest()) {
                    // The open row is the preference trip and closed is set, so the trip ended on
                    // the device. Only AvailableService may be started, and only if it is stopped.
                    if(openTripItem.getTripId() == tripIdPreference && closed){
                        LogHelper.getInstance(contextWrapper).logInfo(TAG, "startTripIfOpenAndServiceNotRunning", "Pinging trip already closed");
                        // available_service defaults to true and is_available to false. With
                        // neither key stored, AvailableService is therefore not started.
                        if(!availableServiceRunning && (sharedPreferences.getBoolean("available_service", true) && sharedPreferences.getBoolean("is_available", false))){
                            informServiceNotRunning(contextWrapper, sharedPreferences);
                            LogHelper.getInstance(contextWrapper).logInfo(TAG, "startTripIfOpenAndServiceNotRunning", "Start Available Service");
                            AvailableService.startService(contextWrapper);
                        }
                    }
                    else {
                        // Otherwise the open trip is resumed, even if its id differs from
                        // tripIdParam. The server is told about the dead service, both services
                        // are stopped, and LocationService is then started again, so the restart
                        // begins from a stopped state.
                        informServiceNotRunning(contextWrapper, sharedPreferences);
                        LogHelper.getInstance(contextWrapper).logInfo(TAG, "startTripIfOpenAndServiceNotRunning", "Start Location Service");
                        AvailableService.stopService(contextWrapper);
                        LocationService.stopService(contextWrapper);
                        LocationService.startService(contextWrapper);
                        StatusHelper.notificationReceived(contextWrapper, openTripItem, false);
                    }
                }
                else {
                    // No open non-test trip is stored. If the pinged trip is the preference trip
                    // and it is already closed, only AvailableService may be started.
                    if(tripIdParam == tripIdPreference && closed) {
                        LogHelper.getInstance(contextWrapper).logInfo(TAG, "startTripIfOpenAndServiceNotRunning", "Pinging unexistent trip already closed");
                        if(!availableServiceRunning && (sharedPreferences.getBoolean("available_service", true) && sharedPreferences.getBoolean("is_available", false))){
                            informServiceNotRunning(contextWrapper, sharedPreferences);
                            LogHelper.getInstance(contextWrapper).logInfo(TAG, "startTripIfOpenAndServiceNotRunning", "Start Available Service");
                            AvailableService.startService(contextWrapper);
                        }
                    }
                    else {
                        // trip_id_to_resend limits resend requests to one in a row per trip id.
                        // Example: a ping for 500 sends a request and stores 500. A later ping for
                        // 500 is only logged. A ping for 501 sends again and stores 501.
                        long tripIdToResend = sharedPreferences.getLong("trip_id_to_resend", 0);
                        if(tripIdParam != tripIdToResend){
                            LogHelper.getInstance(contextWrapper).logInfo(TAG, "startTripIfOpenAndServiceNotRunning", "Resend trip data for "+tripIdParam);
                            sharedPreferences.edit().putLong("trip_id_to_resend", tripIdParam).apply();
                            HashMap<String, String> postData = new HashMap<>();
                            postData.put("user", String.valueOf(sharedPreferences.getInt("user", 0)));
                            postData.put("trip", String.valueOf(tripIdParam));
                            postData.put("device_id", sharedPreferences.getString("device_id", ""));
                            // The resend post runs in an AsyncTask, so the network call leaves the
                            // calling thread.
                            new AsyncTask<HashMap<String, String>, Void, Void>() {
                                @Override
                                protected Void doInBackground(HashMap<String, String>... hashMaps) {
                                    ServerPost.post(contextWrapper, AppConstantHost.getHost(contextWrapper, "app/resend-trip"), hashMaps[0]);
                                    return null;
                                }
                            }.execute(postData);
                        }
                        else {
                            LogHelper.getInstance(contextWrapper).logInfo(TAG, "startTripIfOpenAndServiceNotRunning", "Already asked to resend trip data for " + tripIdParam);
                        }
                    }
                }
            }
            else{
                // This branch is reached only when tripIdParam is 0 and AvailableService is
                // stopped. If LocationService is running, AvailableService is not started and the
                // not-available message is logged.
                SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(contextWrapper);
                if(!locationServiceRunning && !availableServiceRunning && (sharedPreferences.getBoolean("available_service", true) && sharedPreferences.getBoolean("is_available", false))){
                    informServiceNotRunning(contextWrapper, sharedPreferences);
                    LogHelper.getInstance(contextWrapper).logInfo(TAG, "startTripIfOpenAndServiceNotRunning", "Start Available Service");
                    AvailableService.startService(contextWrapper);
                }
                else{
                    LogHelper.getInstance(contextWrapper).logInfo(TAG, "startTripIfOpenAndServiceNotRunning", "Pinging driver not available");
                }
            }
        }
        else {
            LogHelper.getInstance(contextWrapper).logInfo(TAG, "startTripIfOpenAndServiceNotRunning", "Invalid Ping Interval");
        }
    }

    /**
     * Increments location_service_dead_counter, saves it, and posts the new count to the server in
     * an AsyncTask. Nothing in this class resets the counter, so it keeps growing across trips.
     * Callers invoke it just before restarting a service.
     */
    private static void informServiceNotRunning(final ContextWrapper contextWrapper, SharedPreferences sharedPreferences) {
        // inform to host that the location-service has been killed
        final int dead_counter = sharedPreferences.getInt("location_service_dead_counter", 0) + 1;
        // The incremented value is saved before the post is queued, so the count advances even if
        // the post fails.
        sharedPreferences.edit().putInt("location_service_dead_counter", dead_counter).apply();
        HashMap<String, String> postData = new HashMap<>();
        postData.put("user", String.valueOf(sharedPreferences.getInt("user", 0)));
        postData.put("device_id", sharedPreferences.getString("device_id", ""));
        postData.put("location_service_dead_counter", String.valueOf(dead_counter));
        new AsyncTask<HashMap<String, String>, Void, Void>(){
            @Override
            protected Void doInBackground(HashMap<String, String>... hashMaps) {
                ServerPost.post(contextWrapper, AppConstantHost.getHost(contextWrapper, "location/inform-location-service-dead"), hashMaps[0]);
                return null;
            }
        }.execute(postData);
        LogHelper.getInstance(contextWrapper).logInfo(TAG, "informServiceNotRunning", "Service Not Running #: "+dead_counter);
    }

    /**
     * tripStatus is null here, so the trip is closed locally and its services stopped, but no
     * status is posted to the server.
     */
    public static void finishOngoingTrip(final ContextWrapper contextWrapper, final long tripIdParam){
        LogHelper.getInstance(contextWrapper).logInfo(TAG, "finishOngoingTrip", "tripId: "+ tripIdParam);
        finishTrip(contextWrapper, tripIdParam, null, true);
    }

    /**
     * Sends the status stop and closes the trip screens.
     */
    public static void stopTrip(final ContextWrapper contextWrapper, final long tripIdParam){
        LogHelper.getInstance(contextWrapper).logInfo(TAG, "stopTrip", "tripId: "+ tripIdParam);
        finishTrip(contextWrapper, tripIdParam, "stop", true);
    }

    /**
     * Sends the status reject and leaves NewTripActivity and CloseEnterActivity open, since
     * closeActivities is false.
     */
    public static void rejectTrip(final ContextWrapper contextWrapper, final long tripIdParam){
        LogHelper.getInstance(contextWrapper).logInfo(TAG, "rejectTrip", "tripId: "+ tripIdParam);
        finishTrip(contextWrapper, tripIdParam, "reject", false);
    }

    /**
     * Closes the open trip, stops its services, optionally posts a status, and restarts
     * AvailableService when the driver is available. A tripIdParam of 0 finishes whatever trip is
     * open. Example: with trip 42 open, an id of 43 returns without changes, while 42 or 0
     * finishes trip 42.
     */
    private static void finishTrip(final ContextWrapper contextWrapper, final long tripIdParam, String tripStatus, boolean closeActivities){
        TripsDbHelper tripsDbHelper = new TripsDbHelper(contextWrapper);
        TripItem tripItem = tripsDbHelper.getOpen();
        if(tripItem==null || (tripIdParam!=0 && tripItem.getTripId() !=tripIdParam)){
            // This separates a different open trip from having no open trip at all. When tripItem
            // is null, the second message is logged.
            if(tripItem!=null && tripItem.getTripId()!=tripIdParam)
                LogHelper.getInstance(contextWrapper).logInfo(TAG, "finishTrip", "Not finished. current trip is "+ tripItem.getTripId());
            else
                LogHelper.getInstance(contextWrapper).logInfo(TAG, "finishTrip", "Not finished. There is no current trip");
            return;
        }
        else {
            // The log shows tripIdParam, which reads 0 when the call finished whichever trip was
            // open.
            LogHelper.getInstance(contextWrapper).logInfo(TAG, "finishTrip", "tripId: " + tripIdParam + " finished");
        }

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(contextWrapper);
        if(closeActivities) NewTripActivity.finishIfRunning();
        if(closeActivities) CloseEnterActivity.finishIfRunning();
        // Rows are closed before the services stop. The closed preference is not changed here.
        tripsDbHelper.closeAll();
        LocationService.stopService(contextWrapper);
        UpdateRequestService.stopService(contextWrapper);

        if(tripStatus!=null) {
            HashMap<String, String> postData = new HashMap<>();
            // The user id comes from the stored trip rather than the user preference, unlike the
            // resend and dead-service posts.
            postData.put("user", String.valueOf(tripItem.getUserId()));
            postData.put("trip", String.valueOf(tripItem.getTripId()));
            postData.put("status", tripStatus);
            postData.put("device_id", sharedPreferences.getString("device_id", ""));
            // This post is made directly on the calling thread, not in an AsyncTask as in the ping
            // paths.
            ServerPost.post(contextWrapper, AppConstantHost.getHost(contextWrapper, "app/trip-status"), postData);
        }
        // This is the same availability test as in the ping check. Without stored keys,
        // is_available is false and AvailableService stays stopped.
        if(sharedPreferences.getBoolean("available_service", true) && sharedPreferences.getBoolean("is_available", false))
            AvailableService.startService(contextWrapper);
    }

    /**
     * Stores an offered trip, reports that it was received, and shows a notification that opens
     * AcceptTripActivity. It does nothing while LocationService is running. Only the closed key is
     * reset, and no service is started; tracking starts through a later call such as startTrip.
     */
    public static void acceptTrip(final ContextWrapper contextWrapper, Map<String, String> dataMap){
        if(!LocationService.isServiceRunning()){
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(contextWrapper);
            NewTripActivity.finishIfRunning();
            TripsDbHelper tripsDbHelper = new TripsDbHelper(contextWrapper);
            tripsDbHelper.closeAll();
            TripItem newTripItem = new TripItem();
            newTripItem.setOpen(true);
            newTripItem.setTripObj(dataMap.get("trip_obj"));
            newTripItem.setParamsObj(dataMap.get("params_obj"));
            newTripItem.setRouteObj(dataMap.get("route_obj"));
            newTripItem.setPriceList(dataMap.get("price_list"));
            newTripItem.setPriceList2(dataMap.get("price_list2"));
            long savedId = tripsDbHelper.addItem(newTripItem);
            if(savedId == -1){
                LogHelper.getInstance(contextWrapper).logError(contextWrapper, sharedPreferences, TAG, "acceptTrip", "Could not save Trip "+newTripItem.getTripId());
            }
            sharedPreferences.edit().putBoolean("closed", false).apply();

            // SimpleDateFormat uses the device's default locale and time zone, so the reported
            // time is device-local.
            final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            // Reporta al servidor que se ha recibido el viaje
            HashMap<String, String> postData = new HashMap<>();
            postData.put("user", String.valueOf(newTripItem.getUserId()));
            postData.put("trip", String.valueOf(newTripItem.getTripId()));
            postData.put("action", "received");
            postData.put("detail", "");
            postData.put("time", dateFormat.format(new Date()));
            postData.put("device_id", sharedPreferences.getString("device_id", ""));
            // The received report is posted on the calling thread, before the notification is
            // shown.
            ServerPost.post(contextWrapper, AppConstantHost.getHost(contextWrapper, "app/accept-trip"), postData);
            showAcceptNotification(contextWrapper, newTripItem);
        }
    }

    /**
     * Builds the trip-offer notification. The agency preference is the title, and the client is
     * the text, with the passengers appended when there are any.
     */
    private static void showAcceptNotification(final ContextWrapper contextWrapper, TripItem tripItem){
        Intent intentAcceptTrip = new Intent(contextWrapper, AcceptTripActivity.class);
        PendingIntent pIntentAcceptTrip = PendingIntent.getActivity(contextWrapper, 0, intentAcceptTrip, 0);
        Uri sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(contextWrapper);
        String contentTitle = sharedPreferences.getString("agency", "");

        String passengers = tripItem.getPassengers();
        // Example: client C with passengers "" gives "C", while passengers P gives "C - P". The
        // result goes into the accept_notification string.
        String client = passengers.equals("") ? tripItem.getClient() : tripItem.getClient() + " - " + passengers;
        String contentText1 = contextWrapper.getString(R.string.accept_notification, client);

        // On API 26 and later a channel id from NotificationHelper is required. Older versions
        // ignore the id, so an empty string is passed.
        String channelId = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)?NotificationHelper.createChannel(contextWrapper):"";

        Notification notification = new NotificationCompat.Builder(contextWrapper, channelId)
                .setContentTitle(contentTitle)
                .setTicker(contentTitle)
                .setContentText(contentText1)
                .setSmallIcon(R.drawable.ic_stat_ic_notification)
                .setColor(ContextCompat.getColor(contextWrapper, R.color.action_bar_primary))
                .setSound(sound)
                .setOngoing(false)
                .setContentIntent(pIntentAcceptTrip)
                .setAutoCancel(true).build();

        NotificationManager notificationManager =
                (NotificationManager) contextWrapper.getSystemService(Context.NOTIFICATION_SERVICE);
        // The fixed id 3 makes a new trip offer replace the previous offer's notification instead
        // of adding another.
        notificationManager.notify(3, notification);
    }

    /**
     * Handles a schedule message. It flags the web view for a refresh, shows a new or changed
     * schedule notification, and then reports received to the server. Long.valueOf throws
     * NumberFormatException when trip_id is missing or not numeric, and in that case nothing after
     * the refresh flag runs.
     */
    public static void newScheduleNotification(final ContextWrapper contextWrapper, Map<String, String> dataMap){

        final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // Reporta al servidor que se ha recibido el mensaje de alerta
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(contextWrapper);
        sharedPreferences.edit().putBoolean("webview_must_refresh", true).apply();

        long tripId = Long.valueOf(dataMap.get("trip_id"));
        String date = dataMap.get("date");
        String time = dataMap.get("time");
        // Only the exact string "true" counts as new. A missing key or any other value shows the
        // modified-schedule texts.
        boolean isNew = "true".equals(dataMap.get("is_new"));
        showScheduleNotification(contextWrapper, tripId, date, time, isNew);

        HashMap<String, String> postData = new HashMap<>();
        postData.put("user", String.valueOf(sharedPreferences.getInt("user", 0)));
        postData.put("trip", String.valueOf(tripId));
        postData.put("action", "received");
        postData.put("time", dateFormat.format(new Date()));
        postData.put("device_id", sharedPreferences.getString("device_id", ""));
        ServerPost.post(contextWrapper, AppConstantHost.getHost(contextWrapper, "app/schedule-alert"), postData);
    }

    /**
     * Shows the schedule notification, which opens NewScheduleActivity. The intent carries no
     * extras, so the trip id reaches other code only through the scheduled_trip_id preference
     * written here.
     */
    private static void showScheduleNotification(ContextWrapper contextWrapper, long tripId, String date, String time, boolean isNew){
        Intent intentNewTrip = new Intent(contextWrapper, NewScheduleActivity.class);
        PendingIntent pIntentNewTrip = PendingIntent.getActivity(contextWrapper, 0, intentNewTrip, 0);
        Uri sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(contextWrapper);
        sharedPreferences.edit().putLong("scheduled_trip_id", tripId).apply();
        String contentTitle = "";
        String contentText1 = "";
        if(isNew) {
            contentTitle = sharedPreferences.getString("agency", "") + " - " + contextWrapper.getString(R.string.schedule_new_notification_title);
            // The trip id, date and time are the format arguments of the string resource, in that
            // order; the modified-schedule branch uses the same arguments.
            contentText1 = contextWrapper.getString(R.string.schedule_new_notification_text, tripId, date, time);
        }
        else {
            contentTitle = sharedPreferences.getString("agency", "") + " - " + contextWrapper.getString(R.string.schedule_mod_notification_title);
            contentText1 = contextWrapper.getString(R.string.schedule_mod_notification_text, tripId, date, time);
        }
        String channelId = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)?NotificationHelper.createChannel(contextWrapper):"";
        Notification notification = new NotificationCompat.Builder(contextWrapper, channelId)
                .setContentTitle(contentTitle)
                .setTicker(contentTitle)
                .setContentText(contentText1)
                .setSmallIcon(R.drawable.ic_stat_ic_notification)
                .setColor(ContextCompat.getColor(contextWrapper, R.color.action_bar_primary))
                .setSound(sound)
                .setOngoing(false)
                .setContentIntent(pIntentNewTrip)
                .setAutoCancel(true).build();
        NotificationManager notificationManager =
                (NotificationManager) contextWrapper.getSystemService(Context.NOTIFICATION_SERVICE);
        // The fixed id 4 makes each schedule notification replace the previous one.
        notificationManager.notify(4, notification);
    }

    /**
     * Parses an alert message, shows it, and reports received to server endpoint
     * location/inform-alert. alert_id, forward and sound must all be numeric. A missing or bad
     * value throws NumberFormatException before anything is shown or posted.
     */
    public static void newCustomNotification(final ContextWrapper contextWrapper, Map<String, String> dataMap){

        final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // Reporta al servidor que se ha recibido el mensaje de alerta
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(contextWrapper);

        long alertId = Long.valueOf(dataMap.get("alert_id"));
        String message = dataMap.get("message");
        String title = dataMap.get("title");
        int forwardPage = Integer.valueOf(dataMap.get("forward"));
        int sound = Integer.valueOf(dataMap.get("sound"));
        LogHelper.getInstance(contextWrapper).logInfo(TAG, "newCustomNotification", "AlertID: "+alertId+", title: "+title);

        showCustomNotification(contextWrapper, alertId, title, message, forwardPage, sound);

        HashMap<String, String> postData = new HashMap<>();
        postData.put("user", String.valueOf(sharedPreferences.getInt("user", 0)));
        postData.put("alert_id", String.valueOf(alertId));
        postData.put("action", "received");
        postData.put("time", dateFormat.format(new Date()));
        postData.put("device_id", sharedPreferences.getString("device_id", ""));
        ServerPost.post(contextWrapper, AppConstantHost.getHost(contextWrapper, "location/inform-alert"), postData);
    }

    /**
     * Shows an alert that opens AlertActivity, then saves the alert's id, title, message and
     * forward page in the alert_* keys for that activity to read.
     */
    public static void showCustomNotification(ContextWrapper contextWrapper, long alertId, String title, String message, int forwardPage, int sound){
        LogHelper.getInstance(contextWrapper).logInfo(TAG, "showCustomNotification", "Title: "+title+", Message: "+message);
        Intent intent = new Intent(contextWrapper, AlertActivity.class);
        PendingIntent pIntent = PendingIntent.getActivity(contextWrapper, 0, intent, 0);

        String channelId = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)?NotificationHelper.createChannel(contextWrapper):"";
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(contextWrapper, channelId)
                .setContentTitle(title)
                .setTicker(title)
                .setContentText(message)
                .setSmallIcon(R.drawable.ic_stat_ic_notification)
                .setColor(ContextCompat.getColor(contextWrapper, R.color.action_bar_primary))
                .setOngoing(false)
                .setContentIntent(pIntent)
                .setAutoCancel(true);

        // Sound codes: 0 or less plays no sound, 1 plays the default notification sound, and 2 to
        // 5 play bundled raw sounds. Example: 3 selects air_horn, while 7 matches no branch and
        // falls back to the default sound.
        if(sound>0) {
            Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            if (sound == 2) {
                soundUri = Uri.parse("android.resource://" + contextWrapper.getPackageName() + "/raw/siren_noise");
            }
            else if (sound == 3) {
                soundUri = Uri.parse("android.resource://" + contextWrapper.getPackageName() + "/raw/air_horn");
            }
            else if (sound == 4) {
                soundUri = Uri.parse("android.resource://" + contextWrapper.getPackageName() + "/raw/alarm_clock");
            }
            else if (sound == 5) {
                soundUri = Uri.parse("android.resource://" + contextWrapper.getPackageName() + "/raw/alarm_door_chime");
            }
            notificationBuilder.setSound(soundUri);
        }

        Notification notification = notificationBuilder.build();

        NotificationManager notificationManager =
                (NotificationManager) contextWrapper.getSystemService(Context.NOTIFICATION_SERVICE);
        // The fixed id 5 makes a new alert replace the previous alert's notification.
        notificationManager.notify(5, notification);

        // These keys are shared with showCustomConfirmation, so whichever alert or confirmation
        // came last decides what alert_id, alert_title and alert_message hold.
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(contextWrapper);
        sharedPreferences.edit().putLong("alert_id", alertId).apply();
        sharedPreferences.edit().putString("alert_title", title).apply();
        sharedPreferences.edit().putString("alert_message", message).apply();
        sharedPreferences.edit().putInt("alert_forward", forwardPage).apply();
    }

    /**
     * Shows a trip message that opens NewTripActivity. It always plays the bundled
     * alarm_door_chime sound, and nothing is written to preferences.
     */
    public static void showTripNotification(final ContextWrapper contextWrapper, String title, String message){
        LogHelper.getInstance(contextWrapper).logInfo(TAG, "showTripNotification", "Title: "+title+", Message: "+message);
        Intent intent = new Intent(contextWrapper, NewTripActivity.class);
        PendingIntent pIntent = PendingIntent.getActivity(contextWrapper, 0, intent, 0);

        String channelId = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)?NotificationHelper.createChannel(contextWrapper):"";
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(contextWrapper, channelId)
                .setContentTitle(title)
                .setTicker(title)
                .setContentText(message)
                .setSmallIcon(R.drawable.ic_stat_ic_notification)
                .setColor(ContextCompat.getColor(contextWrapper, R.color.action_bar_primary))
                .setOngoing(false)
                .setContentIntent(pIntent)
                .setSound(Uri.parse("android.resource://"+contextWrapper.getPackageName()+"/raw/alarm_door_chime"))
                .setAutoCancel(true);

        Notification notification = notificationBuilder.build();
        NotificationManager notificationManager =
                (NotificationManager) contextWrapper.getSystemService(Context.NOTIFICATION_SERVICE);
        // The fixed id 9 keeps trip messages apart from the other notification kinds and replaces
        // the previous trip message.
        notificationManager.notify(9, notification);
    }

    /**
     * CONFIRM ACTIVITIES
     */
    public static void newCustomConfirmation(final ContextWrapper contextWrapper, Map<String, String> dataMap){
        // Parses a confirmation message, shows it, and reports received to location/inform-alert.
        // alert_id and sound must be numeric or NumberFormatException is thrown. Missing button
        // and url keys come through as null and are saved as such.
        final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // Reporta al servidor que se ha recibido el mensaje de alerta
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(contextWrapper);

        long alertId = Long.valueOf(dataMap.get("alert_id"));
        String message = dataMap.get("message");
        String title = dataMap.get("title");
        int sound = Integer.valueOf(dataMap.get("sound"));
        String button1 = dataMap.get("button1");
        String button2 = dataMap.get("button2");
        String url1 = dataMap.get("url1");
        String url2 = dataMap.get("url2");
        LogHelper.getInstance(contextWrapper).logInfo(TAG, "newCustomConfirmation", "AlertID: "+alertId+", title: "+title);

        showCustomConfirmation(contextWrapper, alertId, title, message, sound, button1, button2, url1, url2);

        HashMap<String, String> postData = new HashMap<>();
        postData.put("user", String.valueOf(sharedPreferences.getInt("user", 0)));
        postData.put("alert_id", String.valueOf(alertId));
        postData.put("action", "received");
        postData.put("time", dateFormat.format(new Date()));
        postData.put("device_id", sharedPreferences.getString("device_id", ""));
        ServerPost.post(contextWrapper, AppConstantHost.getHost(contextWrapper, "location/inform-alert"), postData);
    }

    /**
     * Shows a confirmation that opens ConfirmActivity, then saves its content and both button
     * texts and action paths in the alert_* keys. Sound codes 2 to 4 select raw sounds. Code 5 has
     * no branch here, so it plays the default sound, whereas showCustomNotification maps it to
     * alarm_door_chime.
     */
    private static void showCustomConfirmation(ContextWrapper contextWrapper, long alertId, String title, String message, int sound, String button1, String button2, String url1, String url2){
        Intent intent = new Intent(contextWrapper, ConfirmActivity.class);
        PendingIntent pIntent = PendingIntent.getActivity(contextWrapper, 0, intent, 0);

        String channelId = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)?NotificationHelper.createChannel(contextWrapper):"";

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(contextWrapper,channelId)
                .setContentTitle(title)
                .setTicker(title)
                .setContentText(message)
                .setSmallIcon(R.drawable.ic_stat_ic_notification)
                .setColor(ContextCompat.getColor(contextWrapper, R.color.action_bar_primary))
                .setOngoing(false)
                .setContentIntent(pIntent)
                .setAutoCancel(true);

        if(sound>0) {
            Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            if (sound == 2) {
                soundUri = Uri.parse("android.resource://" + contextWrapper.getPackageName() + "/raw/siren_noise");
            }
            else if (sound == 3) {
                soundUri = Uri.parse("android.resource://" + contextWrapper.getPackageName() + "/raw/air_horn");
            }
            else if (sound == 4) {
                soundUri = Uri.parse("android.resource://" + contextWrapper.getPackageName() + "/raw/alarm_clock");
            }
            notificationBuilder.setSound(soundUri);
        }

        Notification notification = notificationBuilder.build();

        NotificationManager notificationManager =
                (NotificationManager) contextWrapper.getSystemService(Context.NOTIFICATION_SERVICE);
        // The fixed id 6 makes a new confirmation replace the previous one.
        notificationManager.notify(6, notification);

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(contextWrapper);
        sharedPreferences.edit().putLong("alert_id", alertId).apply();
        sharedPreferences.edit().putString("alert_title", title).apply();
        sharedPreferences.edit().putString("alert_message", message).apply();
        sharedPreferences.edit().putString("alert_button_txt1", button1).apply();
        sharedPreferences.edit().putString("alert_button_txt2", button2).apply();
        sharedPreferences.edit().putString("alert_url_action1", url1).apply();
        sharedPreferences.edit().putString("alert_url_action2", url2).apply();
    }

    /**
     * Shows the confirmation notification, blocks the calling thread for two seconds, and then
     * opens ConfirmActivity directly. If the sleep is interrupted, the error is logged and the
     * activity is still started.
     */
    public static void showCustomConfirmationImmediate(ContextWrapper contextWrapper, long alertId, String title, String message, int sound, String button1, String button2, String url1, String url2){
        showCustomConfirmation(contextWrapper, alertId, title, message, sound, button1, button2, url1, url2);
        try {
            Thread.sleep(2*1000);
        } catch (InterruptedException e) {
            Log.e(TAG, e.toString());
        }
        Intent intent = new Intent(contextWrapper, ConfirmActivity.class);
        // FLAG_ACTIVITY_NEW_TASK is required by Android when an activity is started from a context
        // that is not an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        contextWrapper.startActivity(intent);
    }

    /**
     * Replaces the stored trip data when the refresh is for the tracked trip, or when no trip id
     * is stored, and that trip is not closed. Example: with trip_id 0, any id is accepted. With
     * 77, an id of 78 is ignored. With closed true, nothing happens. Apart from the time-to-origin
     * keys, the per-trip preferences are kept.
     */
    public static void refreshTripIfOpen(final ContextWrapper contextWrapper, final long tripIdParam, String tripObj, String paramsObj, String routeObj, String priceList, String priceList2){
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(contextWrapper);
        LogHelper.getInstance(contextWrapper).logInfo(TAG, "refreshTripIfOpen", "called");
        long tripIdPreference = sharedPreferences.getLong("trip_id", 0);
        boolean closed = sharedPreferences.getBoolean("closed", false);
        if((tripIdParam==tripIdPreference || tripIdPreference==0) && !closed) {
            TripItem tripItem = new TripItem();
            tripItem.setOpen(true);
            tripItem.setTripObj(tripObj);
            tripItem.setParamsObj(paramsObj);
            tripItem.setRouteObj(routeObj);
            tripItem.setPriceList(priceList);
            tripItem.setPriceList2(priceList2);

            TripsDbHelper tripsDbHelper = new TripsDbHelper(contextWrapper);
            tripsDbHelper.closeAll();
            long savedId = tripsDbHelper.addItem(tripItem);
            if(savedId == -1){
                LogHelper.getInstance(contextWrapper).logError(contextWrapper, sharedPreferences, TAG, "refreshTripIfOpen", "Could not save Trip "+tripItem.getTripId());
            }

            // The trip screen is closed so it reloads. It is reopened after a one-second pause
            // only if it had focus, and any exception from reopening it is discarded.
            if (NewTripActivity.isRunning()) {
                boolean wasFocused = NewTripActivity.isFocused();
                NewTripActivity.finishIfRunning();
                if (wasFocused) {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        Log.e(TAG, e.toString());
                    }
                    try {
                        Util.startActivity(TAG, contextWrapper, NewTripActivity.class);
                    } catch (Exception ex) {}
                }
            }
            // The time-to-origin keys are reset before the ping check, which may restart
            // LocationService.
            initTripCalcTimeToOrigin(tripItem, sharedPreferences);
            // The interval is respected, so within 120 s of the last accepted ping the services
            // are not checked.
            startTripIfOpenAndServiceNotRunning(contextWrapper, tripIdParam, false);
        }
    }

    /**
     * Replaces the stored trip data with no check of trip id or closed state. It then refreshes
     * the trip screen, notifies StatusHelper, and restarts LocationService. Counting both pauses,
     * the calling thread can be blocked for about two seconds.
     */
    public static void updateTrip(final ContextWrapper contextWrapper, final long tripIdParam, String tripObj, String paramsObj, String routeObj, String priceList, String priceList2){
        LogHelper.getInstance(contextWrapper).logInfo(TAG, "updateTrip", "called");
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(contextWrapper);
        TripItem tripItem = new TripItem();
        tripItem.setOpen(true);
        tripItem.setTripObj(tripObj);
        tripItem.setParamsObj(paramsObj);
        tripItem.setRouteObj(routeObj);
        tripItem.setPriceList(priceList);
        tripItem.setPriceList2(priceList2);
        TripsDbHelper tripsDbHelper = new TripsDbHelper(contextWrapper);
        tripsDbHelper.closeAll();
        long savedId = tripsDbHelper.addItem(tripItem);
        if(savedId == -1){
            LogHelper.getInstance(contextWrapper).logError(contextWrapper, sharedPreferences, TAG, "updateTrip", "Could not save Trip "+tripItem.getTripId());
        }

        // This works like refreshTripIfOpen: the screen is reopened only if it had focus, and
        // reopen errors are discarded.
        if (NewTripActivity.isRunning()) {
            boolean wasFocused = NewTripActivity.isFocused();
            NewTripActivity.finishIfRunning();
            if (wasFocused) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    Log.e(TAG, e.toString());
                }
                try {
                    Util.startActivity(TAG, contextWrapper, NewTripActivity.class);
                } catch (Exception ex) {}
            }
        }
        StatusHelper.notificationReceived(contextWrapper, tripItem, true);

        // LocationService is stopped, left for a second, and started again with the time-to-origin
        // keys reset in between, so the new service starts with those values already in place.
        LocationService.stopService(contextWrapper);
        try {
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            Log.e(TAG, e.toString());
        }
        initTripCalcTimeToOrigin(tripItem, sharedPreferences);
        LocationService.startService(contextWrapper);
    }

    /**
     * Marks the trip as signed in the client-ok database. It takes a plain Context because no
     * preferences, services or notifications are involved.
     */
    public static void setSigned(final Context context, long tripIdParam){
        ClientOkDbHelper clientOkDbHelper = new ClientOkDbHelper(context);
        clientOkDbHelper.signTrip(tripIdParam, true);
    }
}
