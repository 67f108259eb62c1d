/*
 * Drives the trip screen through Robolectric against the shared test server and preferences, with
 * one scenario per test. Each test opens the screen with open or openAtOrigin, which flag the
 * trip's buttons as always visible, start the trip as the push receiver does, and then build and
 * resume the activity. Taps go through tap, so a hidden button fails the test instead of being
 * clicked unseen. Results are read from the server's status list for the trip, from preferences
 * and from button labels. Server statuses arrive later, so the tests wait with awaitStatus or
 * await before asserting on them.
 */
package com.norradex.chofer.trip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.PolylineOptions;
import com.norradex.chofer.R;
import com.norradex.chofer.activity.CloseEnterActivity;
import com.norradex.chofer.activity.NewTripActivity;
import com.norradex.chofer.db.TripsDbHelper;
import com.norradex.chofer.gms.FakeGoogleMap;
import com.norradex.chofer.helper.StatusHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/** The trip screen on trip 5001, started from its new_trip push; buttons always visible. */
public class NewTripActivityTest extends TripTestBase {

    /**
     * Kept between steps so a test can pause, stop, restart and resume the same screen later.
     */
    private ActivityController<NewTripActivity> screen;
    private NewTripActivity activity;

    /**
     * The parameter is set before tripStarted so the push it builds carries it; setup runs create,
     * start and resume, so the screen is live when this returns.
     */
    private NewTripActivity open() {
        server.setTripValue(TRIP, "params", "trip_buttons_always_visible", true);
        tripStarted();
        screen = Robolectric.buildActivity(NewTripActivity.class).setup();
        return activity = screen.get();
    }

    /** Opened confirmed and near the origin (where LocationService sets near_origin). */
    private NewTripActivity openAtOrigin() {
        // Written with commit before open so the flag is already stored when the screen is
        // created.
        prefs.edit().putBoolean("near_origin", true).commit();
        return open();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private Button button(int n) {
        // 1 picks the first button and any other number picks the second.
        return activity.findViewById(n == 1 ? R.id.new_trip_button1 : R.id.new_trip_button2);
    }

    /** Clicks the button as the driver does: only when it is on the screen. */
    private void tap(int n) {
        // isShown also needs every parent to be visible, so a button inside a hidden bar counts as
        // not shown.
        assertTrue("button " + n + " not shown", button(n).isShown());
        button(n).performClick();
    }

    private String s(int id) {
        return app.getString(id);
    }

    private void start() {
        // From the at-origin state the first button starts the trip; waiting for door_on keeps the
        // next tap from running ahead of the status.
        tap(1);
        awaitStatus("door_on");
    }

    @Test
    public void showsTheTripsRowsAndTitle() {
        open();
        assertEquals(app.getString(R.string.new_trip_title, TRIP), activity.getSupportActionBar().getTitle().toString());
        assertEquals("Laboratorios Sur S.A.", text(R.id.trip_client));
        assertEquals("Ana Torres", text(R.id.trip_caller));
        // The first passenger's row wraps the name in the requires_signature text, while the
        // second shows the bare name.
        assertEquals(app.getString(R.string.requires_signature, "Ana Torres"), text(R.id.trip_passenger1));
        assertEquals("Luis Díaz", text(R.id.trip_passenger2));
        // With only two passengers, the third row is removed from the layout.
        assertEquals(View.GONE, activity.findViewById(R.id.trip_passenger3_row).getVisibility());
        assertEquals("REMIS", text(R.id.trip_srvtype));
        assertTrue(text(R.id.trip_from_address1).contains("Av. Santa Fe 1200"));
        assertTrue(text(R.id.trip_to_address1).contains("Av. del Libertador 5000"));
        assertEquals(app.getString(R.string.immediate, "09:30"), text(R.id.trip_request));
        assertEquals(s(R.string.pay_type_cact), text(R.id.trip_pay_type));
        assertEquals("CC-10", text(R.id.trip_cost_center));
        assertEquals("Esperar en la puerta principal", text(R.id.trip_comments));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.call_passenger1).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.call_passenger2).getVisibility());
        // confirmed trip (must_confirm_trip 0): read on the way at once
        assertEquals(s(R.string.set_status_busy), button(1).getText().toString());
        // A confirmed trip reports on_way when the screen opens, without any tap.
        awaitStatus("on_way");
    }

    @Test
    public void confirmPutsTheTripOnTheWay() {
        // must_confirm_trip 1 makes the first button read confirm until the driver taps it.
        server.setTripValue(TRIP, "params", "must_confirm_trip", 1);
        open();
        assertEquals(s(R.string.confirm), button(1).getText().toString());
        tap(1);
        awaitStatus("on_way");
        // Confirming sends read as well as on_way and stores the confirmed flag.
        assertTrue(server.statuses(TRIP).contains("read"));
        assertTrue(prefs.getBoolean("confirmed", false));
        assertEquals(s(R.string.set_status_busy), button(1).getText().toString());
    }

    @Test
    public void rejectReportsAndClosesTheScreen() {
        server.setTripValue(TRIP, "params", "must_confirm_trip", 1);
        open();
        assertEquals(s(R.string.reject_trip), button(2).getText().toString());
        tap(2);
        // The screen does not close inside the click, so the test waits for it to finish.
        await("screen closed by the queue's marker", () -> activity.isFinishing());
        assertTrue(server.statuses(TRIP).contains("reject"));
        // The reject closes the trip on the server and leaves no open trip in the local database.
        assertFalse(server.isOpen(TRIP));
        assertNull(new TripsDbHelper(app).getOpen());
    }

    @Test
    public void startOnTimeMakesTheCarBusyAtTheDoor() {
        openAtOrigin();
        // Before the start only the first button is on screen.
        assertFalse(button(2).isShown());
        start();
        assertTrue(button(1).isShown() && button(2).isShown());
        // The local status is door, while the server has received busy on the way to door_on.
        assertEquals(StatusHelper.STATUS_DOOR, StatusHelper.getStatus(prefs));
        assertTrue(server.statuses(TRIP).contains("busy"));
        assertFalse(prefs.getString("time_status_busy", "").isEmpty());
        assertEquals(s(R.string.car_free), button(1).getText().toString());
        assertEquals(s(R.string.car_pax_on), button(2).getText().toString());
    }

    @Test
    public void anEarlyStartNeedsAReasonThatIsKept() {
        // Type 1 with a request date one day ahead (now plus 86400000 ms, which is 24 hours) makes
        // starting now count as early.
        server.setTripValue(TRIP, "trip", "type", 1);
        server.setTripValue(TRIP, "trip", "requestDate",
                new SimpleDateFormat("yyyy-MM-dd").format(new Date(System.currentTimeMillis() + 86400000L)));
        openAtOrigin();
        // Another trip's comment is stored first; the expected value at the end holds only this
        // trip's entry, so the old one is replaced and not appended to.
        prefs.edit().putString("driver_additional_comment", "4999|Salió antes").commit();   // left by another trip

        tap(1);
        // Confirming with the reason left empty only brings up the missing-reason message, and the
        // car stays not busy.
        press(dialog(), YES); // no reason
        assertEquals(s(R.string.missing_start_early_reason), message(dialog()));
        assertFalse(StatusHelper.isBusy(prefs));

        tap(1);
        AlertDialog reason = dialog();
        ((EditText) reason.findViewById(R.id.comments)).setText("Lo pidió el cliente");
        press(reason, YES);
        awaitStatus("door_on");
        // The stored comment is the trip id, a bar, the start-early prefix and then the typed
        // reason.
        assertEquals(TRIP + "|" + s(R.string.comments_start_early) + "Lo pidió el cliente",
                prefs.getString("driver_additional_comment", ""));
    }

    @Test
    public void waitOnAndOffAddsTheWaitedMinutes() {
        openAtOrigin();
        start();
        // The passenger boarding ends the door wait, which reports wait_off.
        tap(2); // passenger on board: the door wait ends
        awaitStatus("wait_off");
        assertEquals(s(R.string.car_wait_on), button(2).getText().toString());

        tap(2);
        awaitStatus("wait_on");
        assertTrue(StatusHelper.isWait(prefs));
        assertEquals(s(R.string.car_wait_off), button(2).getText().toString());

        // back on the screen three minutes into the wait
        prefs.edit().putLong("wait_last_start", System.currentTimeMillis() - 180000).commit();
        screen.pause().stop().restart().resume();
        // Runs the work the resume posted, so the wait text is updated before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.wait_displ, 3), text(R.id.wait_time_displ));

        tap(2);
        // The earlier wait_off from the boarding comes before the first wait_on, so only a
        // wait_off after it proves the second tap.
        await("second wait_off", () -> server.statuses(TRIP).lastIndexOf("wait_off") > server.statuses(TRIP).indexOf("wait_on"));
        int waited = prefs.getInt("wait_time", 0);
        // 180000 ms back-dated gives 180 s, and the bound below 200 leaves 20 s for the test's own
        // run time.
        assertTrue("wait_time " + waited, waited >= 180 && waited < 200);
        // Ending the wait returns the car to plain busy.
        assertEquals(StatusHelper.STATUS_BUSY, StatusHelper.getStatus(prefs));
    }

    @Test
    public void endAsksThenFreesTheCar() {
        openAtOrigin();
        start();
        tap(1);
        AlertDialog confirm = dialog();
        // Freeing the car asks for confirmation first.
        assertEquals(s(R.string.car_free_confirm), message(confirm));
        press(confirm, YES);
        awaitStatus("free");
        // The free time is stamped, and the first button turns into the close action.
        assertFalse(prefs.getString("time_status_free", "").isEmpty());
        assertEquals(s(R.string.close_trip), button(1).getText().toString());
    }

    @Test
    public void closeOpensTheClosingScreen() {
        openAtOrigin();
        // The status is set directly, and the restart makes the screen reread it and relabel the
        // first button.
        StatusHelper.setStatusFree(app);
        screen.pause().stop().restart().resume();
        assertEquals(s(R.string.close_trip), button(1).getText().toString());
        tap(1);
        // Closing starts the closing screen and finishes this one.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(CloseEnterActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void callAsksThenCallsAfterThePermission() {
        open();
        assertTrue(activity.findViewById(R.id.call_client).isShown());
        // The call button asks first; the message shows the client's name and number.
        activity.findViewById(R.id.call_client).performClick();
        AlertDialog ask = dialog();
        assertEquals(app.getString(R.string.call_message, "Laboratorios Sur S.A.", "1145550101"), message(ask));
        press(ask, YES);
        // Answering yes only requests CALL_PHONE; the intent started next is not yet the call.
        assertEquals(Manifest.permission.CALL_PHONE,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertNotEquals(Intent.ACTION_CALL, shadowOf(activity).getNextStartedActivity().getAction());

        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
        // The recorded request code is handed back with a grant, and this is what places the call.
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode,
                new String[] {Manifest.permission.CALL_PHONE}, new int[] {PackageManager.PERMISSION_GRANTED});
        Intent call = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        // The call dials the client's number shown in the question.
        assertEquals("tel:1145550101", call.getDataString());
    }

    @Test
    public void anAlertRaisedInTheBackgroundIsShownOnResume() {
        open();
        // While paused, the alert is posted as notification 9 and no dialog appears.
        screen.pause();
        NewTripActivity.alertServiceNotStarted(app); // as LocationService raises it
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(shadowOf(nm).getNotification(9));
        assertNull(dialog());

        // On resume the alert becomes a dialog, the notification is cancelled and trip_alert is
        // emptied.
        screen.resume();
        assertEquals(s(R.string.not_started_message), message(dialog()));
        assertNull(shadowOf(nm).getNotification(9));
        assertEquals("", prefs.getString("trip_alert", "x"));
    }

    @Test
    public void theMapShowsTheTripsPlacesAndRoute() {
        // The location permissions are granted before open so the map part of the screen runs.
        locationHost();
        open();
        await("route drawn", () -> !FakeGoogleMap.onMap("addPolyline").isEmpty());
        // One marker per place and one camera move to them.
        assertEquals(2, FakeGoogleMap.onMap("addMarker").size()); // origin and destination
        assertEquals(1, FakeGoogleMap.onMap("animateCamera").size());
        List<LatLng> route = ((PolylineOptions) FakeGoogleMap.onMap("addPolyline").get(0).args.get(0)).getPoints();
        // The polyline keeps the route's five points in order, and the last one is checked.
        assertEquals(5, route.size());
        assertEquals(new LatLng(-34.558, -58.442), route.get(4));
    }

    @Test
    public void theMapWithNoPlaceFoundStillDrawsTheRoute() {
        // Zero latitudes stand for places that were not found: no markers and no camera move, but
        // the route is still drawn.
        server.setTripValue(TRIP, "trip", "fromLat", 0);
        server.setTripValue(TRIP, "trip", "toLat", 0);
        locationHost();
        open();
        await("route drawn", () -> !FakeGoogleMap.onMap("addPolyline").isEmpty());
        assertTrue(FakeGoogleMap.onMap("addMarker").isEmpty());
        assertTrue(FakeGoogleMap.onMap("animateCamera").isEmpty());
    }
}
