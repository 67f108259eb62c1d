/*
 * Checks the pushes that only inform the driver: schedule, alert, confirmation and stop_current.
 * Each test passes the push data to MessagesService.onMessageReceived through deliver. For
 * schedule, alert and confirmation it finds the notification posted under a fixed id (4, 5 and 6)
 * and waits with awaitPosts for the acknowledgment the app sends. It then builds the activity from
 * the notification's saved intent, so the screen reads the same extras the notification would
 * pass, and checks its texts and buttons. stop_current instead starts ConfirmActivity straight
 * from the application context.
 */
package com.norradex.chofer.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.norradex.chofer.R;
import com.norradex.chofer.activity.AlertActivity;
import com.norradex.chofer.activity.ConfirmActivity;
import com.norradex.chofer.activity.NewScheduleActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Map;

/** The pushes that only tell the driver something: schedule, alert, confirmation, stop_current. */
public class PushAlertTest extends PushTestBase {

    /**
     * Casts the view to TextView; an id naming another kind of view throws ClassCastException.
     */
    private String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void scheduleNotifiesTheScheduledTripAndAcknowledgesIt() {
        deliver(server.schedulePush(101, 5007, true));

        // Schedules use notification id 4, which must point at NewScheduleActivity.
        assertEquals(NewScheduleActivity.class.getName(), target(4).getComponent().getClassName());
        // "android.text" is the extras key of the notification's main text, which must carry the
        // schedule's date.
        assertTrue(notification(4).extras.getCharSequence("android.text").toString().contains("2024-05-03"));
        // The acknowledgment names the scheduled trip, 5007.
        awaitPosts("app/schedule-alert", 1);
        assertEquals("5007", server.posts("app/schedule-alert").get(0).get("trip"));
        // A schedule also flags the web view for a refresh.
        assertTrue(prefs.getBoolean("webview_must_refresh", false));

        // Built from target(4), the screen gets the same extras the notification carries.
        Activity screen = Robolectric.buildActivity(NewScheduleActivity.class, target(4)).setup().get();
        assertTrue(text(screen, R.id.scheduleText).contains("5007"));
    }

    @Test
    public void alertOpensItsTextAndIsAcknowledged() {
        // The trailing 1 and 2 are passed as the alert's numeric fields; the comment below covers
        // the sound.
        Map<String, String> push = server.alertPush(101, "Control", "Control policial en Av. Santa Fe", 1, 2);
        deliver(push);

        assertEquals(AlertActivity.class.getName(), target(5).getComponent().getClassName());
        // Sound 2 is the raw sound TripHelper names siren_noise.
        assertTrue(app.getResources().getIdentifier("siren_noise", "raw", app.getPackageName()) != 0);
        awaitPosts("location/inform-alert", 1);
        // The acknowledgment echoes the alert_id from the push.
        assertEquals(push.get("alert_id"), server.posts("location/inform-alert").get(0).get("alert_id"));

        Activity screen = Robolectric.buildActivity(AlertActivity.class, target(5)).setup().get();
        assertEquals("Control", text(screen, R.id.alertTitle));
        assertEquals("Control policial en Av. Santa Fe", text(screen, R.id.alertMessage));
        // This alert has no action, so its action button is GONE.
        assertEquals(View.GONE, screen.findViewById(R.id.alertActionButton).getVisibility());
        // OK closes the screen; isFinishing confirms it.
        screen.findViewById(R.id.alertOkButton).performClick();
        assertTrue(screen.isFinishing());
    }

    /** A confirmation shows both buttons; the pressed one posts its own url, the other nothing. */
    @Test
    public void confirmationPostsThePressedButtonsUrl() {
        // Arguments after the message: a numeric field, the labels of buttons 1 and 2, then the
        // url each button posts to.
        Map<String, String> push = server.confirmationPush(101, "Turno", "¿Toma el turno noche?", 0,
                "Sí", "No", "app/shift-yes", "app/shift-no");
        deliver(push);

        assertEquals(ConfirmActivity.class.getName(), target(6).getComponent().getClassName());
        awaitPosts("location/inform-alert", 1);
        Activity screen = Robolectric.buildActivity(ConfirmActivity.class, target(6)).setup().get();
        assertEquals("Turno", text(screen, R.id.confirmTitle));
        assertEquals("¿Toma el turno noche?", text(screen, R.id.confirmMessage));
        assertEquals("Sí", text(screen, R.id.confirmButton1));
        Button no = screen.findViewById(R.id.confirmButton2);
        assertEquals("No", no.getText().toString());
        // Pressing the second button must post only to app/shift-no, with the push's alert_id and
        // the driver's user id.
        no.performClick();

        awaitPosts("app/shift-no", 1);
        assertEquals(push.get("alert_id"), server.posts("app/shift-no").get(0).get("alert_id"));
        assertEquals("101", server.posts("app/shift-no").get(0).get("user"));
        assertTrue(server.posts("app/shift-yes").isEmpty());
        assertTrue(screen.isFinishing());
    }

    /** stop_current opens its confirmation at once; "receive" asks the server to stop the trip. */
    @Test
    public void stopCurrentAsksAndReceivePostsTheStop() {
        deliver(server.pushFor("stop_current", 101, 0));

        // No notification is involved here; the confirmation is read from the application's
        // started-activity queue.
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(ConfirmActivity.class.getName(), opened.getComponent().getClassName());
        Activity screen = Robolectric.buildActivity(ConfirmActivity.class, opened).setup().get();
        assertEquals(app.getString(R.string.confirm_stop_message), text(screen, R.id.confirmMessage));
        assertEquals(app.getString(R.string.confirm_stop_btn_wait), text(screen, R.id.confirmButton2));
        // Button 1 is "receive"; its press posts the stop for user 101.
        screen.findViewById(R.id.confirmButton1).performClick();

        awaitPosts("app/stop-current-trip", 1);
        assertEquals("101", server.posts("app/stop-current-trip").get(0).get("user"));
    }
}
