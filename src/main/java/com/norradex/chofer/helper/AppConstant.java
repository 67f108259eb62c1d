package com.norradex.chofer.helper;

import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class AppConstant {

    private static final String TAG = "AppConstant";

    /**
     * Preferences that tie the app to the logged in driver and to this registration. Settings
     * such as the server "host" are not listed, so they survive.
     */
    private static final String[] UNREGISTER_PREFS = {
            "user", "username", "password", "name", "agency", "agencyId",
            "token", "device_id", "sentTokenToServer",
            "msg_enabled", "alive_interval", "audio_immediate_notification",
            "disable_bat_optimiz", "location_all_the_time"
    };

    public static void clearPreferencesOnUnregister(ContextWrapper contextWrapper) {
        LogHelper.getInstance(contextWrapper).logInfo(TAG, "clearPreferencesOnUnregister", "called");
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(contextWrapper);
        SharedPreferences.Editor editor = prefs.edit();
        for (String key : UNREGISTER_PREFS) {
            editor.remove(key);
        }
        // commit is synchronous, so the driver's data is gone before the caller goes on.
        editor.commit();
    }
}
