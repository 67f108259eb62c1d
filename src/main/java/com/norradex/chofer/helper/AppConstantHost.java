package com.norradex.chofer.helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The server the app talks to. Its base URL is the "host" preference (set on the hidden settings
 * screen), or DEFAULT_HOST when that preference is missing or empty; it always ends in "/".
 */
public class AppConstantHost {

    public static final String DEFAULT_HOST = "https://chofer.norradex.com/";

    /**
     * Package names of every variant of this app, its own one included. Only one variant should
     * be installed on a device at a time.
     */
    public static final String[] APP_PACKAGES = {
            "com.norradex.chofer"
    };

    // Paths of the web pages, relative to the host
    private static final String[] LOGIN_PATHS = { "home/login" };
    private static final String[] FORBIDDEN_PATHS = { "home/logout" };

    /**
     * Full URLs of the pages that mean the web session was lost. The elements follow the current
     * host: every getHost call rewrites them in place, so a list made with Arrays.asList over this
     * array always compares against the host in use.
     */
    public static final String[] LOGIN_PAGES = new String[LOGIN_PATHS.length];

    /**
     * Full URLs of the pages the app must not show, rewritten in place like LOGIN_PAGES.
     */
    public static final String[] FORBIDDEN_PAGES = new String[FORBIDDEN_PATHS.length];

    private static String sPagesHost = null;

    static {
        fillPages(DEFAULT_HOST);
    }

    public static String getHost(Context context, String path) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String host = prefs.getString("host", "");
        if (host == null || host.trim().equals("")) {
            host = DEFAULT_HOST;
        }
        host = host.trim();
        if (!host.endsWith("/")) {
            host = host + "/";
        }
        if (!host.equals(sPagesHost)) {
            fillPages(host);
        }
        return host + (path == null ? "" : path);
    }

    /**
     * True when url is the full URL of path on the current host.
     */
    public static boolean pathEquals(Context context, String path, String url) {
        return url != null && url.equals(getHost(context, path));
    }

    private static synchronized void fillPages(String host) {
        for (int i = 0; i < LOGIN_PATHS.length; i++) {
            LOGIN_PAGES[i] = host + LOGIN_PATHS[i];
        }
        for (int i = 0; i < FORBIDDEN_PATHS.length; i++) {
            FORBIDDEN_PAGES[i] = host + FORBIDDEN_PATHS[i];
        }
        sPagesHost = host;
    }
}
