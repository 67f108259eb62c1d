/*
 * Drives the closing screen through whole closes against the server's trips: the rows shown, the
 * rounded kilometres and waiting time, the driver's and client's amounts from two price lists, and
 * what the close posts. Other cases cover a close with no open trip, a missing start time, an
 * unsigned trip whose reason is asked for, tolls that need a camera photo uploaded before closing,
 * another trip started while the screen is open, and disposition trips priced by hours.
 */
package com.norradex.chofer.close;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.norradex.chofer.R;
import com.norradex.chofer.activity.CameraActivity;
import com.norradex.chofer.activity.CloseEnterActivity;
import com.norradex.chofer.activity.RateTripActivityKt;
import com.norradex.chofer.helper.StatusHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Map;

public class CloseTripTest extends CloseTestBase {

    /** 5001: list 1 (UP, 150/km, 40/min) for the client, list 2 (COMMON, 120/km, 30/min, 0.5 free min/km) for the driver. */
    private ActivityController<CloseEnterActivity> signedTripEnded() {
        startTrip(5001);
        // The signed push marks 5001 as signed, so closing goes straight to its confirmation
        // instead of asking for a signature as the unsigned test does.
        deliver(server.tripPush("signed", 5001));
        // trip_distance is in metres and wait_time in seconds: 12600 m and 720 s show as 13 km and
        // 10 min below.
        prefs.edit().putFloat("trip_distance", 12600).putInt("wait_time", 12 * 60).commit();
        busyThenFree();
        // The screen is built last, after every pref it reads is in place.
        return closeScreen();
    }

    @Test
    public void closePostsTheAmountsOfBothPriceListsAndOpensTheRating() {
        CloseEnterActivity close = signedTripEnded().get();
        // All nine rows of a kilometre trip are shown, while the invoice and disposition rows stay
        // hidden for it.
        for (int row : new int[]{R.id.kms_row, R.id.kms_value_row, R.id.wait_time_row, R.id.wait_cost_row,
                R.id.tolls_row, R.id.parking_row, R.id.total_row, R.id.comments_row, R.id.voucher_row}) {
            assertEquals(View.VISIBLE, close.findViewById(row).getVisibility());
        }
        assertEquals(View.GONE, close.findViewById(R.id.invoice_row).getVisibility());
        assertEquals(View.GONE, close.findViewById(R.id.disposition_row).getVisibility());
        // 12.6 km rounded up as list 1 says; 12 min waited: 5 ignored, to 5 min steps -> 10
        assertEquals("13", text(close, R.id.kms));
        assertEquals("10", text(close, R.id.wait_time));
        assertEquals(1560.0, num(close, R.id.kms_value), 0.001);     // 13 x 120
        assertEquals(105.0, num(close, R.id.wait_cost), 0.001);      // (10 - 13 x 0.5) x 30
        // The driver's total: 1560 for kilometres plus 105 for waiting.
        assertEquals(1665.0, num(close, R.id.total), 0.001);
        // With one price the field stays editable, as the disposition test shows.
        assertFalse(close.findViewById(R.id.kms_value).isEnabled()); // two prices

        type(close, R.id.kms, "12.4");                               // COMMON 12 for the driver, UP 13 for the client
        // The shown value follows the driver's list, 12 x 120; fewer kilometres also free fewer
        // minutes, so the wait cost rises.
        assertEquals(1440.0, num(close, R.id.kms_value), 0.001);
        assertEquals(120.0, num(close, R.id.wait_cost), 0.001);      // (10 - 12 x 0.5) x 30
        assertEquals(1560.0, num(close, R.id.total), 0.001);

        // The value pairs a trip id with a text; it names 4999, not 5001, so the posted comments
        // stay empty, as checked below.
        prefs.edit().putString("driver_additional_comment", "4999|Salió antes").commit();   // left by another trip
        shadowOf(close).clickMenuItem(R.id.action_done);
        // Accepting the confirmation sends the close from another thread, hence the await.
        press(dialog(R.string.close_confirm), DialogInterface.BUTTON_POSITIVE);
        await("close posted", () -> server.closing(5001) != null);
        Map<String, String> closing = server.closing(5001);
        // Kilometres are posted as typed, not rounded; each amount is posted once per side.
        assertEquals(12.4, Double.parseDouble(closing.get("kms")), 0.001);
        assertEquals(1440.0, Double.parseDouble(closing.get("kms_value_dr")), 0.001);
        // Client side from list 1, which rounds up: 13 x 150 = 1950.
        assertEquals(1950.0, Double.parseDouble(closing.get("kms_value_cl")), 0.001);
        assertEquals(120.0, Double.parseDouble(closing.get("wait_cost_dr")), 0.001);
        // List 1 frees no minutes: 10 x 40 = 400 for the client.
        assertEquals(400.0, Double.parseDouble(closing.get("wait_cost_cl")), 0.001);
        // A signed trip gets the digitally-signed text as its voucher.
        assertEquals(app.getString(R.string.digitally_signed), closing.get("voucher"));
        assertEquals("", closing.get("comments"));
        // srv_ini is the busy time stored by busyThenFree.
        assertEquals(prefs.getString("time_status_busy", ""), closing.get("srv_ini"));
        assertTrue(server.isClosed(5001));
        // The server marks 5001 closed and the app keeps a closed flag in prefs.
        assertTrue(prefs.getBoolean("closed", false));
        await("rating opened", () -> shadowOf(close).peekNextStartedActivity() != null);
        // The rating screen gets the closed trip's id.
        assertEquals(5001L, started(close, RateTripActivityKt.class).getLongExtra("trip_id", 0));
    }

    @Test
    public void withNoOpenTripTheDriverCanSendTheDefaultClose() {
        loggedIn();
        // With no trip started the screen stays open and asks whether to send the default close.
        CloseEnterActivity close = closeScreen().get();
        assertFalse(close.isFinishing());
        press(dialog(R.string.close_not_possible_confirm), DialogInterface.BUTTON_POSITIVE);
        // The screen finishes only after the second confirmation, the not-possible message.
        press(dialog(R.string.close_not_possible_message), DialogInterface.BUTTON_POSITIVE);
        assertTrue(close.isFinishing());
        // The default close is posted under trip id 0 with 0 km.
        await("default close posted", () -> server.closing(0) != null);
        assertEquals(0.0, Double.parseDouble(server.closing(0).get("kms")), 0.001);
    }

    @Test
    public void closeWithoutStartTimeIsRefused() {
        // Started but never set busy, so no start time exists and the field shows the not-informed
        // text.
        startTrip(5001);
        CloseEnterActivity close = closeScreen().get();
        assertEquals(app.getString(R.string.enter_not_informed), text(close, R.id.srv_ini));
        shadowOf(close).clickMenuItem(R.id.action_done);
        press(dialog(R.string.close_complete_srvini), DialogInterface.BUTTON_POSITIVE);
        // waitIdle gives any post time to arrive before checking that nothing was sent.
        waitIdle();
        assertNull(server.closing(5001));
    }

    @Test
    public void unsignedTripAsksToSignOrForTheReasonAndPostsIt() {
        startTrip(5001);
        // No signed push this time, so closing asks to sign first.
        busyThenFree();
        CloseEnterActivity close = closeScreen().get();
        shadowOf(close).clickMenuItem(R.id.action_done);
        // Declining to sign leads to a reason dialog that has a view of its own and no message.
        press(dialog(R.string.sign_first_confirm), DialogInterface.BUTTON_NEGATIVE);
        press(dialog(0), DialogInterface.BUTTON_POSITIVE);          // the reason left empty
        // An empty reason is refused and the close goes no further, so the whole step is repeated
        // with a reason.
        press(dialog(R.string.missing_unsigned_reason), DialogInterface.BUTTON_POSITIVE);

        shadowOf(close).clickMenuItem(R.id.action_done);
        press(dialog(R.string.sign_first_confirm), DialogInterface.BUTTON_NEGATIVE);
        AlertDialog reason = dialog(0);
        ((EditText) reason.findViewById(R.id.comments)).setText("Cliente ausente");
        press(reason, DialogInterface.BUTTON_POSITIVE);
        // With a reason the close goes on to its usual confirmation.
        dialog(R.string.close_confirm);
        await("reason posted", () -> server.signatures(5001).size() == 1);
        Map<String, String> posted = server.signatures(5001).get(0);
        assertEquals("Cliente ausente", posted.get("comments"));
        // The reason goes to the signature endpoint with signed=false, and the server holds no
        // signature image for the trip.
        assertEquals("false", posted.get("signed"));
        assertFalse(server.hasSignature(5001));
    }

    @Test
    public void expensesNeedPhotosAndTheCameraPhotoReachesTheServer() throws Exception {
        // The camera permission is granted up front so the close screen opens CameraActivity
        // without a permission request.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        ActivityController<CloseEnterActivity> controller = signedTripEnded();
        CloseEnterActivity close = controller.get();
        type(close, R.id.tolls, "300");
        // Tolls add to the driver's total: 1665 + 300 = 1965.
        assertEquals(1965.0, num(close, R.id.total), 0.001);
        shadowOf(close).clickMenuItem(R.id.action_done);
        // An expense makes the close ask for a photo first; accepting opens CameraActivity.
        press(dialog(R.string.photo_first_confirm), DialogInterface.BUTTON_POSITIVE);
        Intent cameraIntent = started(close, CameraActivity.class);

        // The close screen is paused while the camera screen runs and resumed after the photo.
        controller.pause();
        Activity camera = Robolectric.buildActivity(CameraActivity.class, cameraIntent).setup().get();
        // CameraActivity asks a camera app for the picture with ACTION_IMAGE_CAPTURE and an output
        // URI.
        Intent capture = shadowOf(camera).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        // The camera app writes the photo where it was asked to.
        String name = ((Uri) capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getLastPathSegment();
        // The photo is written to the app's files directory under the last segment of the output
        // URI.
        File file = new File(app.getFilesDir(), name);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // A real 800 x 600 JPEG is written so the upload can decode and encode it again; its width
        // is checked after the upload.
        Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(jpeg.toByteArray());
        }
        // RESULT_OK finishes the camera screen and starts the upload.
        shadowOf(camera).receiveResult(capture, Activity.RESULT_OK, null);
        assertTrue(camera.isFinishing());
        await("photo uploaded", () -> server.photo(name) != null);
        // The upload carries trip 5001.
        assertEquals(5001, Integer.parseInt(server.posts("location/save-photo").get(0).get("trip")));
        byte[] image = server.photo(name);                           // re-encoded by the queue
        assertEquals(800, BitmapFactory.decodeByteArray(image, 0, image.length).getWidth());

        controller.resume();
        // Back on the close screen the confirmation comes instead of the photo prompt, so the
        // photo met the expense rule.
        press(dialog(R.string.close_confirm), DialogInterface.BUTTON_POSITIVE);
        await("close posted", () -> server.closing(5001) != null);
        assertEquals(300.0, Double.parseDouble(server.closing(5001).get("tolls")), 0.001);
    }

    @Test
    public void anotherTripStartedMeanwhileStopsTheClose() {
        CloseEnterActivity close = signedTripEnded().get();
        // Starting 5009 while 5001's screen is open makes the confirmed close end in the
        // trip-changed error, and nothing is posted for either trip.
        startTrip(5009);
        shadowOf(close).clickMenuItem(R.id.action_done);
        press(dialog(R.string.close_confirm), DialogInterface.BUTTON_POSITIVE);
        dialog(R.string.close_error_trip_changed);
        waitIdle();
        assertNull(server.closing(5001));
        assertNull(server.closing(5009));
    }

    /** 5007: disposition, requested 23:10 (night, list 1: 3000/h + 20 %), hours rounded up to halves. */
    @Test
    public void dispositionHoursFromBusyAreNightPricedWithoutAFreeStamp() {
        startTrip(5001);
        // 5001 is started first only to check that its must-sign flag is reset when 5007 starts.
        startTrip(5007);
        assertFalse(prefs.getBoolean("must_sign_trip", true));      // 5001's flag does not stay
        StatusHelper.setStatusBusy(app);
        // Busy is moved back 2 h 10 min, which rounds up to 2.5 h at the half-hour step.
        long busy = System.currentTimeMillis() - (2 * 60 + 10) * 60 * 1000L;
        // Both the millisecond and text forms of the busy time are rewritten so they agree; no
        // free status follows, so the hours run from busy up to now.
        prefs.edit().putLong("time_status_busy_ms", busy)
                .putString("time_status_busy", new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(busy)).commit();
        CloseEnterActivity close = closeScreen().get();
        assertEquals(View.VISIBLE, close.findViewById(R.id.disposition_row).getVisibility());
        assertEquals(2.5, num(close, R.id.disposition), 0.001);
        assertEquals(9000.0, num(close, R.id.kms_value), 0.001);     // 2.5 x 3000 x 1.2
        assertTrue(close.findViewById(R.id.kms_value).isEnabled());  // one price
    }

    /** 5007 in quarter hours: 1.25 typed key by key is kept, 1.3 is not. */
    @Test
    public void dispositionTakesQuarterHoursTypedKeyByKey() {
        // disp_round_on 0.25 sets 5007's hour step to quarters.
        server.setTripValue(5007, "params", "disp_round_on", 0.25);
        startTrip(5007);
        EditText disposition = closeScreen().get().findViewById(R.id.disposition);
        // Cleared first and then typed one key at a time, so the field's input checks see each
        // keystroke; the final 3 is refused, leaving 1.25.
        disposition.setText("");
        for (char key : "1.253".toCharArray()) {
            disposition.getText().append(key);
        }
        assertEquals("1.25", disposition.getText().toString());
    }

    /**
     * PriceRulesTest reads its fields through this too.
     */
    static double num(Activity activity, int id) {
        return Double.parseDouble(text(activity, id));
    }
}
