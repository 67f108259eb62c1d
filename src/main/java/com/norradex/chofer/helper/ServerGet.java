/*
 * Fetches a JSON object with a plain blocking GET, reading the whole body as UTF-8. It returns
 * null for any answer other than 200, any network or timeout error, and any body that is not a
 * JSON object, so callers cannot tell these cases apart.
 */
package com.norradex.chofer.helper;

import android.util.Log;

import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class ServerGet {

    private static final String TAG = "ServerGet";

    /**
     * GETs url (timeoutMs for connecting and for reading) and returns the answer as JSON, or null
     * on any failure.
     */
    public static JSONObject getJSON(String url, int timeoutMs) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestMethod("GET");
            conn.setConnectTimeout(timeoutMs);
            conn.setReadTimeout(timeoutMs);
            // With caches off, each call reaches the server rather than a stored copy.
            conn.setUseCaches(false);

            int responseCode = conn.getResponseCode();
            // Any other code, including other 2xx codes, counts as failure and the body is never
            // read.
            if (responseCode != HttpURLConnection.HTTP_OK) {
                Log.e(TAG, "getJSON " + url + " responseCode " + responseCode);
                return null;
            }
            StringBuilder sb = new StringBuilder();
            BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
            String line;
            while ((line = br.readLine()) != null) {
                // readLine drops the line breaks, which JSON treats as plain whitespace between
                // tokens.
                sb.append(line);
            }
            br.close();
            return new JSONObject(sb.toString());
        } catch (Exception e) {
            Log.e(TAG, "getJSON " + url + ": " + e.getMessage());
            return null;
        } finally {
            // The finally block runs on every path, including the early null return, so the
            // connection is always released.
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
