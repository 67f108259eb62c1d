/*
 * Checks StatusHelper's transitions against the preferences they write and the statuses the server
 * receives. Both tests start trip 5001 through tripStarted first. One test walks the statuses in
 * order and compares the server's full list at the end. The other test shows that starting the
 * same trip again keeps its status, while starting a different trip resets it.
 */
package com.norradex.chofer.trip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.norradex.chofer.helper.StatusHelper;
import com.norradex.chofer.helper.TripHelper;

import org.junit.Test;

import java.util.List;
import java.util.Map;

/** The trip status rules the screen, the service and the closing rest on. */
public class StatusHelperTest extends TripTestBase {

    @Test
    public void statusesAndTheirTimeStamps() {
        tripStarted();
        StatusHelper.setStatusOnWay(app);
        assertTrue(StatusHelper.isOnWay(prefs));
        assertFalse(StatusHelper.isBusy(prefs));

        StatusHelper.setStatusBusy(app);
        // Becoming busy stamps the start time in milliseconds.
        long busyMs = prefs.getLong("time_status_busy_ms", 0);
        assertTrue(busyMs > 0);
        assertFalse(StatusHelper.isWait(prefs));
        StatusHelper.setStatusDoorOn(app);
        assertTrue(StatusHelper.isBusy(prefs) && StatusHelper.isWait(prefs));
        StatusHelper.setStatusWaitOff(app);
        assertTrue(StatusHelper.isBusy(prefs) && !StatusHelper.isWait(prefs));
        // The door wait and its end leave the busy start time unchanged.
        assertEquals(busyMs, prefs.getLong("time_status_busy_ms", 0)); // a wait keeps the start

        StatusHelper.setStatusFree(app);
        assertFalse(StatusHelper.isBusy(prefs));
        assertTrue(prefs.getLong("time_status_free_ms", 0) >= busyMs);
        // The free time is also kept as text in yyyy-MM-dd HH:mm:ss form.
        assertTrue(prefs.getString("time_status_free", "").matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));

        // busy again clears the end time; closing while busy stamps it
        StatusHelper.setStatusBusy(app);
        // Going busy again empties the free time.
        assertEquals("", prefs.getString("time_status_free", "x"));
        // Closing while busy sets the status to free, stamps the free time and marks the trip
        // closed.
        StatusHelper.closeTrip(app);
        assertEquals(StatusHelper.STATUS_FREE, StatusHelper.getStatus(prefs));
        assertTrue(prefs.getLong("time_status_free_ms", 0) > 0);
        assertTrue(prefs.getBoolean("closed", false));

        // That makes eight: received from tripStarted, then one per call, with closeTrip sending
        // the last free.
        await("statuses on the server", () -> server.statuses(TRIP).size() == 8);
        assertEquals(List.of("received", "on_way", "busy", "door_on", "wait_off", "free", "busy", "free"),
                server.statuses(TRIP));
    }

    @Test
    public void aNewTripStartsOverTheSameTripKeepsItsStatus() {
        tripStarted();
        StatusHelper.setStatusBusy(app);
        // Starting the same trip id again leaves the busy status as it was.
        tripStarted(); // the same trip again (service restart, resend)
        assertEquals(StatusHelper.STATUS_BUSY, StatusHelper.getStatus(prefs));

        loggedIn();
        Map<String, String> push = server.newTripPush(101, 5006);
        // A different trip, 5006, resets the status to received, zeroes the busy time and replaces
        // the stored trip id.
        TripHelper.startTrip(app, push.get("trip_obj"), push.get("params_obj"),
                push.get("route_obj"), push.get("price_list"), push.get("price_list2"), false);
        assertEquals(StatusHelper.STATUS_RECEIVED, StatusHelper.getStatus(prefs));
        assertEquals(0, prefs.getLong("time_status_busy_ms", -1));
        assertEquals(5006, prefs.getLong("trip_id", 0));
    }
}
