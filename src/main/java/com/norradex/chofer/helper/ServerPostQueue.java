/*
 * Sends queued form posts stored in the local post table to the server one at a time, and sends
 * failures that keep happening to a separate exception table and endpoint. A call to
 * postAllPending starts a worker thread that takes the single posting lock and runs passes until
 * the queue is empty or a send fails. Each pass deletes every entry it sends, adds photo or audio
 * file contents to matching posts, then tries the stored exception reports. After posting, the
 * pending count goes to the log helper and to the sync status, which publishes EventBus events.
 * The start and end times of the last request let isPostDelayed spot a request that seems stuck.
 */
package com.norradex.chofer.helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.util.Log;

import com.norradex.chofer.activity.NewTripActivity;
import com.norradex.chofer.db.ExceptionDbHelper;
import com.norradex.chofer.db.ExceptionItem;
import com.norradex.chofer.db.PostDbHelper;
import com.norradex.chofer.db.PostItem;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

public class ServerPostQueue {

    private static final String TAG = "ServerPostQueue";
    /**
     * Created lazily by getInstance, so every thread shares the same lock, retry flag and timing
     * fields.
     */
    private static ServerPostQueue instance;

    private static final int RETRY_MAX = 3; // Max retries per post

    private static final long MIN_PENDING_IS_ERROR = 3; // Minimum ammount of pendings to flag sync as error

    /**
     * In milliseconds: 300000 ms is five minutes.
     */
    private static final long RUNNING_POST_HIGHLY_DELAYED = 300000;

    private static final int PARAMS_LEN_TO_LOG = 100;


    /**
     * Held for a whole run of passes; tryLock means a second caller never waits for it, it only
     * asks for another pass.
     */
    private final Lock postingLock = new ReentrantLock();
    /**
     * Set by each caller before it tries the lock, so a run that is ending sees it and loops once
     * more.
     */
    private volatile boolean rerunRequested = false;
    /**
     * Null until the first run, then read once from the "log_detail_post" preference (default
     * true) and kept for the life of the instance.
     */
    private Boolean detailedLog = null;
    /**
     * Both stamps are set by performPostCall and by sendException, so they track whichever request
     * ran last.
     */
    private long postStartMs = 0;
    private long postEndMs = 0;

    /**
     * Synchronized so that two threads asking at the same time can't create two instances.
     */
    public static synchronized ServerPostQueue getInstance() {
        if (instance == null) {
            instance = new ServerPostQueue();
        }
        return instance;
    }

    public static void postAllPending(final Context context) {
        // Start another thread so we dont hang up the caller
        new Thread(() -> ServerPostQueue.getInstance().postAllPendingRun(context, ServerPost.isNetworkAvailable(context))).start();
    }

    /**
     * A networkAvailable of 1 is the only value that lets the run post; any other value just
     * recounts pending posts and updates the status.
     */
    public static void postAllPending(final Context context, int networkAvailable) {
        // Start another thread so we dont hang up the caller
        new Thread(() -> ServerPostQueue.getInstance().postAllPendingRun(context, networkAvailable)).start();
    }

    public void postAllPendingRun(final Context context, int networkAvailable) {

        if (detailedLog == null) {
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
            detailedLog = settings.getBoolean("log_detail_post", true);
        }

        // Do posting only if connected to network and not posting already; a post queued while
        // another run is ending asks that run for one more pass
        rerunRequested = true;
        // Checking rerunRequested before tryLock means the lock is only tried while a pass is
        // still requested. Example: thread A holds the lock and thread B sets the flag and fails
        // tryLock; when A unlocks it sees the flag, takes the lock again and runs one more pass
        // for B.
        while (networkAvailable == 1 && rerunRequested && this.postingLock.tryLock()) {
            rerunRequested = false;
            try {
                while (postAll(context));
            } finally {
                // Released even when postAll throws, so later runs can take the lock.
                this.postingLock.unlock();
            }
        }

        // Calculate pending posts and notify
        PostDbHelper postDbHelper = new PostDbHelper(context);
        // Recounted after the lock is released, even when there was no network, so the status
        // always matches what is left in the table.
        long pending = postDbHelper.count(context);
        LogHelper.getInstance(context).setPending(pending);
        updateSyncStatus(pending, context);
    }

    /**
     * Returns whether the last entry handled was sent. An empty table gives false, which ends the
     * caller's loop. A fully sent table gives true, so the caller reloads it and picks up posts
     * added meanwhile.
     */
    private boolean postAll(final Context context) {
        PostDbHelper postDbHelper = new PostDbHelper(context);
        List<PostItem> posts = postDbHelper.getAll();
        String url, dataString;
        // Used only for logging: it starts at the table count and drops by one for each entry sent
        // in this pass.
        long pending = postDbHelper.count(context);
        boolean added = false; // The last handled post was sent successfully

        // Do posts one by one until all are posted or error connecting
        for (PostItem postItem : posts) {

            url = postItem.getUrl();

            // A marker entry, not a URL: since the loop stops at the first failure, it is only
            // reached after every entry ahead of it in the list has been sent.
            if (url.equals("FinishNewTripActivity")) {
                // Quit New Trip Activity when the summary has been sent
                NewTripActivity.finishIfRunning();
                added = true;

            } else if (AppConstantHost.pathEquals(context, "location/save-photo", url)) {

                dataString = addPhotoToDataString(context, postItem.getDataString());
                added = performPostCall(context, url, dataString, detailedLog);

            } else if (AppConstantHost.pathEquals(context, "messages/send-audio-app", url)) {
                dataString = addAudioToDataString(context, postItem.getDataString());
                added = performPostCall(context, url, dataString, detailedLog);

            } else {

                added = performPostCall(context, url, postItem.getDataString(),
                        detailedLog);
            }

            // Stopping here keeps the failed entry and every later one in the table for the next
            // run.
            if (!added)
                break; // The post can't be sent, no need to continue

            pending--;

            // Remove post from persistance
            postDbHelper.delete(context, postItem.getId());
        }
        Log.d(TAG, "postAllPending returns: " + pending);

        // Do all delayed exception posts
        postAllExceptionPendings(context);

        if (detailedLog)
            LogHelper.getInstance(context).logInfo(TAG, "postAllPendingRun", "Pending: " + pending);

        return added;
    }


    /**
     * Returns the original data string, with "image" appended only when the file opens and decodes
     * as a bitmap.
     */
    private String addPhotoToDataString(final Context context, final String dataString) {
        Map<String, String> postParams =  getParamsFromString(dataString);
        StringBuffer params = new StringBuffer(dataString);
        InputStream fis;
        Bitmap bi;
        try {
            // The photo post carries the stored file name in its "name" param, and the JPEG is
            // appended as a Base64, URL-encoded "image" param. If the file is missing or does not
            // decode, the post is sent without an image.
            fis = context.openFileInput(postParams.get("name"));
            bi = BitmapFactory.decodeStream(fis);
            fis.close();
            // A file that exists but does not decode gives a null bitmap, not an exception, so it
            // is checked here.
            if (bi == null) return params.toString();
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // The bitmap is re-encoded as JPEG at quality 80, so the bytes sent are not the stored
            // file's bytes.
            bi.compress(Bitmap.CompressFormat.JPEG, 80, baos);
            byte[] data = baos.toByteArray();

            params.append("&");
            params.append("image").append("=")
                    .append(URLEncoder.encode(Base64.encodeToString(data, Base64.DEFAULT), "UTF-8"));

        } catch (IOException e) {
            // Ignore the photo if not sent
        }
        return params.toString();
    }

    private String addAudioToDataString(final Context context, final String dataString) {
        Map<String, String> postParams =  getParamsFromString(dataString);
        StringBuffer params = new StringBuffer(dataString);
        byte[] audio;

        // The audio file name is "msg" followed by the "name" param; for name "42" the path is the
        // app files dir plus "/msg42".
        String path = context.getFilesDir().getAbsolutePath() + "/msg" + postParams.get("name");
        try {
            File file = new File(path);
            audio = new byte[(int)file.length()];
            // A missing file throws FileNotFoundException, an IOException, so the post is sent
            // without the "audio" param.
            BufferedInputStream buf = new BufferedInputStream(new FileInputStream(file));
            buf.read(audio, 0, audio.length);
            buf.close();

            params.append("&");
            params.append("audio").append("=")
                    .append(URLEncoder.encode(Base64.encodeToString(audio, Base64.DEFAULT), "UTF-8"));

        } catch (IOException e) {
            // Ignore the audio if not sent
        }
        return params.toString();
    }


    /**
     * Returns true when the server answers 200 with JSON whose "success" is true, or when the post
     * has failed enough times to be moved to the exception table. On any other result, response
     * holds the body, "responseCode = N" or the exception message, which decides below whether the
     * failure counts toward retries.
     */
    private boolean performPostCall (final Context context, String url, String params, boolean logDetails) {
        String response = "";
        Log.d(TAG, "Perform Post: " + url);
        Log.d(TAG, "Call with params: " + params);
        postStartMs = new Date().getTime();
        boolean added = false;

        try {
            URL u = new URL (url);
            HttpURLConnection conn = (HttpURLConnection) u.openConnection();
            conn.setDoOutput(true);
            // The fixed length and the written bytes both come from params.getBytes(), so the
            // declared and actual sizes match.
            conn.setFixedLengthStreamingMode(params.getBytes().length);
            //make some HTTP header nicety
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            // Timeouts are 10 s to connect and 30 s per read; a timeout surfaces as an exception
            // and its message.
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(30000);
            //open
            OutputStream os = new BufferedOutputStream(conn.getOutputStream());

            os.write(params.getBytes());
            //clean up
            os.flush();
            os.close();

            int responseCode=conn.getResponseCode();
            Log.d(TAG, "responseCode: " + responseCode);

            if (responseCode == HttpURLConnection.HTTP_OK) {
                String line;
                BufferedReader br=new BufferedReader(new InputStreamReader(conn.getInputStream()));

                while ((line=br.readLine()) != null) {
                    response+=line;
                }
                Log.d(TAG, "response: " + response);

                // A body that is not JSON throws JSONException, caught below; its message is not
                // in the connection error list, so it counts as a failed attempt.
                JSONObject jObj = new JSONObject(response);

                if (jObj.has("success") && jObj.getBoolean("success")) {
                    added = true;
                }

                if (logDetails) {
                    LogHelper.getInstance(context).logInfo(TAG, "performPostCall",
                            "response " + response
                                    + " calling "  + url
                                    + " with params " + leftPart(params, PARAMS_LEN_TO_LOG)
                    );
                }

            } else {
                response = "responseCode = " + responseCode;
                if (logDetails) {
                    LogHelper.getInstance(context).logError(TAG, "performPostCall",
                            "responseCode " + responseCode
                                    + " calling "  + url
                                    + " with params " + leftPart(params, PARAMS_LEN_TO_LOG)
                    );
                }
            }

        } catch (Exception e) {
            response = e.getMessage();
            if (logDetails) {
                LogHelper.getInstance(context).logError(TAG, "performPostCall",
                    "exception calling "  + url
                            + " with params " + leftPart(params, PARAMS_LEN_TO_LOG)
                            + ": " + e.getMessage());
            }
            Log.e(TAG, "performPostCall: " + e.getMessage());
        }

        postEndMs = new Date().getTime();

        // Connection errors are never counted, so a post that only meets those stays queued for
        // any number of runs.
        if (!added && !isConnectionError(response)) {

            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);

            // Only one failing post is tracked, by the hash of its url plus params. Worked case:
            // failure 1 stores the hash with count 0, failures 2 to 4 raise the count to 3, and
            // failure 5 moves the post to the exception table and clears both values.
            int hashFromUrlAndParams = (url + params).hashCode();
            int prevHashFromUrlAndParams = settings.getInt("post_retry_last_hash", 0);
            int postRetriedTimes = settings.getInt("post_retried_times", 0);

            if (prevHashFromUrlAndParams == hashFromUrlAndParams) {
                // Current url/params failed before previously

                if (postRetriedTimes >= RETRY_MAX) {
                    // Fail all max retries times, send to exception

                    added = storeExceptionAndPost(
                            context,
                            url,
                            response,
                            params,
                            ServerPost.isNetworkAvailable(context)
                    );

                    // Reset hash and retried post count
                    settings.edit().putInt("post_retry_last_hash", 0).apply();
                    // Both keys go back to 0 so the next failing post starts a fresh count.
                    settings.edit().putInt("post_retried_times", 0).apply();

                } else {
                    // Increment retried times
                    settings.edit().putInt("post_retried_times", postRetriedTimes + 1).apply();
                }
            } else {
                // Set new hash and initialize retried post count
                settings.edit().putInt("post_retry_last_hash", hashFromUrlAndParams).apply();
                // A different post failing replaces the tracked one, so failures of two posts
                // taking turns each restart the count.
                settings.edit().putInt("post_retried_times", 0).apply();
            }
        }

        return added;
    }

    /**
     * Matches the exception message from the connection attempt, exactly or by prefix; a null
     * message is treated as a server-side failure, not a connection error.
     */
    public boolean isConnectionError(String str) {
        if (str == null) return false;

        if (str.equals("connect timed out")) return true;
        if (str.equals("Connection refused")) return true;
        if (str.equals("Network is unreachable")) return true;
        if (str.equals("No route to host")) return true;
        if (str.startsWith("failed to connect to")) return true;
        if (str.startsWith("Failed to connect to")) return true;
        if (str.startsWith("Hostname rides.example")) return true;
        if (str.startsWith("Read error: ssl")) return true;
        if (str.startsWith("SSL handshake aborted")) return true;
        if (str.startsWith("Unable to resolve host")) return true;
        if (str.startsWith("unexpected end of stream")) return true;
        return false;
    }

    /**
     * Keeps log lines short: a 250-character params string is cut to its first 100 characters;
     * null gives "".
     */
    private String leftPart(String str, int len) {
        if (str == null) {
            return "";
        }
        return (str.length() <= len) ? str : str.substring(0, len);
    }


    // Will store the url and params when an exception happens posting at server.
    synchronized public boolean storeExceptionAndPost(final Context context, String url, String error, String params, int networkAvailable) {
        LogHelper.getInstance(context).logError(TAG, "storeExceptionAndPost", "exception <" + error
                + "> calling "  + url + " with params " + leftPart(params, PARAMS_LEN_TO_LOG));
        // Normalized after logging, so the log line may show "null" while the stored error is "".
        if (error == null) error = "";

        ExceptionDbHelper dbHelper = new ExceptionDbHelper(context);
        ExceptionItem exception = new ExceptionItem();

        exception.setUrl(url);
        exception.setError(error);
        exception.setDataString(params);

        dbHelper.addItem(exception);



        // Post exception
        if (networkAvailable == 1) {
            // The lock is reentrant, so the nested synchronized call from this synchronized method
            // on the same instance does not block.
            postAllExceptionPendings(context);
        }
        return true;
    }

    // Post all pending exception reports to the server
    synchronized public void postAllExceptionPendings(Context context) {

        // Load all previosly not posted exceptions
        ExceptionDbHelper dbHelper = new ExceptionDbHelper(context);
        List<ExceptionItem> exceptions  = dbHelper.getAll();

        String url, error;


        // Do one by one until all are posted or exception sending can't be done due to no network
        for (ExceptionItem exceptionItem: exceptions) {

            url = exceptionItem.getUrl();
            error = exceptionItem.getError();

            // Send the exception report
            boolean added = sendException(context, url, exceptionItem.getDataString(), error);

            // The first failed send stops the loop, leaving that report and the rest for the next
            // call.
            if (!added)
                break; // The post can't be sent, no need to continue

            // Remove post from persistance
            dbHelper.delete(exceptionItem.getId());
        }
    }

    // Perform the actual exception sending to the server
    private boolean sendException(final Context context, String url, String params, String error) {
        String postData;
        try {
            HashMap<String,String> p = new HashMap<String,String>();
            p.put("url", url);
            p.put("error", error);

            // The stored params are merged after "url" and "error", so a param with either name
            // replaces those values.
            p = addParamsFromString(p, params);

            postData = ServerPost.getPostDataString(p);
        } catch (UnsupportedEncodingException ex) {
            LogHelper.getInstance(context).logError("ServerPostQueue", "performPostCall", ex);
            // If encoding fails, the original params string is sent as it is, without the url and
            // error fields.
            postData = params;
        }

        String response = "";
        postStartMs = new Date().getTime();
        boolean added = false;

        try {
            // Always sent to the "app-exception/register" endpoint, whatever URL the failed post
            // had.
            URL u = new URL (AppConstantHost.getHost(context, "app-exception/register") );
            HttpURLConnection conn = (HttpURLConnection) u.openConnection();
            conn.setDoOutput(true);
            conn.setFixedLengthStreamingMode(postData.getBytes().length);
            //make some HTTP header nicety
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(30000);
            //open
            OutputStream os = new BufferedOutputStream(conn.getOutputStream());

            os.write(postData.getBytes());
            //clean up
            os.flush();
            os.close();

            int responseCode=conn.getResponseCode();
            Log.d(TAG, "Exception send responseCode: " + responseCode);

            if (responseCode == HttpURLConnection.HTTP_OK) {
                String line;
                BufferedReader br=new BufferedReader(new InputStreamReader(conn.getInputStream()));

                while ((line=br.readLine()) != null) {
                    response+=line;
                }
                Log.d(TAG, "Exception send response: " + response);

                JSONObject jObj = new JSONObject(response);

                if (jObj.has("success")) {
                    added = true;
                }
            }

        } catch (Exception e) {
            response = e.getMessage();
            Log.e(TAG, "Exception send performPostCall: " + e.getMessage());
        }

        postEndMs = new Date().getTime();
        // Logged as an error every time, even when the report was sent, with the full params, not
        // the trimmed form.
        LogHelper.getInstance(context).logError("ServerPostQueue", "sendException",
                "response " + response
                        + " url "  + url
                        + " error "  + error
                        + " with params " + params
        );
        return added;
    }



    /**
     * Parts with no "=" are skipped and keys and values are URL-decoded; "name=a%20b&x" gives
     * {name="a b"}. A repeated key keeps its first position with the last value.
     */
    private Map<String, String> getParamsFromString(String postData) {
        Map<String, String> p = new LinkedHashMap<String, String>();

        for (String part : postData.split("&")) {
            try {
                int eqPos = part.indexOf("=");
                if (eqPos >= 0) {
                    String key = URLDecoder.decode(part.substring(0, eqPos), "UTF-8");
                    String value = URLDecoder.decode(part.substring(eqPos + 1), "UTF-8");
                    p.put(key, value);
                }
            } catch (UnsupportedEncodingException ignore) {
                // Never happens!
            }
        }
        return p;
    }

    /**
     * Adds into the given map and returns that same map, so existing keys are replaced by values
     * from postData.
     */
    private HashMap<String, String> addParamsFromString(HashMap<String, String> p, String postData) {

        for (String part : postData.split("&")) {
            try {
                int eqPos = part.indexOf("=");
                if (eqPos >= 0) {
                    String key = URLDecoder.decode(part.substring(0, eqPos), "UTF-8");
                    String value = URLDecoder.decode(part.substring(eqPos + 1), "UTF-8");
                    p.put(key, value);
                }
            } catch (UnsupportedEncodingException ignore) {
                // Never happens!
            }
        }
        return p;
    }


    public void updateSyncStatus(long pending, final Context context) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);

        boolean prevError = settings.getBoolean("sync_error", false);
        // More than three pending counts as an error, so 3 pending is fine and 4 is not.
        boolean error = pending > MIN_PENDING_IS_ERROR;

        // The status-changed event fires only when the stored flag flips; the finished event below
        // fires on every call.
        if (prevError != error) {
            settings.edit().putBoolean("sync_error", error).apply();
            EventBus.getDefault().post(new EventSyncStatusChanged());
        }

        EventBus.getDefault().post(new EventSyncFinished(!error));
    }

    /**
     * True only when the last request started more than five minutes ago and has not yet set its
     * end time.
     */
    public boolean isPostDelayed() {
        long now = new Date().getTime();
        if (postStartMs == 0) {
            return false; // No post has ever started
        }
        // The end time is set after every request, so start later than end means one is still
        // running.
        if (postEndMs >= postStartMs) {
            return false; // Last post completed
        }
        if (now - postStartMs > RUNNING_POST_HIGHLY_DELAYED) {
            return true;
        }
        return false;
    }
}
