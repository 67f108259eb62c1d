/*
 * Checks that the connection and user checks stop a problems-screen server action at the first
 * failure, and what each failure leaves behind. Each case opens the app node and clicks
 * webapp_loading through run. It then uses result to wait for the message dialog and for the
 * matching solution code to be posted to the server, and presses OK. The user cases also check
 * that the app clears the stored user and starts LoginActivityKt with the username filled in.
 */
package com.norradex.chofer.problems;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.norradex.chofer.R;
import com.norradex.chofer.activity.LoginActivityKt;
import com.norradex.chofer.activity.ProblemsActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowNetworkInfo;

/** The connection and user checks every server action runs first (webapp_loading as the carrier). */
public class ProblemsChecksTest extends ProblemsTestBase {

    @Test
    public void noNetworkOfflineAndServerDownStopBeforeTheUserCheck() {
        registered();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the device look disconnected, so only the disconnected
        // dialog appears and no probe is sent.
        shadowOf(cm).setActiveNetworkInfo(null);
        run("app", "webapp_loading");
        press(awaitDialog(R.string.prblm_conn_disconnected), DialogInterface.BUTTON_POSITIVE);
        // Refused and accepted generate_204 requests are added together, so any probe attempt at
        // all would fail this check.
        assertEquals(0, server.refusedCount("generate_204") + server.posts("generate_204").size());

        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // Wifi is connected but the probe is refused, so the result is offline_wifi with solution
        // code 3, after exactly one refused probe.
        server.refuse("generate_204");
        run("app", "webapp_loading");
        result("webapp_loading", R.string.prblm_conn_offline_wifi, 3);
        assertEquals(1, server.refusedCount("generate_204"));

        server.allow("generate_204");
        // The probe now passes and location/ping is refused, giving code 5; check-user never being
        // posted shows the action stopped before the user check.
        server.refuse("location/ping");
        run("app", "webapp_loading");
        result("webapp_loading", R.string.prblm_conn_karbooking_offline, 5);
        assertTrue(server.posts("location/check-user").isEmpty());
    }

    @Test
    public void userProblemsReinitializeTheApp() {
        // Row layout: user id, username and password for registered, a pref key to overwrite with
        // "otro" (null for none), the expected message, and its solution code; row two, for
        // example, logs chofer1 in with the wrong password and expects login_ko with code 10.
        Object[][] cases = {
                {103, "chofer3", "clave3", null, R.string.prblm_user_inactive, 8},
                {101, "chofer1", "otra", null, R.string.prblm_user_login_ko, 10},
                {101, "chofer1", "clave1", "device_id", R.string.prblm_user_device_ko, 7},
                {101, "chofer1", "clave1", "token", R.string.prblm_user_token_ko, 9}};
        for (Object[] c : cases) {
            registered((int) c[0], (String) c[1], (String) c[2]);
            // commit writes synchronously, so the changed value is in place before the activity
            // opens.
            if (c[3] != null) prefs.edit().putString((String) c[3], "otro").commit();
            ProblemsActivity a = run("app", "webapp_loading");
            result("webapp_loading", (int) c[4], (int) c[5]);
            Intent login = awaitStarted(a, LoginActivityKt.class);
            assertEquals(c[1], login.getStringExtra("username"));
            // getInt returns its default 0 here, which shows the stored user was removed or
            // zeroed.
            assertEquals(0, prefs.getInt("user", 0));
        }
    }
}
