/*
 * Gives the closing-screen tests their shared steps: log in as chofer1 and start a trip from the
 * server's new-trip push data, end it with a busy then free status, deliver pushes to
 * MessagesService, build CloseEnterActivity, and read fields, dialogs and started activities. The
 * helpers that drive the UI idle the main looper after each action, so posted work and new dialogs
 * are in place before the next assertion. The static mThisActivity of CloseEnterActivity is
 * cleared after each test so one test's screen is not seen by the next.
 */
package com.norradex.chofer.close;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.firebase.messaging.RemoteMessage;
import com.norradex.chofer.ChoferTestBase;
import com.norradex.chofer.activity.CloseEnterActivity;
import com.norradex.chofer.helper.StatusHelper;
import com.norradex.chofer.helper.TripHelper;
import com.norradex.chofer.service.MessagesService;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;

/** A trip of the stand-in started as the trip screen's accept does, and the closing screen on it. */
abstract class CloseTestBase extends ChoferTestBase {

    @After
    public void forgetCloseScreen() {
        ReflectionHelpers.setStaticField(CloseEnterActivity.class, "mThisActivity", null);
    }

    /** The server's new_trip objects for chofer1, started (TripHelper.startTrip). */
    void startTrip(long tripId) {
        // The push data is asked for user 101, the id loggedIn stores, so the trip belongs to the
        // driver now logged in.
        loggedIn();
        Map<String, String> p = server.newTripPush(101, tripId);
        // Each part of the trip is handed over as the JSON string the push map holds, the form a
        // push carries.
        TripHelper.startTrip(app, p.get("trip_obj"), p.get("params_obj"), p.get("route_obj"),
                p.get("price_list"), p.get("price_list2"), true);
    }

    /**
     * Busy and then free, in this order, store the trip's start and end times; without them the
     * close screen shows no start time and refuses the close, as closeWithoutStartTimeIsRefused
     * shows.
     */
    void busyThenFree() {
        StatusHelper.setStatusBusy(app);
        StatusHelper.setStatusFree(app);
    }

    /**
     * Builds a RemoteMessage whose data is the map and passes it straight to onMessageReceived of
     * a service set up through Robolectric, the path a received push takes.
     */
    void deliver(Map<String, String> data) {
        Robolectric.setupService(MessagesService.class)
                .onMessageReceived(new RemoteMessage.Builder("to@x").setData(data).build());
    }

    /**
     * Each call builds a new screen taken through create, start and resume by setup, so it reads
     * the prefs as they stand at that moment.
     */
    ActivityController<CloseEnterActivity> closeScreen() {
        return Robolectric.buildActivity(CloseEnterActivity.class).setup();
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static void type(Activity activity, int id, String value) {
        ((TextView) activity.findViewById(id)).setText(value);
        // Idling after the change lets any work it posted run before the caller reads other
        // fields.
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The latest dialog, shown with the given message (0: none, a view of its own). */
    AlertDialog dialog(int messageId) {
        // Robolectric keeps the dialog shown last, so an older dialog still open is not the one
        // checked.
        Dialog d = ShadowDialog.getLatestDialog();
        assertNotNull("no dialog", d);
        TextView message = d.findViewById(android.R.id.message);
        // A dialog with a view of its own has no message view or an empty one; both count as the
        // empty string, which messageId 0 expects.
        assertEquals(messageId == 0 ? "" : app.getString(messageId), message == null ? "" : message.getText().toString());
        return (AlertDialog) d;
    }

    static void press(AlertDialog dialog, int which) {
        // which is a DialogInterface button constant; the idle lets the next dialog or post
        // appear.
        dialog.getButton(which).performClick();
        idle();
    }

    /** The activity started last by activity, checked by class. */
    static Intent started(Activity activity, Class<?> cls) {
        // getNextStartedActivity removes the intent it returns, so a second call for the same
        // start fails the null check.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertNotNull("nothing started, expected " + cls.getSimpleName(), intent);
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return intent;
    }
}
