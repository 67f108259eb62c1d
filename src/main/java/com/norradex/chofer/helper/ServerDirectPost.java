package com.norradex.chofer.helper;

import android.content.Context;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

/**
 * Posts straight to the server and waits for the answer; never call it on the UI thread.
 */
public class ServerDirectPost {

    private static final String TAG = "ServerDirectPost";

    private static final int CONNECT_TIMEOUT = 10000;
    private static final int READ_TIMEOUT = 20000;

    /**
     * Form-encoded POST of params to url. Returns the answer as JSON, or null when the answer is
     * not JSON or the server could not be reached (the failure is logged), so callers only have
     * to check for null.
     */
    @SuppressWarnings("unchecked")
    public static JSONObject performPost(String url, HashMap params, Context context) throws IOException {
        String response = "";
        try {
            byte[] postData = ServerPost.getPostDataString(params).getBytes("UTF-8");

            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setDoOutput(true);
            conn.setFixedLengthStreamingMode(postData.length);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            conn.setConnectTimeout(CONNECT_TIMEOUT);
            conn.setReadTimeout(READ_TIMEOUT);

            OutputStream os = new BufferedOutputStream(conn.getOutputStream());
            os.write(postData);
            os.flush();
            os.close();

            int responseCode = conn.getResponseCode();
            InputStream is = responseCode < HttpURLConnection.HTTP_BAD_REQUEST ? conn.getInputStream() : conn.getErrorStream();
            if (is != null) {
                StringBuilder sb = new StringBuilder();
                BufferedReader br = new BufferedReader(new InputStreamReader(is, "UTF-8"));
                String line;
                while ((line = br.readLine()) != null) {
                    sb.append(line);
                }
                br.close();
                response = sb.toString();
            }
            conn.disconnect();
            Log.d(TAG, "performPost " + url + " responseCode " + responseCode + " response " + response);

            return new JSONObject(response);

        } catch (JSONException e) {
            LogHelper.getInstance(context).logError(TAG, "performPost", "not JSON calling " + url + ": " + response);
        } catch (IOException e) {
            LogHelper.getInstance(context).logError(TAG, "performPost", "exception calling " + url + ": " + e.getMessage());
        }
        return null;
    }
}
