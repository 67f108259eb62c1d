package com.norradex.chofer.helper;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.location.Location;
import android.preference.PreferenceManager;

import com.norradex.chofer.db.TripItem;
import com.norradex.chofer.service.AvailableService;
import com.norradex.chofer.service.LocationService;
import com.norradex.chofer.service.UpdateRequestService;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

/**
 * The status of the open trip, kept in the preference "status":
 * received (trip just arrived) -> read (screen opened, not confirmed) -> on_way (confirmed) ->
 * busy (service started; door / wait while waiting, still busy) -> free (service ended).
 * Every change is posted to app/trip-status. Busy and free stamp time_status_busy /
 * time_status_free ("yyyy-MM-dd HH:mm:ss") and time_status_busy_ms / time_status_free_ms.
 */
public class StatusHelper {

    private static final String TAG = "StatusHelper";

    public static final String STATUS_RECEIVED = "received";
    public static final String STATUS_READ = "read";
    public static final String STATUS_ON_WAY = "on_way";
    public static final String STATUS_BUSY = "busy";
    public static final String STATUS_DOOR = "door";
    public static final String STATUS_WAIT = "wait";
    public static final String STATUS_FREE = "free";

    public static String getStatus(SharedPreferences sharedPreferences) {
        return sharedPreferences.getString("status", "");
    }

    /**
     * Busy covers the waits too: a wait (at the door or on the way) happens inside the service.
     */
    public static boolean isBusy(SharedPreferences sharedPreferences) {
        return isBusy(getStatus(sharedPreferences));
    }

    public static boolean isWait(SharedPreferences sharedPreferences) {
        return isWait(getStatus(sharedPreferences));
    }

    public static boolean isWait(Context context) {
        return isWait(PreferenceManager.getDefaultSharedPreferences(context));
    }

    public static boolean isOnWay(SharedPreferences sharedPreferences) {
        return STATUS_ON_WAY.equals(getStatus(sharedPreferences));
    }

    private static boolean isBusy(String status) {
        return STATUS_BUSY.equals(status) || isWait(status);
    }

    private static boolean isWait(String status) {
        return STATUS_DOOR.equals(status) || STATUS_WAIT.equals(status);
    }

    public static void setStatusOnWay(Context context) {
        changeStatus(context, STATUS_ON_WAY, "on_way");
    }

    /**
     * Starts the service: stamps the busy time and clears any free time left from before.
     */
    public static void setStatusBusy(Context context) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        stampTime(sharedPreferences, "time_status_busy", new Date());
        sharedPreferences.edit().putString("time_status_free", "").apply();
        sharedPreferences.edit().putLong("time_status_free_ms", 0).apply();
        changeStatus(context, STATUS_BUSY, "busy");
    }

    public static void setStatusFree(Context context) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        stampTime(sharedPreferences, "time_status_free", new Date());
        changeStatus(context, STATUS_FREE, "free");
    }

    public static void setStatusDoorOn(Context context) {
        changeStatus(context, STATUS_DOOR, "door_on");
    }

    public static void setStatusWaitOn(Context context) {
        changeStatus(context, STATUS_WAIT, "wait_on");
    }

    /**
     * The wait ends and the service goes on: back to busy, the busy time is kept.
     */
    public static void setStatusWaitOff(Context context) {
        changeStatus(context, STATUS_BUSY, "wait_off");
    }

    /**
     * Called when the trip screen opens. A trip still marked received becomes on the way when it
     * is already confirmed (no confirmation needed), or read otherwise. Other statuses are kept.
     */
    public static void newTripMarkTripReadOrOnWayIfJustReceived(Context context) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        String status = getStatus(sharedPreferences);
        if (sharedPreferences.getBoolean("closed", false)
                || !(STATUS_RECEIVED.equals(status) || status.equals(""))) {
            return;
        }
        if (sharedPreferences.getBoolean("confirmed", false)) {
            setStatusOnWay(context);
        } else {
            changeStatus(context, STATUS_READ, "read");
        }
    }

    /**
     * A trip arrived (or arrived modified). A trip other than the one in "trip_id", and every test
     * trip, starts over as received with no busy/free times; the same trip (service restart,
     * update) keeps its status. trip_first_notif and trip_just_modified tell LocationService's
     * notification what to say.
     */
    public static void notificationReceived(ContextWrapper contextWrapper, TripItem tripItem, boolean modified) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(contextWrapper);
        long tripId = tripItem.getTripId();
        boolean isNew = sharedPreferences.getLong("trip_id", 0) != tripId || tripItem.isTest();
        LogHelper.getInstance(contextWrapper).logInfo(TAG, "notificationReceived",
                "tripId: " + tripId + ", new: " + isNew + ", modified: " + modified);

        sharedPreferences.edit().putLong("trip_id", tripId).apply();
        if (isNew) {
            sharedPreferences.edit().putString("status", STATUS_RECEIVED).apply();
            sharedPreferences.edit().putString("time_status_busy", "").apply();
            sharedPreferences.edit().putLong("time_status_busy_ms", 0).apply();
            sharedPreferences.edit().putString("time_status_free", "").apply();
            sharedPreferences.edit().putLong("time_status_free_ms", 0).apply();
            sharedPreferences.edit().putBoolean("trip_first_notif", true).apply();
        }
        sharedPreferences.edit().putBoolean("trip_just_modified", modified).apply();

        postStatus(contextWrapper, sharedPreferences, tripItem.getUserId(), tripId,
                modified ? "modified" : "received");
    }

    /**
     * The driver closed the trip: a car still busy becomes free (keeping an end time already
     * entered), the trip is marked closed and tracking goes back from the trip to availability.
     * "trip_id" is kept: the close is sent for it, and pings for it are known as closed.
     */
    public static void closeTrip(Context context) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        LogHelper.getInstance(context).logInfo(TAG, "closeTrip", "tripId: " + sharedPreferences.getLong("trip_id", 0));
        if (isBusy(sharedPreferences)) {
            if (sharedPreferences.getString("time_status_free", "").equals("")) {
                stampTime(sharedPreferences, "time_status_free", new Date());
            }
            changeStatus(context, STATUS_FREE, "free");
        }
        sharedPreferences.edit().putBoolean("closed", true).apply();

        LocationService.stopService(context);
        UpdateRequestService.stopService(context);
        if (sharedPreferences.getBoolean("available_service", true) && sharedPreferences.getBoolean("is_available", false))
            AvailableService.startService(context);
    }

    /**
     * True once per trip (until alerted_not_started is set) when a confirmed trip not yet started
     * leaves the origin: the previous kept point was within the trip's radius_in_base of the
     * origin and the current one is beyond it. Distances in degrees, as LocationService measures
     * near_origin.
     */
    public static boolean mustAlertServiceNotStarted(SharedPreferences sharedPreferences, Location currentLocation, Location prevLocation, TripItem tripItem) {
        if (currentLocation == null || prevLocation == null || tripItem == null) return false;
        if (sharedPreferences.getBoolean("alerted_not_started", false)
                || sharedPreferences.getBoolean("closed", false)
                || !sharedPreferences.getBoolean("confirmed", false)) {
            return false;
        }
        String status = getStatus(sharedPreferences);
        if (isBusy(status) || STATUS_FREE.equals(status)) return false;

        double radius = tripItem.getRadiusInBase();
        if (radius <= 0 || (tripItem.getFromLat() == 0 && tripItem.getFromLng() == 0)) return false;

        double prevDistance = degreeDistance(prevLocation, tripItem.getFromLat(), tripItem.getFromLng());
        double currentDistance = degreeDistance(currentLocation, tripItem.getFromLat(), tripItem.getFromLng());
        return prevDistance <= radius && currentDistance > radius;
    }

    /**
     * The status posted with a location: the status, with "_origin" added while not started and
     * within radius_in_base of the origin, or "_destination" while busy and within it of the
     * destination, so arriving and leaving change the string and are posted at once. Once free,
     * a location is posted only when the string changes (sendTripStatus false).
     */
    public static StatusNearBase getStatusNearBase(SharedPreferences sharedPreferences, Location location, TripItem tripItem) {
        String status = getStatus(sharedPreferences);
        boolean free = STATUS_FREE.equals(status);
        String statusString = status;
        double radius = tripItem.getRadiusInBase();
        if (location != null && radius > 0) {
            if (isBusy(status)) {
                if ((tripItem.getToLat() != 0 || tripItem.getToLng() != 0)
                        && degreeDistance(location, tripItem.getToLat(), tripItem.getToLng()) <= radius) {
                    statusString = status + "_destination";
                }
            } else if (!free) {
                if ((tripItem.getFromLat() != 0 || tripItem.getFromLng() != 0)
                        && degreeDistance(location, tripItem.getFromLat(), tripItem.getFromLng()) <= radius) {
                    statusString = status + "_origin";
                }
            }
        }
        return new StatusNearBase(!free, statusString);
    }

    private static double degreeDistance(Location location, double lat, double lng) {
        return Math.sqrt(Math.pow(location.getLatitude() - lat, 2) + Math.pow(location.getLongitude() - lng, 2));
    }

    private static void stampTime(SharedPreferences sharedPreferences, String key, Date date) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        sharedPreferences.edit().putString(key, dateFormat.format(date)).apply();
        sharedPreferences.edit().putLong(key + "_ms", date.getTime()).apply();
    }

    /**
     * Stores the new status and posts the event for the trip in preferences.
     */
    private static void changeStatus(Context context, String status, String event) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        LogHelper.getInstance(context).logInfo(TAG, "changeStatus", getStatus(sharedPreferences) + " -> " + status + " (" + event + ")");
        sharedPreferences.edit().putString("status", status).apply();
        postStatus(context, sharedPreferences, sharedPreferences.getInt("user", 0),
                sharedPreferences.getLong("trip_id", 0), event);
    }

    private static void postStatus(Context context, SharedPreferences sharedPreferences, long userId, long tripId, String status) {
        HashMap<String, String> postData = new HashMap<>();
        postData.put("user", String.valueOf(userId));
        postData.put("trip", String.valueOf(tripId));
        postData.put("status", status);
        postData.put("device_id", sharedPreferences.getString("device_id", ""));
        ServerPost.post(context, AppConstantHost.getHost(context, "app/trip-status"), postData);
    }
}
