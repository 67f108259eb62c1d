package com.norradex.chofer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.norradex.chofer.gms.FakeGmsServiceBroker;
import com.norradex.chofer.gms.FakeGoogleMap;
import com.norradex.chofer.gms.ShadowFusedLocationApi;
import com.norradex.chofer.gms.ShadowGooglePlayServicesUtilLight;
import com.norradex.chofer.gms.ShadowSupportMapFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.function.BooleanSupplier;

import standin.StandInServer;

/**
 * Each test gets a fresh stand-in server on this machine, the app's "host" setting (and the other
 * outside addresses the app reads from settings) pointed at it, and the Play services host played
 * by the shadows of ../shared/HOST.md.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowGooglePlayServicesUtilLight.class, ShadowFusedLocationApi.class,
        ShadowSupportMapFragment.class})
public abstract class ChoferTestBase {
    protected StandInServer server;
    protected Application app;
    protected SharedPreferences prefs;

    @Before
    public void startServer() throws Exception {
        server = new StandInServer();
        server.start();
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        prefs.edit().putString("host", server.baseUrl())
                .putString("online_check_url", server.baseUrl() + "generate_204")
                .putString("directions_url", server.baseUrl() + "directions/json")
                .commit();
    }

    @After
    public void stopServer() throws Exception {
        waitIdle();
        server.stop();
        ShadowGooglePlayServicesUtilLight.reset();
        ShadowFusedLocationApi.reset();
        FakeGoogleMap.reset();
        ShadowSupportMapFragment.delayMs = 0;
        FakeGmsServiceBroker.forgetBindings();
    }

    /** The prefs a driver's login and registration leave (LoginActivity.kt:127-135, RegisterHelper). */
    protected void loggedInAs(int userId, String user, String password) {
        prefs.edit().putInt("user", userId).putString("username", user).putString("password", password)
                .putString("name", user).putString("agency", "Remises Norte").putInt("agencyId", 7)
                .putString("device_id", "device-" + userId).putString("token", "token-" + userId)
                .commit();
    }

    /** The Play services host answers the location client (its fused provider played by ShadowFusedLocationApi). */
    protected void locationProvider() {
        new FakeGmsServiceBroker("com.google.android.gms.location.internal.IGoogleLocationManagerService")
                .register(app, "com.google.android.location.internal.GoogleLocationManagerService.START");
    }

    /** chofer1 of the stand-in's data. */
    protected void loggedIn() {
        loggedInAs(101, "chofer1", "clave1");
    }

    /** Runs the main looper until the condition holds, for at most 15 s (posts go on other threads). */
    protected void await(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for: " + what);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Lets background work settle: the main looper idled for a short while. */
    protected void waitIdle() {
        long end = System.currentTimeMillis() + 300;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
