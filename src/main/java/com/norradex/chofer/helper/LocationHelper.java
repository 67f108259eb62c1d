package com.norradex.chofer.helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;

import com.norradex.chofer.db.TripItem;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class LocationHelper {

    private static final String TAG = "LocationHelper";

    private static final String DEFAULT_DIRECTIONS_URL = "https://maps.googleapis.com/maps/api/directions/json";
    private static final int DIRECTIONS_TIMEOUT_MS = 15000;

    /**
     * While the trip is not started, asks the directions web service (pref "directions_url") for
     * the driving time from here to the trip's origin. time_to_origin_seconds_array holds the
     * thresholds in seconds (e.g. "900,600,300"; brackets, spaces and ";" are accepted too), taken
     * from the largest down, and time_to_origin_seconds_next is the index of the next one. When the
     * time is at or below it, the time is posted to app/time-to-origin once and the index moves
     * past every threshold crossed. Blocking: LocationService calls it from its worker thread.
     */
    public static synchronized void informDeltaTimeToOrigin(Context context, SharedPreferences sharedPreferences, TripItem tripItem, Location location) {
        if (tripItem == null || location == null) return;
        if (StatusHelper.isBusy(sharedPreferences)
                || StatusHelper.STATUS_FREE.equals(StatusHelper.getStatus(sharedPreferences))
                || sharedPreferences.getBoolean("closed", false)) {
            return;
        }
        List<Long> thresholds = parseThresholds(sharedPreferences.getString("time_to_origin_seconds_array", ""));
        int next = (int) sharedPreferences.getLong("time_to_origin_seconds_next", 0);
        if (next < 0 || next >= thresholds.size()) return;
        if (tripItem.getFromLat() == 0 && tripItem.getFromLng() == 0) return;

        String url;
        try {
            url = sharedPreferences.getString("directions_url", DEFAULT_DIRECTIONS_URL)
                    + "?origin=" + location.getLatitude() + "," + location.getLongitude()
                    + "&destination=" + tripItem.getFromLat() + "," + tripItem.getFromLng()
                    + "&key=" + URLEncoder.encode(tripItem.getDirectionsApiKey(), "UTF-8")
                    + (tripItem.getDirectionsApiUsesTraffic() ? "&departure_time=now" : "");
        } catch (UnsupportedEncodingException e) {
            LogHelper.getInstance(context).logError(TAG, "informDeltaTimeToOrigin", e);
            return;
        }

        long seconds;
        try {
            JSONObject json = ServerGet.getJSON(url, DIRECTIONS_TIMEOUT_MS);
            if (json == null || !"OK".equals(json.optString("status"))) {
                LogHelper.getInstance(context).logWarning(TAG, "informDeltaTimeToOrigin",
                        "No directions: " + (json == null ? "no answer" : json.optString("status")));
                return;
            }
            JSONObject leg = json.getJSONArray("routes").getJSONObject(0)
                    .getJSONArray("legs").getJSONObject(0);
            // With traffic the service adds duration_in_traffic, the better estimate.
            JSONObject duration = leg.has("duration_in_traffic") ? leg.getJSONObject("duration_in_traffic") : leg.getJSONObject("duration");
            seconds = duration.getLong("value");
        } catch (JSONException e) {
            LogHelper.getInstance(context).logError(TAG, "informDeltaTimeToOrigin", e);
            return;
        }

        int newNext = next;
        while (newNext < thresholds.size() && seconds <= thresholds.get(newNext)) {
            newNext++;
        }
        if (newNext == next) return;

        LogHelper.getInstance(context).logInfo(TAG, "informDeltaTimeToOrigin",
                "Seconds to origin: " + seconds + ", threshold: " + thresholds.get(next) + ", next: " + newNext);
        sharedPreferences.edit().putLong("time_to_origin_seconds_next", newNext).apply();

        HashMap<String, String> postData = new HashMap<>();
        postData.put("user", String.valueOf(tripItem.getUserId()));
        postData.put("device_id", sharedPreferences.getString("device_id", ""));
        postData.put("trip", String.valueOf(tripItem.getTripId()));
        postData.put("seconds", String.valueOf(seconds));
        ServerPost.post(context, AppConstantHost.getHost(context, "app/time-to-origin"), postData);
    }

    /**
     * The thresholds, largest first; entries that are not whole numbers are skipped.
     */
    private static List<Long> parseThresholds(String arrayString) {
        List<Long> thresholds = new ArrayList<>();
        if (arrayString == null) return thresholds;
        for (String part : arrayString.replaceAll("[\\[\\]\"]", " ").split("[,; ]+")) {
            try {
                if (!part.trim().equals("")) thresholds.add(Long.parseLong(part.trim()));
            } catch (NumberFormatException e) {
                // Not a number: skipped
            }
        }
        Collections.sort(thresholds, Collections.reverseOrder());
        return thresholds;
    }
}
