/*
 * Turns a stored signature image into a queued server post for its trip. The trip id comes from
 * the last digits in the file name, the image is read whole and Base64-encoded, and the signer's
 * details come from the trip's ClientOk row when one exists. The post goes through ServerPost, so
 * it is stored first and sent by the queue later.
 */
package com.norradex.chofer.helper;

import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Base64;

import com.norradex.chofer.db.ClientOkDbHelper;
import com.norradex.chofer.db.ClientOkItem;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SignatureHelper {

    private static final String TAG = "SignatureHelper";

    /**
     * Matches the last run of digits in the name, because the lookahead forbids any later digit:
     * "trip2_sign_45.png" gives 45, not 2.
     */
    private static final Pattern TRIP_ID_PATTERN = Pattern.compile("(\\d+)(?!.*\\d)");

    /**
     * Queues a stored signature (fileName in the app's files dir, named after the trip, e.g.
     * "sign_123.png") to location/save-signature with the same params as the close screen,
     * taken from the trip's ClientOk row, and the image as Base64 in "image". Blocking: reads the
     * file and the database.
     */
    public static void sendSignature(ContextWrapper contextWrapper, String fileName) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(contextWrapper);
        File file = new File(contextWrapper.getFilesDir(), fileName);

        Matcher matcher = TRIP_ID_PATTERN.matcher(fileName);
        if (!matcher.find()) {
            LogHelper.getInstance(contextWrapper).logError(TAG, "sendSignature", "No trip id in " + fileName);
            return;
        }
        // A digit run too long for a long makes parseLong throw here.
        long tripId = Long.parseLong(matcher.group(1));

        // The buffer is sized from the file length. A missing file gives length 0, and opening it
        // then throws FileNotFoundException, which the catch below handles.
        byte[] image = new byte[(int) file.length()];
        try (FileInputStream fis = new FileInputStream(file)) {
            int read = 0;
            // A single read may return fewer bytes than asked, hence the loop. At end of stream it
            // stops early and leaves the rest of the buffer as zeros.
            while (read < image.length) {
                int n = fis.read(image, read, image.length - read);
                if (n < 0) break;
                read += n;
            }
        } catch (IOException e) {
            LogHelper.getInstance(contextWrapper).logError(TAG, "sendSignature", e);
            return;
        }

        ClientOkItem clientOkItem = new ClientOkDbHelper(contextWrapper).getForTrip(tripId);
        // Without a ClientOk row, the file's last-modified time is used as the signing time.
        Date signDate = clientOkItem != null ? clientOkItem.getDatetime() : new Date(file.lastModified());
        String dateDb = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(signDate);

        HashMap<String, String> data = new HashMap<>();
        data.put("user", String.valueOf(sharedPreferences.getInt("user", 0)));
        data.put("device_id", sharedPreferences.getString("device_id", ""));
        data.put("trip_id", String.valueOf(tripId));
        // With no ClientOk row the signature is reported as accepted.
        data.put("accepted", String.valueOf(clientOkItem == null || clientOkItem.isAccepted()));
        data.put("sign_name", clientOkItem != null ? orEmpty(clientOkItem.getSignName()) : "");
        // In "yyyy-MM-dd HH:mm:ss", characters 0 to 9 are the date, 10 is the space and 11 onward
        // are the time.
        data.put("sign_date", dateDb.substring(0, 10));
        data.put("sign_time", dateDb.substring(11));
        data.put("signed", String.valueOf(true));
        data.put("comments", clientOkItem != null ? orEmpty(clientOkItem.getComments()) : "");
        data.put("accepted_data", clientOkItem != null ? orEmpty(clientOkItem.getAcceptedData()) : "");
        // Base64.DEFAULT inserts line breaks into the text. The form encoding in ServerPost
        // escapes them along with the other characters.
        data.put("image", Base64.encodeToString(image, Base64.DEFAULT));

        LogHelper.getInstance(contextWrapper).logInfo(TAG, "sendSignature", "tripId: " + tripId + ", file: " + fileName);
        ServerPost.post(contextWrapper, AppConstantHost.getHost(contextWrapper, "location/save-signature"), data);
    }

    private static String orEmpty(String value) {
        return value == null ? "" : value;
    }
}
