/*
 * Covers device registration, which sends the push token and installation id and then opens
 * PermissionsActivity, and that screen's version check, location requests and AlertActivity.
 * Firebase is replaced by FakeFirebase and ShadowFirebaseInstanceId, whose static token is cleared
 * after each test. Helpers wait for a started screen or for a dialog with a given message, press
 * dialog buttons and idle the main looper. askedForLocation walks through both explanation dialogs
 * up to the system's permission request, which later tests then answer through
 * onRequestPermissionsResult.
 */
package com.norradex.chofer.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.norradex.chofer.ChoferTestBase;
import com.norradex.chofer.R;
import com.norradex.chofer.activity.AlertActivity;
import com.norradex.chofer.activity.PermissionsActivity;
import com.norradex.chofer.activity.RegisterActivityKt;
import com.norradex.chofer.activity.WebappActivity;
import com.norradex.chofer.gms.FakeFirebase;
import com.norradex.chofer.gms.ShadowFirebaseInstanceId;
import com.norradex.chofer.helper.InstallationIdHelper;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.Map;

/** Device registration, the permissions gate and the alerts it raises. */
public class RegisterPermissionsTest extends ChoferTestBase {

    /**
     * Fine and background location, requested together; the background one is at index 1.
     */
    private static final String[] LOCATION = {
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION};

    @After
    public void forgetFirebase() {
        // The token is static, so it would otherwise carry into the next test.
        ShadowFirebaseInstanceId.token = null;
        FakeFirebase.forget();
    }

    private static String started(Activity activity) {
        Intent next = shadowOf(activity).getNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }

    private void awaitStarted(Activity activity, Class<?> next) {
        // peek leaves the intent in place, so started can take it and compare its class.
        await(next.getSimpleName() + " started", () -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(next.getName(), started(activity));
    }

    private AlertDialog awaitDialog(String message) {
        // Dialogs follow one another, so the wait is for the latest one that is showing with
        // exactly this message, not just any dialog.
        await("dialog " + message, () -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().isShowing()
                && message.equals(((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message))
                .getText().toString()));
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private void press(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        // Runs what the click posted before the test goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private PermissionsActivity permissions() {
        return Robolectric.buildActivity(PermissionsActivity.class).setup().get();
    }

    /** Up to the system's permission request, as a first run on SDK 35 shows it. */
    private PermissionsActivity askedForLocation() {
        PermissionsActivity activity = permissions();
        // The first explanation dialog, then a second one with the app's name formatted into it.
        press(awaitDialog(app.getString(R.string.request_location_background)), Dialog.BUTTON_POSITIVE);
        press(awaitDialog(app.getString(R.string.request_location_background_11, app.getString(R.string.app_name))),
                Dialog.BUTTON_POSITIVE);
        assertEquals(Manifest.permission.ACCESS_BACKGROUND_LOCATION,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[1]);
        // the system's permission screen, when recorded as started, is the host's and not the app's
        Intent request = shadowOf(activity).peekNextStartedActivity();
        if (request != null && "android.content.pm.action.REQUEST_PERMISSIONS".equals(request.getAction())) {
            shadowOf(activity).getNextStartedActivity();
        }
        return activity;
    }

    @Test
    @Config(shadows = ShadowFirebaseInstanceId.class)
    public void registrationSendsTokenAndDeviceAndStoresTheAnswer() {
        // The token is set before the screen is built, so registration has it from the start.
        FakeFirebase.start();
        ShadowFirebaseInstanceId.token = "push-token-1";
        prefs.edit().putInt("user", 101).commit();
        Activity activity = Robolectric.buildActivity(RegisterActivityKt.class).setup().get();
        awaitStarted(activity, PermissionsActivity.class);
        assertTrue(activity.isFinishing());

        // What the server received for user 101.
        Map<String, String> registration = server.registration(101);
        assertEquals("push-token-1", registration.get("token"));
        assertEquals(InstallationIdHelper.id(app), registration.get("device_id"));
        assertEquals(app.getPackageName(), registration.get("pckg_name"));
        assertEquals("push-token-1", prefs.getString("token", ""));
        assertTrue(prefs.getBoolean("sentTokenToServer", false));
        assertTrue(prefs.getBoolean("msg_enabled", false));
        assertEquals(15, prefs.getInt("alive_interval", 0));
        assertFalse(prefs.getBoolean("audio_immediate_notification", true));
        JobScheduler jobs = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // An alive_interval of 15 minutes becomes a job interval of 15 * 60 * 1000 = 900,000 ms.
        assertEquals(15 * 60 * 1000L, jobs.getAllPendingJobs().get(0).getIntervalMillis());
        assertEquals(1, prefs.getInt("current_version", 0));
    }

    /** On a first start the token may not be there yet (onNewToken registers it later). */
    @Test
    @Config(shadows = ShadowFirebaseInstanceId.class)
    public void registrationWithoutATokenYetStillGoesOn() {
        // No token is set, so registration goes on without one.
        FakeFirebase.start();
        prefs.edit().putInt("user", 101).commit();
        Activity activity = Robolectric.buildActivity(RegisterActivityKt.class).setup().get();
        awaitStarted(activity, PermissionsActivity.class);
        assertEquals(InstallationIdHelper.id(app), server.registration(101).get("device_id"));
        // The default is true, so passing proves sentTokenToServer was stored as false.
        assertFalse(prefs.getBoolean("sentTokenToServer", true));
    }

    /** Leaving and coming back during the wait resumes the screen again: still one registration. */
    @Test
    @Config(shadows = ShadowFirebaseInstanceId.class)
    public void resumingDuringTheWaitRegistersOnce() {
        FakeFirebase.start();
        prefs.edit().putInt("user", 101).commit();
        ActivityController<RegisterActivityKt> register = Robolectric.buildActivity(RegisterActivityKt.class).setup();
        // Pausing and resuming during the wait resumes the screen a second time.
        register.pause().resume();
        awaitStarted(register.get(), PermissionsActivity.class);
        waitIdle();
        // Still a single registration post after both resumes.
        assertEquals(1, server.posts("home/external-register-token").size());
        // Nor was a second screen started.
        assertNull(started(register.get()));
    }

    @Test
    public void grantedLocationLeadsToTheWebapp() {
        loggedIn();
        PowerManager power = (PowerManager) app.getSystemService(Context.POWER_SERVICE);
        // Marks the app as exempt from battery optimizations before the screen checks it.
        shadowOf(power).setIgnoringBatteryOptimizations(app.getPackageName(), true);
        PermissionsActivity activity = askedForLocation();
        // The version check carries the agency id as id_societe.
        assertEquals("7", server.posts("app/chofer-version").get(0).get("id_societe"));
        shadowOf(app).grantPermissions(LOCATION);
        // Request code 1 and both permissions granted, as the system would answer.
        activity.onRequestPermissionsResult(1, LOCATION,
                new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        awaitStarted(activity, WebappActivity.class);
    }

    @Test
    public void refusedLocationOpensTheAlertWhenLocationIsRequired() {
        loggedIn();
        // With location required, refusing it cannot be passed over.
        prefs.edit().putBoolean("location_all_the_time", true).commit();
        PermissionsActivity activity = askedForLocation();
        shadowOf(app).denyPermissions(LOCATION);
        activity.onRequestPermissionsResult(1, LOCATION,
                new int[] {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertEquals(AlertActivity.class.getName(), started(activity));
        // Forward 3 is the alert whose action opens the app's details settings, as
        // alertActsOnItsForward shows.
        assertEquals(3, prefs.getInt("alert_forward", -1));
        assertEquals(app.getString(R.string.not_allowed_location), prefs.getString("alert_message", ""));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void serverDownShowsRetryThatStartsAgain() {
        loggedIn();
        // A refused version check makes the screen show its retry button.
        server.refuse("app/chofer-version");
        PermissionsActivity activity = permissions();
        View retry = activity.findViewById(R.id.retryButton);
        await("retry button", () -> retry.getVisibility() == View.VISIBLE);
        server.allow("app/chofer-version");
        retry.performClick();
        // The button hides as soon as it is pressed, before the new check answers.
        assertEquals(View.GONE, retry.getVisibility());
        awaitDialog(app.getString(R.string.request_location_background));
    }

    @Test
    public void answerLackingAFieldShowsRetry() {
        loggedIn();
        server.currentVersion = 2;
        // Version 2 without the mandatory field is an incomplete answer, so retry is shown.
        server.currentMandatory = null;
        View retry = permissions().findViewById(R.id.retryButton);
        await("retry button", retry::isShown);
    }

    @Test
    public void newerVersionAsksForUpdateAndOnlyTheOptionalOneCanWait() {
        loggedIn();
        server.currentVersion = 2;
        permissions();
        // For an optional update the negative button lets the driver wait, and the location
        // request follows.
        press(awaitDialog(app.getString(R.string.new_version_no_date)), Dialog.BUTTON_NEGATIVE);
        awaitDialog(app.getString(R.string.request_location_background));

        // A minimum of 2 makes the update mandatory: there is no button to wait, and update opens
        // the store page for this package.
        server.minimumVersion = 2;
        PermissionsActivity mandatory = permissions();
        AlertDialog dialog = awaitDialog(app.getString(R.string.new_version_no_date));
        assertEquals(View.GONE, dialog.getButton(Dialog.BUTTON_NEGATIVE).getVisibility());
        press(dialog, Dialog.BUTTON_POSITIVE);
        Intent store = shadowOf(mandatory).getNextStartedActivity();
        assertEquals("market://details?id=" + app.getPackageName(), store.getDataString());
    }

    @Test
    public void appNotForTheAgencySaysSo() {
        loggedIn();
        server.appForAgency = false;
        permissions();
        // The message has the agency name formatted in; the negative button lets the flow go on.
        press(awaitDialog(app.getString(R.string.not_for_this_agency, "Remises Norte")), Dialog.BUTTON_NEGATIVE);
        awaitDialog(app.getString(R.string.request_location_background));
    }

    @Test
    public void alertActsOnItsForward() {
        // Expected action per forward value, indexed by it; forwards 1 and 2 are not run here, so
        // they hold null.
        String[] actions = {Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, null, null,
                Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Intent.ACTION_DELETE};
        for (int forward : new int[] {0, 3, 4}) {
            prefs.edit().putString("alert_title", "Chofer").putString("alert_message", "texto " + forward)
                    .putInt("alert_forward", forward).putString("alert_argument", "com.norradex.chofer.other")
                    .commit();
            Activity alert = Robolectric.buildActivity(AlertActivity.class).setup().get();
            assertEquals("texto " + forward,
                    ((TextView) alert.findViewById(R.id.alertMessage)).getText().toString());
            alert.findViewById(R.id.alertActionButton).performClick();
            Intent action = shadowOf(alert).getNextStartedActivity();
            assertEquals(actions[forward], action.getAction());
            if (forward == 4) {
                // The data is "package:" followed by alert_argument.
                assertEquals("package:com.norradex.chofer.other", action.getDataString());
            }
            alert.findViewById(R.id.alertOkButton).performClick();
            // OK returns to the permissions screen and closes the alert.
            assertEquals(PermissionsActivity.class.getName(), started(alert));
            assertTrue(alert.isFinishing());
        }
    }
}
