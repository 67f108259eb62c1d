/*
 * Runs LocationService for the open trip while fixes are fed in through ShadowFusedLocationApi.
 * The tests check the distance kept in the preferences, the alerts and notifications, the
 * positions posted and stored, and when the service stops or restarts. running() starts the trip
 * and the service and waits until one location listener is registered. feed() delivers each fix
 * and idles the main looper, so each fix is handled before the next one arrives. Helpers such as
 * tripStarted, locationHost and fix, and the constants TRIP and FROM_LAT, come from TripTestBase.
 */
package com.norradex.chofer.trip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.norradex.chofer.db.LocationDbHelper;
import com.norradex.chofer.gms.ShadowFusedLocationApi;
import com.norradex.chofer.helper.StatusHelper;
import com.norradex.chofer.service.LocationService;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import java.util.Map;

/** LocationService on the open trip 5001, the fused provider played by ShadowFusedLocationApi. */
public class LocationServiceTest extends TripTestBase {

    private ServiceController<LocationService> service;

    @After
    public void stopWatchdog() {
        // Stopping the service after each test keeps it from outliving that test.
        LocationService.stopService(app);
    }

    /** The trip started, the service started by the system and connected to the provider. */
    private void running() {
        tripStarted();
        locationHost();
        service = Robolectric.buildService(LocationService.class).create().startCommand(0, 1);
        // A single registered listener shows the service asked for updates, and only once.
        await("location updates requested", () -> ShadowFusedLocationApi.listenerCount() == 1);
    }

    private void feed(Location... fixes) {
        for (Location l : fixes) {
            ShadowFusedLocationApi.deliver(l);
            // Idling after each fix lets the service handle it before the next one is delivered.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private float distance() {
        // The -1 default tells an unset distance apart from zero.
        return prefs.getFloat("trip_distance", -1);
    }

    private Notification notification(int id) {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
    }

    @Test
    public void startsInForegroundAndRequestsUpdatesAtTheTripsFrequency() {
        server.setTripValue(TRIP, "params", "frequency_calc", 7000);
        running();
        // A frequency_calc of 7000 gives a request interval of 7000 ms.
        assertEquals(7000, ShadowFusedLocationApi.requests.get(0).getInterval());
        Notification n = shadowOf(service.get()).getLastForegroundNotification();
        assertTrue(n.extras.getCharSequence(Notification.EXTRA_TEXT).toString().contains("Laboratorios Sur S.A."));
    }

    @Test
    public void fixesAddDistanceWhileBusyAndNoneWhileWaiting() {
        server.setTripValue(TRIP, "params", "frequency_calc", 0);
        running();
        StatusHelper.setStatusBusy(app);
        // While busy, four fixes 100 apart make three 100 m steps, so 300 m.
        feed(fix(0, 0, 10), fix(100, 0, 10), fix(200, 0, 10), fix(300, 0, 10));
        assertEquals(300, distance(), 1);

        StatusHelper.setStatusWaitOn(app);
        feed(fix(400, 0, 10));
        assertEquals(300, distance(), 1);
        // While waiting the trip distance stays at 300 m, but the total still grows to 400 m.
        assertEquals(400, prefs.getFloat("trip_distance_total", 0), 1);
        assertNull(notification(9));

        // 250 m from where the wait began: the driver is told he is moving while waiting
        feed(fix(550, 0, 10));
        assertEquals("move_waiting", prefs.getString("trip_alert", ""));
        assertNotNull(notification(9));
    }

    @Test
    public void jitterPoorFixesAndJumpsAreDropped() {
        server.setTripValue(TRIP, "params", "frequency_calc", 0);
        running();
        StatusHelper.setStatusBusy(app);
        // Only the first fix counts: the next is within its own 10 m accuracy, the 100 m accuracy
        // one is too poor, and three fixes 5000 away are taken as jumps.
        feed(fix(0, 0, 10),
                fix(5, 0, 10),      // within its accuracy
                fix(150, 0, 100),   // accuracy too poor
                fix(5000, 0, 10), fix(5000, 0, 10), fix(5000, 0, 10)); // jumps
        assertEquals(0, distance(), 0.01);
        // the fourth fix in the new place is taken as a real relocation
        feed(fix(5000, 0, 10));
        // The expected value comes from Location.distanceTo, so it uses the same measure as the
        // service.
        assertEquals(fix(0, 0, 10).distanceTo(fix(5000, 0, 10)), distance(), 1);
    }

    @Test
    public void nearOriginIsKeptAndLeavingItUnstartedAlerts() {
        // The last known location is the origin, so the service can set near_origin as soon as it
        // starts.
        ShadowFusedLocationApi.lastLocation = fix(0, 0, 10);
        server.setTripValue(TRIP, "params", "frequency_calc", 0);
        tripStarted();
        StatusHelper.setStatusOnWay(app);
        // Clearing the flag first makes the wait prove the service set it itself.
        prefs.edit().putBoolean("near_origin", false).commit();
        locationHost();
        service = Robolectric.buildService(LocationService.class).create().startCommand(0, 1);
        await("near_origin from the last location", () -> prefs.getBoolean("near_origin", false));

        // 20 m away the driver is still near the origin; 300 m away he has left it without
        // starting the trip.
        feed(fix(20, 0, 10), fix(300, 0, 10));
        assertFalse(prefs.getBoolean("near_origin", true));
        assertEquals("not_started", prefs.getString("trip_alert", ""));
        assertTrue(prefs.getBoolean("alerted_not_started", false));
        assertNotNull(notification(9));
    }

    @Test
    public void positionsArePostedWithTheTripAndStored() {
        running();
        StatusHelper.setStatusBusy(app);
        feed(fix(0, 0, 10));
        await("position on the server", () -> !server.positions(TRIP).isEmpty());
        Map<String, String> p = server.positions(TRIP).get(0);
        assertEquals("101", p.get("user"));
        assertEquals("busy", p.get("status"));
        // The posted latitude is the fix's, within 1e-6.
        assertEquals(FROM_LAT, Double.parseDouble(p.get("lat")), 1e-6);
        await("position stored", () -> new LocationDbHelper(app).getAll().size() == 1);
        assertEquals(TRIP, new LocationDbHelper(app).getAll().get(0).getTripId());
    }

    @Test
    public void withoutPermissionLocationIsReportedOffAndTheServiceStops() {
        tripStarted();
        locationProvider();
        // Clears the record of started services before this service is built.
        shadowOf(app).clearStartedServices();
        service = Robolectric.buildService(LocationService.class).create().startCommand(0, 1);
        awaitStatus("loc_off");
        assertEquals(0, ShadowFusedLocationApi.listenerCount());
        assertNotNull(notification(5));
        Intent stopped;
        // Skips stops of other services until LocationService's stop is found or none are left.
        do {
            stopped = shadowOf(app).getNextStoppedService();
        } while (stopped != null && !stopped.getComponent().getClassName().equals(LocationService.class.getName()));
        assertNotNull("the service was not stopped", stopped);
    }

    @Test
    public void withoutAnOpenTripTheServiceEntersTheForegroundAndStops() {
        loggedIn();
        service = Robolectric.buildService(LocationService.class).create().startCommand(0, 1);
        // Even without an open trip the service enters the foreground before stopping itself.
        assertNotNull(shadowOf(service.get()).getLastForegroundNotification());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void withLocationOffTheServiceAsksForNoUpdates() {
        tripStarted();
        locationHost();
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(false);
        service = Robolectric.buildService(LocationService.class).create().startCommand(0, 1);
        awaitStatus("loc_off");
        // Waiting until idle gives a late request for updates time to show up before the count is
        // checked.
        waitIdle();
        assertEquals(0, ShadowFusedLocationApi.listenerCount());
    }

    /** Waits the watchdog's real minute. */
    @Test
    public void aMinuteWithoutFixesRestartsTheService() throws Exception {
        running();
        // Cleared so that only a restart made after this point is found.
        shadowOf(app).clearStartedServices();
        // The deadline of 75000 ms leaves 15 s beyond the watchdog's minute; the list is checked
        // every 200 ms.
        long end = System.currentTimeMillis() + 75000;
        Intent restarted;
        while ((restarted = shadowOf(app).getNextStartedService()) == null && System.currentTimeMillis() < end) {
            Thread.sleep(200);
        }
        assertNotNull("no restart after a minute without fixes", restarted);
        assertEquals(LocationService.class.getName(), restarted.getComponent().getClassName());
        assertTrue(LocationService.isServiceRunning());
    }
}
