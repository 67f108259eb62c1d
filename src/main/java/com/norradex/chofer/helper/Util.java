package com.norradex.chofer.helper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.webkit.WebSettings;

public class Util {

    private static final String TAG = "Util";

    /**
     * Marker the server uses to tell the app's WebView from a plain browser.
     */
    private static final String USER_AGENT_MARKER = "ChoferApp";

    public static void startActivity(String tag, Context context, Class<?> activityClass) {
        startActivity(tag, context, activityClass, null);
    }

    /**
     * Starts activityClass with the extras of the given intent (may be null). Outside an activity
     * the new activity gets its own task.
     */
    public static void startActivity(String tag, Context context, Class<?> activityClass, Intent extras) {
        LogHelper.getInstance(context).logInfo(tag, "startActivity", activityClass.getSimpleName());
        Intent intent = new Intent(context, activityClass);
        if (extras != null && extras.getExtras() != null) {
            intent.putExtras(extras);
        }
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /**
     * The WebView's default user agent followed by the app marker and version name.
     */
    public static String getUserAgent(Context context) {
        String userAgent;
        try {
            userAgent = WebSettings.getDefaultUserAgent(context);
        } catch (Exception e) {
            userAgent = System.getProperty("http.agent");
        }
        String version = "";
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            version = packageInfo.versionName;
        } catch (Exception e) {
            LogHelper.getInstance(context).logError(TAG, "getUserAgent", e);
        }
        return (userAgent == null ? "" : userAgent + " ") + USER_AGENT_MARKER + "/" + version;
    }
}
