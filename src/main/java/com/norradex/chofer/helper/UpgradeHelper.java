/*
 * Keeps per-install bookkeeping in the default SharedPreferences. The start hook records the
 * installed versionCode and runs a countdown that sets the "must_rate" flag. The setter stores a
 * boolean preference locally and reports it to the server. The two methods share no state other
 * than those preferences.
 */
package com.norradex.chofer.helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

import java.util.HashMap;

public class UpgradeHelper {

    private static final String TAG = "UpgradeHelper";

    public static final int RATE_COUNTER_INCR_DEFAULT = 100;

    /**
     * Run at every start of the app: stores the running versionCode in "current_version" and
     * counts down to the next rate request (must_rate is set when rate_counter reaches 0, unless
     * the driver already rated the app).
     */
    public static void onStartOrUpgrade(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        int previousVersion = prefs.getInt("current_version", 0);
        // Starting from the stored value means a failed package lookup leaves current equal to
        // previous, so nothing is logged or rewritten.
        int currentVersion = previousVersion;
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            currentVersion = packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            LogHelper.getInstance(context).logError(TAG, "onStartOrUpgrade", e);
        }
        if (currentVersion != previousVersion) {
            LogHelper.getInstance(context).logInfo(TAG, "onStartOrUpgrade",
                    "version " + previousVersion + " -> " + currentVersion);
            prefs.edit().putInt("current_version", currentVersion).apply();
        }

        if (!prefs.getBoolean("rate_done", false)) {
            // When rate_counter was never stored, the countdown starts from rate_counter_incr (100
            // by default); e.g. a first start reads 100 and stores 99, and the 100th start stores
            // 0.
            int counter = prefs.getInt("rate_counter", prefs.getInt("rate_counter_incr", RATE_COUNTER_INCR_DEFAULT));
            if (counter > 0) {
                counter--;
            }
            prefs.edit().putInt("rate_counter", counter).apply();
            // Once the counter sits at 0 it is no longer decremented, so must_rate is set again on
            // every later start until rate_done becomes true.
            if (counter == 0) {
                prefs.edit().putBoolean("must_rate", true).apply();
            }
        }
    }

    /**
     * Stores the boolean preference and tells the server about it.
     */
    public static void savePrefInServer(Context context, SharedPreferences prefs, String key, boolean value) {
        prefs.edit().putBoolean(key, value).apply();

        HashMap<String, String> postData = new HashMap<>();
        postData.put("user", String.valueOf(prefs.getInt("user", 0)));
        postData.put("device_id", prefs.getString("device_id", ""));
        postData.put("key", key);
        postData.put("value", value ? "1" : "0");
        ServerPost.post(context, AppConstantHost.getHost(context, "app/save-pref"), postData);
    }
}
