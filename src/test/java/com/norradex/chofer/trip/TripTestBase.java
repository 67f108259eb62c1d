package com.norradex.chofer.trip;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.location.Location;

import androidx.appcompat.app.AlertDialog;

import com.google.firebase.messaging.RemoteMessage;
import com.norradex.chofer.ChoferTestBase;
import com.norradex.chofer.helper.TripHelper;
import com.norradex.chofer.service.MessagesService;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.Map;

/** Trip 5001 pushed to chofer1 and accepted, as the push receiver and the accept screen do it. */
abstract class TripTestBase extends ChoferTestBase {
    static final long TRIP = 5001;
    static final double FROM_LAT = -34.5955, FROM_LNG = -58.3866;

    /** The chime the trip screen and its alerts play (the media host answers any sound). */
    @Before
    public void mediaHost() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
    }

    /** The new_trip push handed to the push receiver, then the trip started (AcceptTripActivity.accept). */
    protected void tripStarted() {
        loggedIn();
        Map<String, String> push = server.newTripPush(101, TRIP);
        Robolectric.setupService(MessagesService.class)
                .onMessageReceived(new RemoteMessage.Builder("to@x").setData(push).build());
        TripHelper.startTrip(app, push.get("trip_obj"), push.get("params_obj"), push.get("route_obj"),
                push.get("price_list"), push.get("price_list2"), false);
    }

    /** The Play services host answers the location client; the app holds the location permissions. */
    protected void locationHost() {
        locationProvider();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_BACKGROUND_LOCATION);
    }

    /** A fix metres north / east of the origin. */
    static Location fix(double north, double east, float accuracy) {
        Location l = new Location("fused");
        l.setLatitude(FROM_LAT + north / 111195.0);
        l.setLongitude(FROM_LNG + east / (111195.0 * Math.cos(Math.toRadians(FROM_LAT))));
        l.setAccuracy(accuracy);
        l.setTime(System.currentTimeMillis());
        return l;
    }

    protected void awaitStatus(String status) {
        await("status " + status + " on the server", () -> server.statuses(TRIP).contains(status));
    }

    static AlertDialog dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d instanceof AlertDialog && d.isShowing() ? (AlertDialog) d : null;
    }

    static String message(AlertDialog d) {
        android.widget.TextView t = d.findViewById(android.R.id.message);
        return t == null ? null : t.getText().toString();
    }

    /** Clicks the dialog's button; its listener runs from the main looper. */
    static void press(AlertDialog d, int which) {
        d.getButton(which).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    static final int YES = DialogInterface.BUTTON_POSITIVE;
}
