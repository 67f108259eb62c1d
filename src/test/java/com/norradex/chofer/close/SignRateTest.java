/*
 * Drives the trip-closing flow through signing and rating with Robolectric against a local server
 * object and a recorded map. In the first path, the closing screen asks for a signature, the
 * confirmation screen draws the driven track, and the signature pad uploads a drawing, after which
 * the close resumes. Another test has the location arrive before the map when neither end of the
 * trip can be placed. Another has a QR signature pushed by the server while the closing screen is
 * open. The last two post OK and KO ratings from the rating dialog and check each field the server
 * receives.
 */
package com.norradex.chofer.close;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.google.android.gms.maps.model.PolylineOptions;

import com.norradex.chofer.R;
import com.norradex.chofer.activity.CloseEnterActivity;
import com.norradex.chofer.activity.ConfirmClientActivity;
import com.norradex.chofer.activity.QrSignActivity;
import com.norradex.chofer.activity.RateTripActivityKt;
import com.norradex.chofer.activity.SignatureActivity;
import com.norradex.chofer.activity.WebappActivity;
import com.norradex.chofer.db.ClientOkDbHelper;
import com.norradex.chofer.db.ClientOkItem;
import com.norradex.chofer.db.LocationDbHelper;
import com.norradex.chofer.db.LocationItem;
import com.norradex.chofer.gms.FakeGoogleMap;
import com.norradex.chofer.gms.ShadowFusedLocationApi;
import com.norradex.chofer.gms.ShadowSupportMapFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.Map;

public class SignRateTest extends CloseTestBase {

    /** Ten minutes driven straight north, three positions some metres apart stored on the way; the location host answers. */
    private void drivenNorth() {
        // The status goes busy and then free, and the busy time is then moved back so the trip
        // lasts long enough to close.
        busyThenFree();
        long now = System.currentTimeMillis();
        // 600000 ms is ten minutes before now, so the busy status reads as ten minutes old.
        prefs.edit().putString("time_status_busy", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(now - 600000))).commit();
        // Latitude rises by 0.0003 degrees a minute (-34.5955, -34.5952, -34.5949), about 33 m
        // each step. This is driving north, and it yields the three polyline points checked later.
        for (int i = 0; i < 3; i++) {
            new LocationDbHelper(app).addItem(new LocationItem(5001, -34.5955 + i * 0.0003, -58.3866, now - 300000 + i * 60000));
        }
        locationProvider();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // A granted permission plus a last location lets the confirmation screen read a position
        // without waiting for updates.
        ShadowFusedLocationApi.lastLocation = new Location("fused");
    }

    @Test
    public void clientConfirmsAndSignsThenTheCloseGoesOn() {
        startTrip(5001);
        drivenNorth();
        ActivityController<CloseEnterActivity> closeController = closeScreen();
        CloseEnterActivity close = closeController.get();
        shadowOf(close).clickMenuItem(R.id.action_done);
        // Two dialogs come in order: first the request to sign before closing, then the choice of
        // method, whose negative button signs on the phone.
        press(dialog(R.string.sign_first_confirm), DialogInterface.BUTTON_POSITIVE);
        press(dialog(R.string.sign_method_request), DialogInterface.BUTTON_NEGATIVE);   // on the app, not QR
        Intent confirmIntent = started(close, ConfirmClientActivity.class);
        // The closing screen is paused, not destroyed, so it can be resumed at the end as if
        // returning to it.
        closeController.pause();

        ActivityController<ConfirmClientActivity> confirmController =
                Robolectric.buildActivity(ConfirmClientActivity.class, confirmIntent).setup();
        ConfirmClientActivity confirm = confirmController.get();
        // The dialog shown when the confirmation screen starts names the passenger who must sign.
        AlertDialog signer = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.confirm_passenger_signer, "Ana Torres"),
                ((TextView) signer.findViewById(android.R.id.message)).getText().toString());
        press(signer, DialogInterface.BUTTON_POSITIVE);
        // The map is drawn asynchronously, so the test waits for the first addPolyline call before
        // counting its points.
        await("driven track drawn", () -> !FakeGoogleMap.onMap("addPolyline").isEmpty());
        assertEquals(3, ((PolylineOptions) FakeGoogleMap.onMap("addPolyline").get(0).args.get(0)).getPoints().size());
        shadowOf(confirm).clickMenuItem(R.id.action_sign);
        // Pressing sign stores acceptance before the signature itself: accepted, the signer's name
        // and a non-empty acceptance data string.
        ClientOkItem ok = new ClientOkDbHelper(app).getForTrip(5001);
        assertTrue(ok.isAccepted());
        assertEquals("Ana Torres", ok.getSignName());
        assertFalse(ok.getAcceptedData().equals(""));
        Intent signIntent = started(confirm, SignatureActivity.class);
        confirmController.pause();

        SignatureActivity sign = Robolectric.buildActivity(SignatureActivity.class, signIntent).setup().get();
        // The pad's drawing surface is its first child. A down, move and up sequence within 90 ms
        // draws one stroke, so the save button has something to store.
        View pad = ((ViewGroup) sign.findViewById(R.id.signaturePad)).getChildAt(0);
        long t = SystemClock.uptimeMillis();
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 60, 40, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 90, MotionEvent.ACTION_UP, 90, 20, 0));
        sign.findViewById(R.id.saveButton).performClick();
        assertTrue(sign.isFinishing());
        assertTrue(new ClientOkDbHelper(app).isSigned(5001));
        await("signature on the server", () -> server.hasSignature(5001));
        assertNotNull(server.photo("signature_5001"));

        // Recreating the confirmation screen checks that the registered-signature dialog survives
        // a rotation and is found again on the new instance.
        confirmController.recreate();   // turned while the signature screen was in front
        confirm = confirmController.get();
        AlertDialog done = dialog(R.string.signature_registered_ok);
        // The OK button starts disabled. It is pressed only after eight seconds of main-looper
        // time have run.
        assertFalse(done.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
        press(done, DialogInterface.BUTTON_POSITIVE);
        started(confirm, CloseEnterActivity.class);
        assertTrue(confirm.isFinishing());

        // Resuming the closing screen after signing goes straight to the final close confirmation
        // instead of asking for a signature again.
        closeController.resume();
        dialog(R.string.close_confirm);
    }

    /** The location comes before the map, and neither place of the trip can be found. */
    @Test
    public void confirmationMapWaitsForTheMapAndDrawsTheTrackWithoutPlaces() {
        // Zeroing both latitudes leaves the trip with no origin or destination to place, so no
        // marker should be added.
        server.setTripValue(5001, "trip", "fromLat", 0);
        server.setTripValue(5001, "trip", "toLat", 0);
        startTrip(5001);
        drivenNorth();
        // Delaying the map fragment by one second makes the location reach the screen first. The
        // screen must hold the track until the map exists.
        ShadowSupportMapFragment.delayMs = 1000;
        ConfirmClientActivity confirm = Robolectric.buildActivity(ConfirmClientActivity.class).setup().get();
        press((AlertDialog) ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        waitIdle();
        // One second of looper time releases the delayed map. Drawing the track and not finishing
        // the screen show the early location was kept.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(confirm.isFinishing());
        await("driven track drawn", () -> !FakeGoogleMap.onMap("addPolyline").isEmpty());
        assertTrue(FakeGoogleMap.onMap("addMarker").isEmpty());
    }

    @Test
    public void qrSignedPushMarksTheTripSignedOnTheClosingScreen() {
        startTrip(5001);
        busyThenFree();
        CloseEnterActivity close = closeScreen().get();
        shadowOf(close).clickMenuItem(R.id.action_qr);
        QrSignActivity qr = Robolectric.buildActivity(QrSignActivity.class,
                started(close, QrSignActivity.class)).setup().get();
        assertEquals("5001-A7F3", text(qr, R.id.qrCode));

        // A push with the signed status arrives while the closing screen and the QR screen are
        // both open.
        deliver(server.tripPush("signed", 5001));
        idle();
        assertEquals(app.getString(R.string.qr_signed_on_close_screen), ShadowToast.getTextOfLatestToast());
        assertTrue(new ClientOkDbHelper(app).isSigned(5001));
        // Since the push already marked the trip signed, the done action goes straight to the
        // close confirmation.
        shadowOf(close).clickMenuItem(R.id.action_done);
        dialog(R.string.close_confirm);
    }

    /**
     * Opens the rating screen for trip 5001 as a logged-in driver and returns its dialog fragment,
     * found by the activity's tag after the looper runs.
     */
    private DialogFragment rateScreen() {
        loggedIn();
        Intent intent = new Intent(app, RateTripActivityKt.class).putExtra("trip_id", 5001L);
        RateTripActivityKt rate = Robolectric.buildActivity(RateTripActivityKt.class, intent).setup().get();
        idle();
        return (DialogFragment) rate.getSupportFragmentManager().findFragmentByTag(RateTripActivityKt.TAG);
    }

    @Test
    public void ratingOkReachesTheServer() {
        DialogFragment rate = rateScreen();
        rate.getDialog().findViewById(R.id.rate_trip_ok).performClick();
        await("rating posted", () -> server.posts("location/save-rate-trip").size() == 1);
        Map<String, String> posted = server.posts("location/save-rate-trip").get(0);
        assertEquals("5001", posted.get("trip_id"));
        assertEquals("ok", posted.get("result"));
        // An OK rating also reports the driver as available, and the driver is then sent to the
        // web app.
        assertEquals("true", posted.get("available"));
        started(rate.requireActivity(), WebappActivity.class);
    }

    @Test
    public void ratingKoNeedsAReasonAndACommentThenReachesTheServer() {
        DialogFragment rate = rateScreen();
        View ko = rate.getDialog().findViewById(R.id.rate_trip_ko);
        ko.performClick();
        // The first attempt sets nothing, so the app asks for the problem. The second picks the
        // passenger option but still lacks a comment, so the app asks for the reason. Neither
        // attempt posts.
        press(dialog(0), DialogInterface.BUTTON_POSITIVE);
        press(dialog(R.string.missing_rate_ko_problem), DialogInterface.BUTTON_POSITIVE);
        ko.performClick();
        dialog(0).findViewById(R.id.rate_trip_ko_pax).performClick();
        press(dialog(0), DialogInterface.BUTTON_POSITIVE);
        press(dialog(R.string.missing_rate_ko_reason), DialogInterface.BUTTON_POSITIVE);
        waitIdle();
        assertTrue(server.posts("location/save-rate-trip").isEmpty());

        // The passenger choice from the second try still holds: this try only adds the comment,
        // yet the post carries reason 2.
        ko.performClick();
        ((EditText) dialog(0).findViewById(R.id.comments)).setText("El pasajero no estaba");
        press(dialog(0), DialogInterface.BUTTON_POSITIVE);
        await("rating posted", () -> server.posts("location/save-rate-trip").size() == 1);
        Map<String, String> posted = server.posts("location/save-rate-trip").get(0);
        assertEquals("ko", posted.get("result"));
        assertEquals("2", posted.get("reason"));
        assertEquals("El pasajero no estaba", posted.get("comments"));
    }
}
