/*
 * Drives the launcher, the login screen, its hidden settings screen and the forgotten password
 * screen through Robolectric against the test server. Helpers build an activity up to resumed,
 * read the next screen an activity started, wait for the alert a screen shows after its post and
 * press its OK button. Answers to posts arrive asynchronously, so tests wait for the started
 * screen, alert or toast before asserting. A refused login must leave the screen open and store no
 * user.
 */
package com.norradex.chofer.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.norradex.chofer.ChoferTestBase;
import com.norradex.chofer.R;
import com.norradex.chofer.activity.ForgotActivityKt;
import com.norradex.chofer.activity.LoginActivityKt;
import com.norradex.chofer.activity.RegisterActivityKt;
import com.norradex.chofer.activity.SettingsActivity;
import com.norradex.chofer.activity.StartActivity;
import com.norradex.chofer.helper.AppConstantHost;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The launcher, the login screen, its hidden settings and the forgotten password screen. */
public class LoginTest extends ChoferTestBase {

    private Activity screen(Class<? extends Activity> type) {
        // setup() runs the activity through create, start and resume before it is returned.
        return Robolectric.buildActivity(type).setup().get();
    }

    private String nextScreen(Activity activity) {
        // getNextStartedActivity takes the intent off the list, so a second call sees the next
        // one; null means nothing was started.
        Intent next = shadowOf(activity).getNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }

    /** Waits for the alert the screen shows after its post and returns its message. */
    private String alertMessage() {
        Dialog[] shown = new Dialog[1];
        // The array cell lets the lambda keep the dialog it found; isShowing skips a dialog that
        // was already dismissed.
        await("an alert", () -> (shown[0] = ShadowDialog.getLatestDialog()) != null && shown[0].isShowing());
        return ((TextView) shown[0].findViewById(android.R.id.message)).getText().toString();
    }

    private void pressOk() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs what the click posted, such as closing the dialog or
        // finishing the screen.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Activity login(String user, String pass) {
        Activity activity = screen(LoginActivityKt.class);
        ((EditText) activity.findViewById(R.id.userText)).setText(user);
        ((EditText) activity.findViewById(R.id.passText)).setText(pass);
        activity.findViewById(R.id.loginButton).performClick();
        return activity;
    }

    @Test
    public void startGoesToLoginWithoutStoredLoginAndToRegistrationWithIt() {
        // With no stored login, the launcher opens the login screen.
        assertEquals(LoginActivityKt.class.getName(), nextScreen(screen(StartActivity.class)));
        loggedIn();
        Activity start = screen(StartActivity.class);
        assertEquals(RegisterActivityKt.class.getName(), nextScreen(start));
        assertTrue(start.isFinishing());
    }

    @Test
    public void driverLoginStoresPrefsAndGoesToRegistration() {
        // The password is typed with spaces around it; the server and the preferences both get it
        // trimmed.
        Activity activity = login("chofer1", " clave1 ");
        // peek leaves the intent in place, so nextScreen can still take it.
        await("registration started", () -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(RegisterActivityKt.class.getName(), nextScreen(activity));
        assertTrue(activity.isFinishing());
        assertEquals("clave1", server.posts("home/external-login-app").get(0).get("pass"));
        assertEquals(101, prefs.getInt("user", 0));
        assertEquals("Juan Pérez", prefs.getString("name", ""));
        assertEquals("Remises Norte", prefs.getString("agency", ""));
        assertEquals(7, prefs.getInt("agencyId", 0));
        assertEquals("chofer1", prefs.getString("username", ""));
        assertEquals("clave1", prefs.getString("password", ""));
        assertTrue(prefs.getBoolean("disable_bat_optimiz", false));
        // Unlike the login with extras below, this account leaves location_all_the_time false.
        assertFalse(prefs.getBoolean("location_all_the_time", true));
        await("toast", () -> ShadowToast.getLatestToast() != null);
        assertEquals(app.getString(R.string.login_success), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void loginWithExtrasLogsInByItself() {
        // With both extras set, the screen logs in when it is created, without a button press.
        Intent intent = new Intent(app, LoginActivityKt.class)
                .putExtra(LoginActivityKt.USERNAME, "chofer2").putExtra(LoginActivityKt.PASSWORD, "clave2");
        Activity activity = Robolectric.buildActivity(LoginActivityKt.class, intent).setup().get();
        await("registration started", () -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(RegisterActivityKt.class.getName(), nextScreen(activity));
        assertEquals(102, prefs.getInt("user", 0));
        assertTrue(prefs.getBoolean("location_all_the_time", false));
    }

    @Test
    public void refusedLoginsShowWhyAndStay() {
        Activity wrong = login("chofer1", "nope");
        assertEquals("Usuario o contraseña incorrectos", alertMessage());
        // Dismissing it makes the next alertMessage wait for the new alert instead of returning
        // this one.
        ShadowDialog.getLatestDialog().dismiss();

        Activity operator = login("operador", "oper1");
        assertEquals(app.getString(R.string.login_not_driver), alertMessage());
        ShadowDialog.getLatestDialog().dismiss();

        // With the server down the failed connection shows login_wrong_data.
        server.stop();
        Activity down = login("chofer1", "clave1");
        assertEquals(app.getString(R.string.login_wrong_data), alertMessage());

        for (Activity a : new Activity[] {wrong, operator, down}) {
            assertNull(nextScreen(a));
            assertFalse(a.isFinishing());
        }
        // None of the refused logins stored a user.
        assertEquals(0, prefs.getInt("user", 0));
    }

    @Test
    public void sixAlternatePressesOpenSettingsWhereTheHostIsChanged() {
        Activity login = screen(LoginActivityKt.class);
        // Five alternating presses, then left twice in a row: the repeated press resets the count,
        // so settings does not open.
        int[] broken = {R.id.leftButton, R.id.rightButton, R.id.leftButton,
                R.id.rightButton, R.id.leftButton, R.id.leftButton};
        for (int id : broken) {
            login.findViewById(id).performClick();
        }
        assertNull("a repeated press starts the count again", nextScreen(login));
        // Six strictly alternating presses starting with left open the settings screen.
        for (int i = 0; i < 6; i++) {
            login.findViewById(i % 2 == 0 ? R.id.leftButton : R.id.rightButton).performClick();
        }
        assertEquals(SettingsActivity.class.getName(), nextScreen(login));

        Activity settings = screen(SettingsActivity.class);
        EditText host = settings.findViewById(R.id.hostText);
        assertEquals(server.baseUrl(), host.getText().toString());
        host.setText(server.baseUrl() + "other");
        settings.findViewById(R.id.saveButton).performClick();
        // After saving, getHost builds every URL on the new host, such as that host followed by
        // /home/login.
        assertEquals(server.baseUrl() + "other/home/login", AppConstantHost.getHost(app, "home/login"));
        assertTrue(settings.isFinishing());
    }

    @Test
    public void forgotAnswersBothWaysAndOkOnSuccessReturns() {
        Activity login = screen(LoginActivityKt.class);
        login.findViewById(R.id.forgotText).performClick();
        assertEquals(ForgotActivityKt.class.getName(), nextScreen(login));

        Activity forgot = screen(ForgotActivityKt.class);
        ((EditText) forgot.findViewById(R.id.userText)).setText("chofer1");
        ((EditText) forgot.findViewById(R.id.emailText)).setText("otro@example.com");
        forgot.findViewById(R.id.forgotButton).performClick();
        // A user and email that do not match get the error message.
        assertEquals(app.getString(R.string.forgot_error_message), alertMessage());
        Dialog error = ShadowDialog.getLatestDialog();
        // OK on the error keeps the screen open for another try.
        pressOk();
        assertFalse(forgot.isFinishing());

        ((EditText) forgot.findViewById(R.id.emailText)).setText("juan.perez@example.com");
        forgot.findViewById(R.id.forgotButton).performClick();
        // The error dialog is still the latest one, so the wait is for a different dialog before
        // its message is read.
        await("second alert", () -> ShadowDialog.getLatestDialog() != error);
        assertEquals(app.getString(R.string.forgot_success_message), alertMessage());
        pressOk();
        assertTrue(forgot.isFinishing());
        // Index 1 is the second request; index 0 is the refused one.
        assertEquals("juan.perez@example.com",
                server.posts("home/external-request-password-reset-app").get(1).get("email"));
    }
}
