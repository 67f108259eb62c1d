/*
 * Checks the trip pushes that MessagesService handles: new_trip and test trips, ping with and
 * without a trip, refresh_trip, update_trip, signed, finish_trip, plus new-token registration.
 * Each test delivers push data, then checks what the app left behind. That means the open trip
 * from TripsDbHelper, preferences, notification 3, posts and statuses recorded by the test server,
 * and the services started or stopped. startedServices and stoppedServices drain their queues, so
 * each call sees only what happened since the previous one. Before and after every test the base
 * class clears TripHelper.lastPingTime and the services' running marks. Within a test, a later
 * ping is only acted on after pingIntervalPassed.
 */
package com.norradex.chofer.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.location.Location;
import android.widget.TextView;

import com.norradex.chofer.R;
import com.norradex.chofer.activity.AcceptTripActivity;
import com.norradex.chofer.activity.CloseEnterActivity;
import com.norradex.chofer.activity.NewTripActivity;
import com.norradex.chofer.db.ClientOkDbHelper;
import com.norradex.chofer.db.TripItem;
import com.norradex.chofer.db.TripsDbHelper;
import com.norradex.chofer.gms.ShadowFusedLocationApi;
import com.norradex.chofer.service.AvailableService;
import com.norradex.chofer.service.MessagesService;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

/** The trip pushes: new, test, ping, refresh, update, signed, finish, and the token. */
public class PushTripTest extends PushTestBase {

    /**
     * Returns null when no trip is open, as the finish test checks.
     */
    private TripItem openTrip() {
        return new TripsDbHelper(app).getOpen();
    }

    /** new_trip stores the trip and asks; only the driver's accept starts it (once). */
    @Test
    public void newTripIsStoredNotifiedAndAcceptedOnTheTripScreen() {
        // A new_trip for driver 101, trip 5001, must be stored before anything is accepted.
        deliver(server.newTripPush(101, 5001));

        assertEquals(5001, openTrip().getTripId());
        // The app acknowledges receipt at once with action "received", but starts no service until
        // the driver accepts.
        awaitPosts("app/accept-trip", 1);
        Map<String, String> ack = server.posts("app/accept-trip").get(0);
        assertEquals("5001", ack.get("trip"));
        assertEquals("101", ack.get("user"));
        assertEquals("received", ack.get("action"));
        // New trips use notification id 3, which opens AcceptTripActivity.
        assertEquals(AcceptTripActivity.class.getName(), target(3).getComponent().getClassName());
        assertTrue(startedServices().isEmpty());

        Activity accept = Robolectric.buildActivity(AcceptTripActivity.class, target(3)).setup().get();
        assertTrue(((TextView) accept.findViewById(R.id.tripTitle)).getText().toString().contains("5001"));
        assertTrue(((TextView) accept.findViewById(R.id.tripDetails)).getText().toString().contains("Luis Díaz"));
        // Accepting starts NewTripActivity, finishes the screen, starts LocationService and sets
        // trip_id, trip_first_notif and must_sign_trip, and clears trip_just_modified.
        accept.findViewById(R.id.acceptButton).performClick();

        assertEquals(NewTripActivity.class.getName(), shadowOf(accept).getNextStartedActivity().getComponent().getClassName());
        assertTrue(accept.isFinishing());
        assertEquals(Collections.singletonList("LocationService"), startedServices());
        assertEquals(5001, prefs.getLong("trip_id", 0));
        assertTrue(prefs.getBoolean("trip_first_notif", false));
        assertFalse(prefs.getBoolean("trip_just_modified", true));
        assertTrue(prefs.getBoolean("must_sign_trip", false));
        // Wait for the first status, then let pending work finish, so the final check would catch
        // a second status.
        await("received status", () -> server.statuses(5001).size() == 1);
        waitIdle();
        assertEquals(Collections.singletonList("received"), server.statuses(5001));
    }

    @Test
    public void testTripStartsAtOnceAndNeitherTripReplacesARunningOne() {
        // A test trip needs no acceptance: it opens with trip id 0, starts LocationService and
        // sets status "received" straight away.
        deliver(server.testTripPush(101));

        assertTrue(openTrip().isTest());
        assertEquals(Collections.singletonList("LocationService"), startedServices());
        assertEquals("received", prefs.getString("status", ""));
        assertTrue(prefs.getBoolean("trip_first_notif", false));

        // With LocationService marked running, neither a new_trip nor another test push replaces
        // the open test trip: the id stays 0, notification 3 is absent and no service starts.
        locationServiceRunning(true);
        deliver(server.newTripPush(101, 5001));
        deliver(server.testTripPush(101));
        assertTrue(openTrip().isTest());
        assertEquals(0, openTrip().getTripId());
        assertNull(notification(3));
        assertTrue(startedServices().isEmpty());
    }

    /** A ping for a trip stored here: nothing while tracking runs, else tracking restarts. */
    @Test
    public void pingForTheOpenTripRestartsTrackingOnlyWhenItIsDown() {
        deliver(server.newTripPush(101, 5001));
        // The running mark makes the first ping for the stored trip leave tracking alone.
        locationServiceRunning(true);

        deliver(server.tripPush("ping", 5001));
        assertTrue(startedServices().isEmpty());

        locationServiceRunning(false);
        deliver(server.tripPush("ping", 5001));
        assertTrue(startedServices().isEmpty());  // within the 2 minutes of the last ping

        // Clearing lastPingTime lets this third ping through: LocationService restarts and the
        // dead-service report carries counter 1.
        pingIntervalPassed();
        deliver(server.tripPush("ping", 5001));
        assertEquals(Collections.singletonList("LocationService"), startedServices());
        awaitPosts("location/inform-location-service-dead", 1);
        assertEquals("1", server.posts("location/inform-location-service-dead").get(0).get("location_service_dead_counter"));
    }

    /** A ping without trip restarts availability tracking when the driver is available. */
    @Test
    public void pingWithoutTripStartsAvailabilityUnlessRunningOrUnavailable() {
        deliver(server.pushFor("ping", 101, 0));
        assertTrue(startedServices().isEmpty());  // is_available defaults to false

        prefs.edit().putBoolean("is_available", true).commit();
        // The ping time is cleared again so this ping is not held back by the two-minute interval.
        pingIntervalPassed();
        deliver(server.pushFor("ping", 101, 0));
        assertEquals(Collections.singletonList("AvailableService"), startedServices());
        awaitPosts("location/inform-location-service-dead", 1);

        // Once AvailableService has been created, the next ping starts nothing and the
        // dead-service report count stays at 1.
        Robolectric.setupService(AvailableService.class);
        pingIntervalPassed();
        deliver(server.pushFor("ping", 101, 0));
        assertTrue(startedServices().isEmpty());
        // Let any pending post arrive before counting, so a second report would be seen.
        waitIdle();
        assertEquals(1, server.posts("location/inform-location-service-dead").size());
    }

    /** Availability tracking started by a ping reports each fix as trip 0 until it stops. */
    @Test
    public void availabilityTrackingReportsEachFixUntilStopped() {
        // alive_interval is in minutes: 15 becomes a location request interval of 15 * 60000 =
        // 900000 ms.
        prefs.edit().putBoolean("is_available", true).putInt("alive_interval", 15).commit();
        locationProvider();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        deliver(server.pushFor("ping", 101, 0));
        // The service is built from the intent the ping queued and run with startCommand(0, 1):
        // flags 0 and start id 1.
        ServiceController<AvailableService> service = Robolectric.buildService(AvailableService.class,
                shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        await("location updates requested", () -> ShadowFusedLocationApi.listenerCount() == 1);
        assertEquals(15 * 60000, ShadowFusedLocationApi.requests.get(0).getInterval());

        // Two fixes, at -34.60 and -34.61; their latitudes sum to -69.21, which shows both were
        // reported as trip 0 with their own values.
        for (double lat : new double[] {-34.60, -34.61}) {
            Location fix = new Location("fused");
            fix.setLatitude(lat);
            fix.setLongitude(-58.38);
            ShadowFusedLocationApi.deliver(fix);
        }
        await("two positions for trip 0", () -> server.positions(0).size() == 2);
        double latSum = 0;
        for (Map<String, String> position : server.positions(0)) {
            assertEquals("available", position.get("status"));
            assertEquals("101", position.get("user"));
            latSum += Double.parseDouble(position.get("lat"));
        }
        assertEquals(-69.21, latSum, 1e-9);

        // Destroying the service must remove its location listener.
        service.destroy();
        assertEquals(0, ShadowFusedLocationApi.listenerCount());
    }

    /** A ping for a trip unknown here asks the server to resend it, once per trip. */
    @Test
    public void pingForAnUnknownTripAsksForItOnce() {
        // For a trip not stored here, the app posts app/resend-trip for 5001; the server's latest
        // push to driver 101 is then the new_trip to replay.
        deliver(server.tripPush("ping", 5001));
        awaitPosts("app/resend-trip", 1);
        assertEquals("5001", server.posts("app/resend-trip").get(0).get("trip"));
        Map<String, String> resent = server.lastPush(101);
        assertEquals("new_trip", resent.get("type"));

        // A second ping for the same trip, even after the interval, posts no second request.
        pingIntervalPassed();
        deliver(server.tripPush("ping", 5001));
        waitIdle();
        assertEquals(1, server.posts("app/resend-trip").size());

        // Delivering the resent push stores trip 5001.
        deliver(resent);
        assertEquals(5001, openTrip().getTripId());
    }

    @Test
    public void refreshChangesTheStoredTripUnlessItWasClosed() throws Exception {
        deliver(server.newTripPush(101, 5001));
        // refresh_trip replaces the stored trip's client.
        deliver(withClient(server.tripPush("refresh_trip", 5001), "Hotel Sur"));
        assertEquals("Hotel Sur", openTrip().getClient());

        // With trip_id 5001 marked closed, a refresh for it leaves the stored client as "Hotel
        // Sur".
        prefs.edit().putLong("trip_id", 5001).putBoolean("closed", true).commit();
        deliver(withClient(server.tripPush("refresh_trip", 5001), "Hotel Norte"));
        assertEquals("Hotel Sur", openTrip().getClient());
    }

    @Test
    public void updateChangesTheTripAndRestartsItsTracking() throws Exception {
        deliver(server.newTripPush(101, 5001));

        // update_trip both rewrites the trip and restarts tracking: LocationService is stopped and
        // started once each, trip_just_modified is set and status "modified" is sent.
        deliver(withClient(server.tripPush("update_trip", 5001), "Hotel Sur"));

        assertEquals("Hotel Sur", openTrip().getClient());
        assertEquals(Collections.singletonList("LocationService"), stoppedServices());
        assertEquals(Collections.singletonList("LocationService"), startedServices());
        assertTrue(prefs.getBoolean("trip_just_modified", false));
        await("modified status", () -> server.statuses(5001).contains("modified"));
    }

    /** The signed push marks the trip signed and tells an open closing screen of that trip. */
    @Test
    public void signedMarksTheTripAndTellsTheClosingScreen() {
        deliver(server.newTripPush(101, 5001));
        // The closing screen is open (set up through resume) when the signed push arrives, so it
        // can show its toast.
        ActivityController<CloseEnterActivity> close = Robolectric.buildActivity(CloseEnterActivity.class).setup();

        deliver(server.tripPush("signed", 5001));

        assertTrue(new ClientOkDbHelper(app).isSigned(5001));
        assertEquals(app.getString(R.string.qr_signed_on_close_screen), ShadowToast.getTextOfLatestToast());
        // Tear down the closing screen once the test is done with it.
        close.pause().stop().destroy();
    }

    @Test
    public void finishClosesOnlyTheMatchingTripAndGoesBackToAvailability() {
        prefs.edit().putBoolean("is_available", true).commit();
        deliver(server.newTripPush(101, 5001));

        // A finish for another trip, 5006, leaves trip 5001 open.
        deliver(server.tripPush("finish_trip", 5006));
        assertEquals(5001, openTrip().getTripId());

        // The matching finish deletes the trip and stops LocationService and UpdateRequestService.
        // Because is_available is true it starts AvailableService, and it sends no trip status.
        deliver(server.tripPush("finish_trip", 5001));
        assertNull(openTrip());
        assertTrue(stoppedServices().containsAll(Arrays.asList("LocationService", "UpdateRequestService")));
        assertEquals(Collections.singletonList("AvailableService"), startedServices());
        waitIdle();
        assertTrue(server.statuses(5001).isEmpty());
    }

    @Test
    public void newTokenIsRegisteredForTheLoggedInDriverOnly() {
        // The new token is registered on the server for user 101 and sentTokenToServer is set.
        Robolectric.setupService(MessagesService.class).onNewToken("fresh-token");
        assertEquals("fresh-token", server.registration(101).get("token"));
        assertTrue(prefs.getBoolean("sentTokenToServer", false));

        // With no user stored, a later token leaves the registration unchanged.
        prefs.edit().remove("user").commit();
        Robolectric.setupService(MessagesService.class).onNewToken("other-token");
        assertEquals("fresh-token", server.registration(101).get("token"));
    }

    /**
     * Parses trip_obj as JSON, sets its client and writes it back into the same map, which is
     * returned; invalid JSON throws.
     */
    private static Map<String, String> withClient(Map<String, String> data, String client) throws Exception {
        data.put("trip_obj", new JSONObject(data.get("trip_obj")).put("client", client).toString());
        return data;
    }

}
