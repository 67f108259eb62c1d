package com.norradex.chofer.helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.norradex.chofer.db.LogDbHelper;
import com.norradex.chofer.db.LogItem;

import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * Writes every log line to logcat and to the local log table (Log.db). The table is uploaded to
 * the server on demand (sendLog) and rows older than LOG_KEEP_DAYS are pruned.
 */
public class LogHelper {

    private static final String TAG = "LogHelper";
    private static LogHelper instance;

    private static final String TYPE_INFO = "INFO";
    private static final String TYPE_WARNING = "WARNING";
    private static final String TYPE_ERROR = "ERROR";

    private static final int LOG_KEEP_DAYS = 7;

    private final Context context;
    private final LogDbHelper logDbHelper;

    /**
     * Number of posts waiting in the queue, stamped on every new log row.
     */
    private long pending = 0;

    private LogHelper(Context context) {
        this.context = context;
        this.logDbHelper = new LogDbHelper(context);
        try {
            logDbHelper.deleteOld(LOG_KEEP_DAYS);
        } catch (Exception e) {
            Log.e(TAG, "deleteOld: " + e.getMessage());
        }
    }

    /**
     * One instance per application context (there is only one while the process lives).
     */
    public static synchronized LogHelper getInstance(Context context) {
        Context appContext = context.getApplicationContext();
        if (appContext == null) {
            appContext = context;
        }
        if (instance == null || instance.context != appContext) {
            instance = new LogHelper(appContext);
        }
        return instance;
    }

    public void setPending(long pending) {
        this.pending = pending;
    }

    public void logInfo(String tag, String function, String message) {
        Log.i(tag, function + ": " + message);
        store(TYPE_INFO, tag, function, message);
    }

    public void logWarning(String tag, String function, String message) {
        Log.w(tag, function + ": " + message);
        store(TYPE_WARNING, tag, function, message);
    }

    public void logError(String tag, String function, String message) {
        Log.e(tag, function + ": " + message);
        store(TYPE_ERROR, tag, function, message);
    }

    public void logError(String tag, String function, Throwable e) {
        Log.e(tag, function, e);
        store(TYPE_ERROR, tag, function, Log.getStackTraceString(e));
    }

    /**
     * Logs the error and also reports it to the server at once (queued as a log upload).
     */
    public void logError(Context context, SharedPreferences sharedPreferences, String tag, String function, String message) {
        logError(tag, function, message);

        ServerPost.post(context, AppConstantHost.getHost(context, "log/upload-app"), uploadData(sharedPreferences,
                sharedPreferences.getInt("user", 0), formatLine(new Date(), TYPE_ERROR, tag, function, message, pending)));
    }

    /** The params of a log/upload-app post. */
    private static HashMap<String, String> uploadData(SharedPreferences prefs, int userId, String log) {
        HashMap<String, String> postData = new HashMap<>();
        postData.put("user", String.valueOf(userId));
        postData.put("device_id", prefs.getString("device_id", ""));
        postData.put("log", log);
        return postData;
    }

    /**
     * Queues the whole stored log for upload and deletes the rows that went into it.
     */
    public synchronized void sendLog() {
        try {
            List<LogItem> logItems = logDbHelper.getAll();
            if (logItems.isEmpty()) {
                return;
            }
            StringBuilder log = new StringBuilder();
            for (LogItem logItem : logItems) {
                log.append(formatLine(logItem.getDatetime(), logItem.getType(), logItem.getSource(),
                        logItem.getFunction(), logItem.getMessage(), logItem.getPending())).append("\n");
            }

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            ServerPost.post(context, AppConstantHost.getHost(context, "log/upload-app"),
                    uploadData(prefs, prefs.getInt("user", 0), log.toString()));

            // The rows now live in the post queue; rows written meanwhile are kept.
            for (LogItem logItem : logItems) {
                logDbHelper.delete(logItem.getId());
            }
            logDbHelper.deleteOld(LOG_KEEP_DAYS);
        } catch (Exception e) {
            Log.e(TAG, "sendLog", e);
        }
    }

    /**
     * Sends one line as a log of the given user straight to the server (call it off the UI
     * thread). If the server can't be reached the line is queued instead.
     */
    public void sendStringAsLog(int userId, String tag, String function, String message) {
        logError(tag, function, message);

        HashMap<String, String> postData = uploadData(PreferenceManager.getDefaultSharedPreferences(context), userId,
                formatLine(new Date(), TYPE_ERROR, tag, function, message, pending));
        String url = AppConstantHost.getHost(context, "log/upload-app");

        JSONObject json = null;
        try {
            json = ServerDirectPost.performPost(url, postData, context);
        } catch (Exception e) {
            Log.e(TAG, "sendStringAsLog", e);
        }
        if (json == null || !json.optBoolean("success", false)) {
            ServerPost.post(context, url, postData);
        }
    }

    /**
     * Uploads what the app has logged so far, so a reported problem or crash can be looked at on
     * the server. Does nothing before any LogHelper exists.
     */
    public static void logCrash() {
        LogHelper logHelper = instance;
        if (logHelper == null) {
            return;
        }
        logHelper.logInfo(TAG, "logCrash", "Log upload requested");
        logHelper.sendLog();
    }

    private void store(String type, String tag, String function, String message) {
        try {
            LogItem logItem = new LogItem();
            logItem.setDatetime(new Date());
            logItem.setType(type);
            logItem.setSource(tag);
            logItem.setFunction(function);
            logItem.setMessage(message);
            logItem.setPending(pending);
            logDbHelper.addItem(logItem);
        } catch (Exception e) {
            // Logging must never break the caller
            Log.e(TAG, "store: " + e.getMessage());
        }
    }

    private static String formatLine(Date datetime, String type, String tag, String function, String message, long pending) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return (datetime != null ? format.format(datetime) : "") + " " + type + " " + tag + "."
                + function + " [" + pending + "]: " + message;
    }
}
