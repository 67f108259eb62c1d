/*
 * The flow runs in a fixed order: onCreate resolves the trip, checks the photo limit and the
 * camera permission, then takePhoto builds the file name and launches the camera. onActivityResult
 * checks the returned file, passes it through fitWidth, and then either queues it with sendPhoto
 * or deletes it. mPhotoName is the state shared across these steps, and onSaveInstanceState
 * carries it over if the activity is recreated while the camera app runs. The name must therefore
 * be set before the camera starts, or the result cannot find its file.
 */
package com.norradex.chofer.activity;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.norradex.chofer.R;
import com.norradex.chofer.db.TripItem;
import com.norradex.chofer.db.TripsDbHelper;
import com.norradex.chofer.helper.AppConstantHost;
import com.norradex.chofer.helper.LogHelper;
import com.norradex.chofer.helper.ServerPost;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

/**
 * Takes one photo for a trip with the camera app into the files dir, named for the trip
 * ("photo_<tripId>_<time>.jpg"; a test trip's photos also carry "_test", so TripPhotoFilter(0)
 * finds them), and queues it for location/save-photo with its "name": the queue attaches the
 * image. The trip: the extra trip_id (a closed trip, from the problems menu), else the open trip.
 */
public class CameraActivity extends AppCompatActivity {
    private static final String TAG = "CameraActivity";

    /**
     * The two request codes tell onActivityResult and onRequestPermissionsResult apart from any
     * other results this activity receives.
     */
    private static final int REQUEST_IMAGE_CAPTURE = 1;
    private static final int REQUEST_CAMERA_PERMISSION = 2;
    private static final String STATE_PHOTO_NAME = "photo_name";

    private static final String PHOTO_PREFIX = "photo_";
    private static final String TEST_MARK = "_test";

    /**
     * Stays 0 when there is neither a trip_id extra nor an open trip; mIsTest is only ever set
     * from the open trip.
     */
    private long mTripId;
    private boolean mIsTest;
    /**
     * Null until takePhoto runs; onActivityResult ignores any result while it is still null.
     */
    private String mPhotoName;

    /**
     * Accepts the photos of one trip; 0 accepts the test trip's photos.
     */
    public static class TripPhotoFilter implements FilenameFilter {
        private final long tripId;

        public TripPhotoFilter(long tripId) {
            this.tripId = tripId;
        }

        @Override
        public boolean accept(File dir, String name) {
            // Any file in the files dir that is not one of these photos is rejected first.
            if (!name.startsWith(PHOTO_PREFIX) || !name.endsWith(".jpg")) {
                return false;
            }
            if (tripId == 0) {
                // A test photo carries "_test_" after its trip id, so this matches every test
                // photo regardless of id.
                return name.contains(TEST_MARK + "_");
            }
            // The trailing "_" keeps trip 5 from accepting trip 57's photos: "photo_57_…" does not
            // start with "photo_5_".
            return name.startsWith(PHOTO_PREFIX + tripId + "_");
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        // A missing extra reads as 0, which sends the lookup on to the open trip below.
        mTripId = intent.getLongExtra("trip_id", 0);
        if (mTripId == 0) {
            TripItem tripItem = new TripsDbHelper(this).getOpen();
            if (tripItem != null) {
                mTripId = tripItem.getTripId();
                mIsTest = tripItem.isTest();
            }
        }
        LogHelper.getInstance(this).logInfo(TAG, "onCreate", "tripId: " + mTripId + ", test: " + mIsTest
                + ", photo_send_immediate: " + intent.getBooleanExtra("photo_send_immediate", false));

        // After recreation, the limit and permission checks are not repeated; the pending camera
        // result reaches onActivityResult with the restored name.
        if (savedInstanceState != null) {
            // Back from the camera after this activity was recreated.
            mPhotoName = savedInstanceState.getString(STATE_PHOTO_NAME);
            return;
        }

        // A test trip passes this check even with id 0; a real trip needs a non-zero id.
        if (mTripId == 0 && !mIsTest) {
            Toast.makeText(this, R.string.camera_no_trip, Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        // The trip's photo_max_qtty (TripHelper keeps it in prefs); 0 = no limit.
        int maxQtty = PreferenceManager.getDefaultSharedPreferences(this).getInt("photo_max_qtty", 0);
        // Test photos are counted across all test trips, real ones per trip id. If listFiles
        // returns null, no limit is applied.
        File[] photos = getFilesDir().listFiles(new TripPhotoFilter(mIsTest ? 0 : mTripId));
        // Worked example: with photo_max_qtty 3 and three stored photos, 3 >= 3, so the screen
        // closes without opening the camera.
        if (maxQtty > 0 && photos != null && photos.length >= maxQtty) {
            Toast.makeText(this, getString(R.string.camera_max_photos, maxQtty), Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        // When the permission is missing, takePhoto runs later from onRequestPermissionsResult,
        // and only if the permission is granted there.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            takePhoto();
        } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA_PERMISSION);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(STATE_PHOTO_NAME, mPhotoName);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_CAMERA_PERMISSION) {
            // An empty grantResults array, as when the request is cancelled, is treated the same
            // as a denial.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                takePhoto();
            } else {
                LogHelper.getInstance(this).logInfo(TAG, "onRequestPermissionsResult", "camera denied");
                Toast.makeText(this, R.string.camera_permission_denied, Toast.LENGTH_LONG).show();
                finish();
            }
        }
    }

    private void takePhoto() {
        String time = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
        // Worked example: test trip 57 gives "photo_57_test_<14-digit time>.jpg", and real trip 57
        // gives "photo_57_<14-digit time>.jpg".
        mPhotoName = PHOTO_PREFIX + mTripId + (mIsTest ? TEST_MARK : "") + "_" + time + ".jpg";
        File file = new File(getFilesDir(), mPhotoName);
        // The camera app writes into the file through this app's FileProvider (res/xml/file_paths).
        Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", file);

        Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        // Grants the camera app access to the content URI for writing the image.
        captureIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        LogHelper.getInstance(this).logInfo(TAG, "takePhoto", mPhotoName);
        try {
            startActivityForResult(captureIntent, REQUEST_IMAGE_CAPTURE);
        } catch (ActivityNotFoundException e) {
            LogHelper.getInstance(this).logError(TAG, "takePhoto", e);
            Toast.makeText(this, R.string.camera_not_available, Toast.LENGTH_LONG).show();
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_IMAGE_CAPTURE || mPhotoName == null) {
            return;
        }
        File file = new File(getFilesDir(), mPhotoName);
        // A result of OK with an empty file means nothing was written. Because && short-circuits,
        // fitWidth only runs on a non-empty file.
        if (resultCode == RESULT_OK && file.length() > 0 && fitWidth(file)) {
            sendPhoto();
            Toast.makeText(this, R.string.camera_photo_sent, Toast.LENGTH_SHORT).show();
        } else {
            LogHelper.getInstance(this).logInfo(TAG, "onActivityResult", "no photo, resultCode: " + resultCode);
            // Discarded files are deleted so they do not count toward photo_max_qtty on the next
            // try.
            file.delete();
        }
        finish();
    }

    /**
     * Applies the trip's photo_min_width / photo_max_width (prefs, 0 = none): a narrower photo is
     * refused, a wider one is scaled down to the maximum width.
     */
    private boolean fitWidth(File file) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        int minWidth = sharedPreferences.getInt("photo_min_width", 0);
        int maxWidth = sharedPreferences.getInt("photo_max_width", 0);

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // Decodes the bounds only, so no pixels are loaded. If the file cannot be decoded,
        // outWidth is not positive, and the minimum-width check below lets the photo through.
        BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        int width = options.outWidth;

        if (minWidth > 0 && width > 0 && width < minWidth) {
            LogHelper.getInstance(this).logInfo(TAG, "fitWidth", "too small: " + width);
            Toast.makeText(this, getString(R.string.camera_photo_too_small, minWidth), Toast.LENGTH_LONG).show();
            return false;
        }
        if (maxWidth > 0 && width > maxWidth) {
            Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
            if (bitmap != null) {
                // The height is scaled to keep the aspect ratio: 4000×3000 with a maximum width of
                // 1600 gives 3000 × 1600 / 4000 = 1200.
                int height = Math.round((float) bitmap.getHeight() * maxWidth / bitmap.getWidth());
                Bitmap scaled = Bitmap.createScaledBitmap(bitmap, maxWidth, height, true);
                // The scaled image overwrites the same file as a JPEG at quality 80. On an
                // IOException the error is only logged, and the method still returns true.
                try (FileOutputStream out = new FileOutputStream(file)) {
                    scaled.compress(Bitmap.CompressFormat.JPEG, 80, out);
                } catch (IOException e) {
                    LogHelper.getInstance(this).logError(TAG, "fitWidth", e);
                }
            }
        }
        return true;
    }

    private void sendPhoto() {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        HashMap<String, String> postData = new HashMap<>();
        // The user id is stored as an int pref and sent as text.
        postData.put("user", String.valueOf(sharedPreferences.getInt("user", 0)));
        postData.put("device_id", sharedPreferences.getString("device_id", ""));
        postData.put("trip", String.valueOf(mTripId));
        postData.put("name", mPhotoName);
        // The queue reads the file by this name and attaches it (ServerPostQueue.addPhotoToDataString).
        ServerPost.post(this, AppConstantHost.getHost(this, "location/save-photo"), postData);
    }
}
