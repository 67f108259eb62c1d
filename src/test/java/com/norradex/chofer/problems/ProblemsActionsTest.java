/*
 * Tests the problems screen's actions against a local server object, one problem per test. Each
 * test sets up a registered or logged-in driver, opens a problem, and answers its dialogs or
 * fields. It then checks the message and solution pair reported, what the server received, and any
 * screen the action starts. Other tests in the class check recovering trips, tickets, re-login,
 * notification checks and signature and photo uploads. Each trip id chosen in a test decides which
 * server branch, and so which message, the action ends in.
 */
package com.norradex.chofer.problems;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import androidx.appcompat.app.AlertDialog;

import com.norradex.chofer.R;
import com.norradex.chofer.activity.CameraActivity;
import com.norradex.chofer.activity.ConfirmClientActivity;
import com.norradex.chofer.activity.LoginActivityKt;
import com.norradex.chofer.activity.NewTripActivity;
import com.norradex.chofer.activity.ProblemsActivity;
import com.norradex.chofer.activity.RegisterActivityKt;
import com.norradex.chofer.activity.WebappActivity;
import com.norradex.chofer.db.TripsDbHelper;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

public class ProblemsActionsTest extends ProblemsTestBase {

    @Test
    public void ongoingUnavailableBringsBackTheServerTripAndOpensTheTripScreen() {
        registered();
        // The server has trip 5001 open for driver 101. The action stores it locally as the open
        // trip and then opens the trip screen.
        ProblemsActivity a = run("trip", "ongoing_unavailable");
        result("ongoing_unavailable", R.string.prblm_ongoing_started, 15);
        assertEquals("101", post("location/check-send-ongoing-trip").get("user"));
        assertEquals(5001, new TripsDbHelper(app).getOpen().getTripId());
        awaitStarted(a, NewTripActivity.class);
    }

    @Test
    public void webappLoadingRestartsTheWebAppAndLoginErrorsBecomeATicket() {
        registered();
        ProblemsActivity a = run("app", "webapp_loading");
        // Restarting the web app checks the user against the server with the stored username and
        // token.
        result("webapp_loading", R.string.prblm_restart_webapp, 16);
        awaitStarted(a, WebappActivity.class);
        Map<String, String> check = post("location/check-user");
        assertEquals("chofer1", check.get("username"));
        assertEquals("token-101", check.get("token"));

        // With two login errors already counted, a web app login problem makes a ticket instead of
        // retrying, and the counter goes back to zero.
        prefs.edit().putInt("login_error_counter", 2).commit();
        run("app", "webapp_login");
        result("webapp_login", R.string.prblm_webapp_relogin_ko, 18);
        assertEquals(app.getString(R.string.prblm_webapp_relogin_ticket_title), post("location/create-ticket").get("title"));
        assertEquals(0, prefs.getInt("login_error_counter", -1));
    }

    @Test
    public void closingErrorClosesTheServersOpenTrips() {
        registered();
        run("trip", "closing_error");
        // A confirmation dialog comes first. The second argument passed to awaitDialog is 1.
        press(awaitDialog(R.string.prblm_ongoing_close_one, 1), BUTTON_POSITIVE);
        result("closing_error", R.string.prblm_ongoing_closed_ok, 20);
        assertEquals("101", post("location/close-ongoing-trips").get("user"));
        assertTrue(server.isClosed(5001));
    }

    @Test
    public void annoyingNotifSwitchesThePrefAndSavesItInTheServer() {
        loggedIn();
        run("alerts", "ongoing_annoying_notif");
        press(awaitDialog(R.string.prblm_controls_tripid_for_notif_enable), BUTTON_POSITIVE);
        // The new value of the switched preference is saved locally, sent to the server as "1",
        // and described in the solution text.
        assertTrue(prefs.getBoolean("controls_tripid_for_notif_sound", false));
        Map<String, String> saved = post("app/save-pref");
        assertEquals("controls_tripid_for_notif_sound", saved.get("key"));
        assertEquals("1", saved.get("value"));
        awaitSent("solution", () -> solution("ongoing_annoying_notif", 21) != null);
        assertEquals("New Value: true", solution("ongoing_annoying_notif", 21).get("solution_text"));
    }

    @Test
    public void ticketIsCreatedInTheServer() {
        loggedIn();
        run(null, "ticket");
        // Typing the comment alone is enough here: the ticket post carries it with the
        // unlisted-problem title and the username.
        type(R.id.comments, "El taxímetro no enciende");
        Map<String, String> ticket = post("location/create-ticket");
        assertEquals("El taxímetro no enciende", ticket.get("comments"));
        assertEquals(app.getString(R.string.prblm_unlisted_ticket_title), ticket.get("title"));
        assertEquals("chofer1", ticket.get("username"));
        awaitSent("solution", () -> solution("ticket", 19) != null);
    }

    @Test
    public void reinitializeUnregistersAndLogsInAgainKeepingTheHost() {
        registered();
        ProblemsActivity a = run("app", "reinitialize");
        // After confirming, the driver is unregistered and logged out but the host and its check
        // URL are kept. The flag marks the next login as coming after a reinitialization.
        press(awaitDialog(R.string.prblm_reinitialize_confirm), BUTTON_POSITIVE);
        Intent login = awaitStarted(a, LoginActivityKt.class);
        awaitSent("solution", () -> solution("reinitialize", 22) != null);
        assertEquals("101", solution("reinitialize", 22).get("user"));
        assertEquals("", server.registration(101).get("token"));
        assertEquals(0, prefs.getInt("user", 0));
        assertEquals(server.baseUrl(), prefs.getString("host", ""));
        // The online check URL is the server base URL followed by generate_204.
        assertEquals(server.baseUrl() + "generate_204", prefs.getString("online_check_url", ""));
        assertTrue(prefs.getBoolean("just_reinitialized", false));

        // Starting the login screen logs in again with the stored credentials and moves on to
        // registration, so user 101 is stored again.
        LoginActivityKt screen = Robolectric.buildActivity(LoginActivityKt.class, login).setup().get();
        awaitStarted(screen, RegisterActivityKt.class);
        Map<String, String> again = post("home/external-login-app");
        assertEquals("chofer1", again.get("user"));
        assertEquals("clave1", again.get("pass"));
        assertEquals(101, prefs.getInt("user", 0));
    }

    @Test
    public void ongoingRestoreReopensAClosedTrip() {
        registered();
        run("trip", "ongoing_restore");
        // Trip 5002 is closed on the server. Restoring with disposition 0 reopens it.
        type(R.id.trip, "5002");
        result("ongoing_restore", R.string.prblm_recover_started, 30);
        Map<String, String> p = post("location/check-send-closed-trip");
        assertEquals("5002", p.get("trip"));
        assertEquals("0", p.get("disposition"));
        assertFalse(server.isClosed(5002));
    }

    @Test
    public void dispositionClosedTellsWhyATripCannotBeReopened() {
        registered();
        // Each row holds a trip id, the message expected and the number passed with it to result.
        // Each id leads the server to a different reason for refusing to reopen.
        Object[][] cases = {
                {"5003", R.string.prblm_recover_closed_and_checked, 28}, {"5004", R.string.prblm_recover_closed_time, 29},
                {"5005", R.string.prblm_recover_deleted, 26}, {"5006", R.string.prblm_recover_wrong_driver, 25},
                {"5001", R.string.prblm_recover_not_closed, 27}, {"9999", R.string.prblm_recover_not_found, 24}};
        for (Object[] c : cases) {
            run("trip", "disposition_closed");
            type(R.id.trip, (String) c[0]);
            result("disposition_closed", (int) c[1], (int) c[2]);
            // This action always asks with disposition 1, unlike restore, which asks with 0.
            assertEquals("1", post("location/check-send-closed-trip").get("disposition"));
        }
    }

    @Test
    public void missingNotifsAreComparedWithWhatTheServerPushed() {
        registered();
        // The server first pushes a new-trip alert to driver 101. The check then compares the
        // alerts received with what was pushed.
        server.newTripPush(101, 5009);
        run("alerts", "ongoing_missing_notif");
        result("ongoing_missing_notif", R.string.prblm_alerts_not_received, 34);
        assertEquals("start", post("location/control-alerts-received").get("action"));

        run("alerts", "schedule_missing_notif");
        result("schedule_missing_notif", R.string.prblm_alerts_0_after_init, 32);
        assertEquals("schedule", post("location/control-alerts-received").get("action"));
    }

    @Test
    public void signErrorFetchesAnUnsignedTripToSign() {
        registered();
        ProblemsActivity a = run("signature", "sign_error");
        // The list offers only one unsigned trip, 5002. Picking it fetches the trip, stores it as
        // the trip to sign, and opens confirmation with open_to_sign set.
        AlertDialog trips = awaitView(0);
        assertEquals(1, trips.getListView().getCount());
        assertTrue(trips.getListView().getItemAtPosition(0).toString().startsWith("5002"));
        trips.getListView().performItemClick(null, 0, 0);
        result("sign_error", R.string.prblm_sign_from_server, 39);
        assertEquals("5002", post("location/get-trip").get("trip_id"));
        assertEquals(5002, new TripsDbHelper(app).getToSign().getTripId());
        assertTrue(awaitStarted(a, ConfirmClientActivity.class).getBooleanExtra("open_to_sign", false));
    }

    @Test
    public void signSendUploadsTheSavedSignature() throws Exception {
        registered();
        // These bytes are written as the saved signature file for trip 5002. The upload must carry
        // exactly the same bytes.
        byte[] png = {(byte) 0x89, 'P', 'N', 'G', 1, 2, 3};
        Files.write(new File(app.getFilesDir(), "sign_5002.png").toPath(), png);
        run("signature", "sign_send");
        awaitView(0).getListView().performItemClick(null, 0, 0);
        result("sign_send", R.string.prblm_signed_trip_sent, 42);
        awaitSent("signature saved", () -> server.hasSignature(5002));
        assertArrayEquals(png, server.photo("signature_5002"));
    }

    @Test
    public void missingPhotoOpensTheCameraForAClosedTrip() {
        registered();
        // Photos must be enabled for this action. The camera then opens for the closed trip and
        // sends the photo at once.
        prefs.edit().putBoolean("photo_enabled", true).commit();
        ProblemsActivity a = run("signature", "missing_photo");
        type(R.id.trip, "5002");
        result("missing_photo", R.string.prblm_upload_photo_msg, 41);
        assertEquals("5002", post("location/check-closed-trip").get("trip"));
        Intent camera = awaitStarted(a, CameraActivity.class);
        assertEquals(5002L, camera.getLongExtra("trip_id", 0));
        assertTrue(camera.getBooleanExtra("photo_send_immediate", false));
    }
}
