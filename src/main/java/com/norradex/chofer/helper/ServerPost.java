package com.norradex.chofer.helper;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.norradex.chofer.db.PostDbHelper;
import com.norradex.chofer.db.PostItem;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

/**
 * Posts to the server through the local queue: the post is stored first and ServerPostQueue sends
 * it (in stored order) when the network allows.
 */
public class ServerPost {

    private static final String TAG = "ServerPost";

    /**
     * Stores the post and starts sending the queue in the background. The url is kept as given
     * (it may be a queue marker such as "FinishNewTripActivity"); params may be null.
     */
    public static void post(Context context, String url, HashMap<String, String> params) {
        String dataString = "";
        try {
            dataString = getPostDataString(params);
        } catch (UnsupportedEncodingException e) {
            LogHelper.getInstance(context).logError(TAG, "post", e);
        }

        PostItem postItem = new PostItem();
        postItem.setUrl(url);
        postItem.setDataString(dataString);
        PostDbHelper postDbHelper = new PostDbHelper(context);
        postDbHelper.insert(postItem);

        ServerPostQueue.postAllPending(context);
    }

    /**
     * 1 when a network connection is up, 0 otherwise.
     */
    public static int isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) {
            return 0;
        }
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return (networkInfo != null && networkInfo.isConnected()) ? 1 : 0;
    }

    /**
     * The params as an application/x-www-form-urlencoded body; a null value is sent empty.
     */
    public static String getPostDataString(HashMap<String, String> params) throws UnsupportedEncodingException {
        StringBuilder result = new StringBuilder();
        if (params == null) {
            return "";
        }
        boolean first = true;
        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (first) {
                first = false;
            } else {
                result.append("&");
            }
            String value = entry.getValue();
            result.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
            result.append("=");
            result.append(URLEncoder.encode(value == null ? "" : value, "UTF-8"));
        }
        return result.toString();
    }
}
