/*
 * Tests the web screen's activity with two shadows installed: one records postUrl calls, and the
 * other turns a scanned file into its file Uri. Before each test the five static login times are
 * zeroed through reflection and the driver is logged in. After each test, a screen that is still
 * alive is paused, stopped and destroyed. The tests call the WebView's client, its chrome client
 * and the JavaScript interface named Android directly. They then check what was recorded: the last
 * loaded URL, posts, started intents, dialogs, toasts and preferences. Queued work is run with
 * waitIdle or by idling the main looper before those checks.
 */
package com.norradex.chofer.webapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.MenuItem;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.norradex.chofer.ChoferTestBase;
import com.norradex.chofer.R;
import com.norradex.chofer.activity.MsgConvActivity;
import com.norradex.chofer.activity.NewTripActivity;
import com.norradex.chofer.activity.ProblemsActivity;
import com.norradex.chofer.activity.SettingsUserActivity;
import com.norradex.chofer.activity.StartActivity;
import com.norradex.chofer.activity.WebappActivity;
import com.norradex.chofer.activity.WebappRetryActivity;
import com.norradex.chofer.db.PostDbHelper;
import com.norradex.chofer.db.PostItem;
import com.norradex.chofer.db.TripItem;
import com.norradex.chofer.db.TripsDbHelper;
import com.norradex.chofer.helper.UpgradeHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaStore;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

/**
 * Both shadows apply to every test in the class.
 */
@Config(shadows = {WebappActivityTest.PostingWebView.class, WebappActivityTest.ScanningMediaStore.class})
public class WebappActivityTest extends ChoferTestBase {

    /** Robolectric's WebView drops postUrl: this one keeps the last post. */
    @Implements(WebView.class)
    public static class PostingWebView extends ShadowWebView {
        /**
         * The last post's URL and body, plus a count of all posts so a repeated login can be told
         * apart from the first.
         */
        String postedUrl;
        byte[] postedData;
        int postCount;

        @Implementation
        protected void postUrl(String url, byte[] postData) {
            postedUrl = url;
            postedData = postData;
            postCount++;
        }
    }

    /** The host's media store, which Robolectric lacks, scans the camera's file where it is. */
    @Implements(MediaStore.class)
    public static class ScanningMediaStore extends ShadowMediaStore {
        @Implementation
        protected static Uri scanFile(ContentResolver resolver, File file) {
            // The file's own Uri is returned as the scan result, so the test can compare it with
            // the camera's output extra.
            return Uri.fromFile(file);
        }
    }

    private ActivityController<WebappActivity> controller;
    private WebappActivity activity;
    private WebView webView;

    @Before
    public void forgetLogins() {
        // The login times are static and outlive each test's activity in the same process.
        for (int i = 1; i <= 5; i++) {
            // The fields are named loginTime1 to loginTime5; zeroing them keeps one test's logins
            // from counting toward another test's repeated-login check.
            ReflectionHelpers.setStaticField(WebappActivity.class, "loginTime" + i, 0L);
        }
        loggedIn();
    }

    @After
    public void closeScreen() {
        // Skips a screen already destroyed, including one closed through this method partway
        // through a test.
        if (controller != null && !activity.isDestroyed()) {
            controller.pause().stop().destroy();
        }
    }

    private void open() {
        // setup creates and resumes the screen, which posts the login at once.
        controller = Robolectric.buildActivity(WebappActivity.class).setup();
        activity = controller.get();
        webView = activity.findViewById(R.id.webview);
        waitIdle();
    }

    private PostingWebView web() {
        // Returns the recording shadow because the class Config registered it for WebView.
        return Shadow.extract(webView);
    }

    private WebViewClient client() {
        return shadowOf(webView).getWebViewClient();
    }

    private WebappActivity.WebAppInterface page() {
        // The page reaches the activity through the interface registered under the name Android.
        return (WebappActivity.WebAppInterface) shadowOf(webView).getJavascriptInterface("Android");
    }

    private String nextStarted() {
        Intent i = shadowOf(activity).getNextStartedActivity();
        // Returns null when nothing was started; each call consumes the intent it returns.
        return i == null ? null : i.getComponent().getClassName();
    }

    private AlertDialog dialog() {
        // Unlike the trip tests' helper, this one casts without checking, so it expects the latest
        // dialog to be an AlertDialog.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Dialog buttons answer through the main looper. */
    private void press(AlertDialog d, int which) {
        d.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String message(AlertDialog d) {
        return ((TextView) d.findViewById(android.R.id.message)).getText().toString();
    }

    private void clickDrawer(int position) {
        // Clicks the drawer row at that position, then lets its handler's queued work run.
        shadowOf((ListView) activity.findViewById(R.id.left_drawer)).performItemClick(position);
        waitIdle();
    }

    @Test
    public void opensByPostingTheLoginFormThatTheServerAnswersWithASession() throws Exception {
        open();

        // Opening the screen posts the login form as URL-encoded fields, with the driver's stored
        // name and password and rememberMe 0.
        assertEquals(server.baseUrl() + "home/login", web().postedUrl);
        String body = new String(web().postedData, StandardCharsets.UTF_8);
        assertEquals("LoginForm[username]=chofer1&LoginForm[password]=clave1&LoginForm[rememberMe]=0", body);

        // What the WebView would send: the stand-in logs the driver in and opens his session.
        HttpURLConnection c = (HttpURLConnection) new URL(web().postedUrl).openConnection();
        c.setInstanceFollowRedirects(false);
        c.setDoOutput(true);
        try (OutputStream os = c.getOutputStream()) {
            os.write(web().postedData);
        }
        assertEquals(302, c.getResponseCode());
        // The answer opens a session through a cookie and points to site/index.
        assertTrue(c.getHeaderField("Set-Cookie").startsWith("standin_session="));
        assertEquals(server.baseUrl() + "site/index", c.getHeaderField("Location"));

        // A login page later on (session lost) logs in again.
        client().onPageFinished(webView, server.baseUrl() + "home/login");
        assertEquals(2, web().postCount);
    }

    @Test
    public void ownHostLinksStayInTheWebViewOtherHostsGoToTheSystem() {
        open();
        String own = server.baseUrl() + "viajes/chofer-disponible";

        // A link on the server's own host is loaded inside the WebView and starts no intent.
        assertTrue(client().shouldOverrideUrlLoading(webView, own));
        assertEquals(own, shadowOf(webView).getLastLoadedUrl());
        assertNull(nextStarted());

        // Another host is also claimed, but it leaves the WebView's URL unchanged and goes to the
        // system as ACTION_VIEW.
        assertTrue(client().shouldOverrideUrlLoading(webView, "https://maps.example.org/ruta"));
        assertEquals(own, shadowOf(webView).getLastLoadedUrl());
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://maps.example.org/ruta", view.getDataString());
    }

    @Test
    public void forbiddenPageGoesBackToSiteIndexOnTheServersHost() {
        open();
        // Finishing on the logout page loads site/index on the server's base URL.
        client().onPageFinished(webView, server.baseUrl() + "home/logout");
        assertEquals(server.baseUrl() + "site/index", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void failedOwnHostLoadShowsTheErrorPageAndReloadPageReturns() {
        open();
        String own = server.baseUrl() + "viajes/car-ongoing";
        client().shouldOverrideUrlLoading(webView, own);

        // An error on another host does not change the page.
        client().onReceivedError(webView, request("https://cdn.example.org/x.js"), null);
        assertEquals(own, shadowOf(webView).getLastLoadedUrl());
        // An error on an own-host resource outside the main frame is ignored too.
        client().onReceivedError(webView, request(server.baseUrl() + "img/logo.png", false), null);
        assertEquals(own, shadowOf(webView).getLastLoadedUrl());

        // Only a main-frame error on the own host swaps in the bundled error page.
        client().onReceivedError(webView, request(own), null);
        assertEquals("file:///android_asset/error.html", shadowOf(webView).getLastLoadedUrl());

        // The page's reload call loads the last own-host URL again.
        page().reloadPage();
        waitIdle();
        assertEquals(own, shadowOf(webView).getLastLoadedUrl());
    }

    private static WebResourceRequest request(String url) {
        return request(url, true);
    }

    private static WebResourceRequest request(String url, boolean page) {
        // A proxy answers getUrl with the given URL and isForMainFrame with the flag; any other
        // method answers with its own name.
        return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
                new Class<?>[]{WebResourceRequest.class},
                (p, m, a) -> m.getName().equals("getUrl") ? Uri.parse(url)
                        : m.getName().equals("isForMainFrame") ? page : m.getName());
    }

    @Test
    public void sixthLoginWithin20SecondsOffersResetAndRetry() {
        open();
        // Opening already posted the first login, and this loop adds logins two to five, which
        // still raise no dialog.
        for (int i = 2; i <= 5; i++) {
            client().onPageFinished(webView, server.baseUrl() + "home/login");
        }
        assertNull(ShadowDialog.getLatestDialog());

        // The sixth login page brings up the reset-or-retry question, with reset on the positive
        // button.
        client().onPageFinished(webView, server.baseUrl() + "home/login");
        AlertDialog d = dialog();
        assertEquals(activity.getString(R.string.login_repeated_message), message(d));
        assertEquals(activity.getString(R.string.button_reset), d.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());

        // The negative button opens the retry screen and finishes this one.
        press(d, DialogInterface.BUTTON_NEGATIVE);
        assertEquals(WebappRetryActivity.class.getName(), nextStarted());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void datePickerAndTimePickerCallThePageBack() {
        open();

        // The picker's month is zero-based: month 3 from the page shows as 2.
        page().chooseDate("fecha", 2024, 3, 15);
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        assertEquals(2, date.getDatePicker().getMonth());
        // Picker month 3 comes back to the page as 4, so the page gets one-based months.
        date.updateDate(2024, 3, 20);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitIdle();
        assertEquals("javascript:appSetDateCallback('fecha', 2024, 4, 20)", shadowOf(webView).getLastLoadedUrl());

        page().chooseTime("hora", 9, 30);
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // Hours and minutes are passed back unchanged.
        time.updateTime(21, 45);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitIdle();
        assertEquals("javascript:appSetTimeCallback('hora', 21, 45)", shadowOf(webView).getLastLoadedUrl());
    }

    private void openTrip() {
        // An open trip in the local database adds the trip entry at the top of the drawer.
        TripItem trip = new TripItem();
        trip.setOpen(true);
        trip.setTripObj("{\"id\":5001}");
        new TripsDbHelper(app).addItem(trip);
    }

    @Test
    public void drawerOpensTripMessagesProblemsAndSettings() {
        // With messaging enabled and initialized the drawer has five rows; positions 0 to 3 open
        // the trip, messages, problems and settings.
        prefs.edit().putBoolean("msg_enabled", true).putBoolean("msg_initialized", true).commit();
        openTrip();
        open();

        assertEquals(5, ((ListView) activity.findViewById(R.id.left_drawer)).getAdapter().getCount());
        clickDrawer(0);
        assertEquals(NewTripActivity.class.getName(), nextStarted());
        clickDrawer(1);
        assertEquals(MsgConvActivity.class.getName(), nextStarted());
        clickDrawer(2);
        assertEquals(ProblemsActivity.class.getName(), nextStarted());
        clickDrawer(3);
        assertEquals(SettingsUserActivity.class.getName(), nextStarted());
    }

    @Test
    public void drawerGoesToTheOngoingPageOnceTheTripClosedAndWaitsForMessages() {
        prefs.edit().putBoolean("msg_enabled", true).commit();
        // With messages refused by the server, messaging never becomes initialized.
        server.refuse("messages/get-all-app");
        openTrip();
        open();

        // The trip closes after the drawer was built, so its row now loads the ongoing page
        // instead of the trip screen.
        new TripsDbHelper(app).closeAll();
        clickDrawer(0);
        assertEquals(server.baseUrl() + "viajes/car-ongoing", shadowOf(webView).getLastLoadedUrl());

        // The messages row starts nothing and shows a toast instead.
        clickDrawer(1);
        assertNull(nextStarted());
        assertEquals(activity.getString(R.string.msg_not_initialized_yet), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void resetSendsTheEmptyTokenClearsPrefsAndReturnsToStart() {
        open();
        ListView drawer = activity.findViewById(R.id.left_drawer);
        // With messaging off the drawer has two rows, and reset is at position 1.
        assertEquals(2, drawer.getAdapter().getCount()); // messaging off: problems and reset

        clickDrawer(1);
        // Two questions in a row: the first confirms the reset, and the second asks for the hard
        // reset.
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        AlertDialog kind = dialog();
        assertEquals(activity.getString(R.string.reset_hard_confirm), message(kind));
        press(kind, DialogInterface.BUTTON_POSITIVE);

        // The start screen is launched after the server call, so the test waits for it.
        await("back to the start screen", () -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(StartActivity.class.getName(), nextStarted());
        // The registration is sent with an empty token and the same device id, and every
        // preference is cleared.
        assertEquals("", server.registration(101).get("token"));
        assertEquals("device-101", server.registration(101).get("device_id"));
        assertTrue(prefs.getAll().isEmpty());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void rateCountdownAtZeroAsksToRateYesSavesRateDoneLaterRestartsCounter() {
        // From a counter of 2 the first call leaves must_rate false and the second brings it to
        // zero, which sets must_rate.
        prefs.edit().putInt("rate_counter", 2).putInt("rate_counter_incr", 30).commit();
        UpgradeHelper.onStartOrUpgrade(app);
        assertFalse(prefs.getBoolean("must_rate", false));
        UpgradeHelper.onStartOrUpgrade(app);
        assertTrue(prefs.getBoolean("must_rate", true));

        open();
        // The negative answer, later, restarts the counter at rate_counter_incr, 30, and clears
        // must_rate.
        press(dialog(), DialogInterface.BUTTON_NEGATIVE);
        assertEquals(30, prefs.getInt("rate_counter", 0));
        assertFalse(prefs.getBoolean("must_rate", true));
        // Closed here so the next open builds a fresh screen that asks again.
        closeScreen();

        prefs.edit().putBoolean("must_rate", true).commit();
        open();
        // The positive answer opens the store page and saves rate_done both on the server and
        // locally.
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals("market://details?id=com.norradex.chofer", shadowOf(activity).getNextStartedActivity().getDataString());
        await("rate_done saved in the server", () -> "1".equals(server.prefs(101).get("rate_done")));
        assertTrue(prefs.getBoolean("rate_done", false));

        // A counter of 1 reaches zero on this call, but with rate_done set must_rate stays false.
        prefs.edit().putInt("rate_counter", 1).commit();
        UpgradeHelper.onStartOrUpgrade(app);
        assertFalse(prefs.getBoolean("must_rate", false));
    }

    @Test
    public void syncErrorMenuRetriesTheQueueAndReportsTheOutcome() {
        // Four saves are queued while the server refuses them, and sync_error makes the menu item
        // visible.
        server.refuse("app/save-pref");
        for (int i = 0; i < 4; i++) {
            PostItem post = new PostItem();
            post.setUrl(server.baseUrl() + "app/save-pref");
            post.setDataString("user=101&key=k" + i + "&value=1");
            new PostDbHelper(app).insert(post);
        }
        prefs.edit().putBoolean("sync_error", true).commit();
        open();
        // The menu is built a little after setup, so the looper is run for a second before the
        // item is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // the action bar builds its menu
        // The item is read from the activity's field, which holds the menu item it shows or hides.
        MenuItem item = ReflectionHelpers.getField(activity, "mSyncErrorMenu");
        assertTrue(item.isVisible());

        // A retry against the refusing server reports the sync error in a dialog.
        shadowOf(activity).clickMenuItem(R.id.sync_error_menu);
        await("sync error reported", () -> ShadowDialog.getLatestDialog() != null);
        assertEquals(activity.getString(R.string.sync_error), message(dialog()));

        server.allow("app/save-pref");
        // Once the server accepts, the retry sends all four queued posts, shows the success toast
        // and hides the item.
        shadowOf(activity).clickMenuItem(R.id.sync_error_menu);
        await("sync reported", () -> activity.getString(R.string.sync_success).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(4, server.posts("app/save-pref").size());
        assertFalse(item.isVisible());
    }

    @Test
    public void webviewMustRefreshReloadsOnResume() {
        open();
        // A plain resume does not reload the page.
        controller.pause().resume();
        assertEquals(0, shadowOf(webView).getReloadInvocations());

        prefs.edit().putBoolean("webview_must_refresh", true).commit();
        // With webview_must_refresh set, resume reloads once and clears the flag.
        controller.pause().resume();
        assertEquals(1, shadowOf(webView).getReloadInvocations());
        assertFalse(prefs.getBoolean("webview_must_refresh", true));
    }

    @Test
    public void fileChooserHandsThePickedFileOrTheCameraPhotoToThePage() {
        open();
        // A one-slot array, so the callback lambda can hand its value back to the test.
        Uri[][] handed = new Uri[1][];
        shadowOf(webView).getWebChromeClient().onShowFileChooser(webView, value -> handed[0] = value, null);
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        // A picked file's Uri reaches the page as the only element.
        shadowOf(activity).receiveResult(chooser, android.app.Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://docs/ticket.pdf")));
        assertEquals("content://docs/ticket.pdf", handed[0][0].toString());

        // no picked file: the camera's photo, written where the chooser's camera intent said
        shadowOf(webView).getWebChromeClient().onShowFileChooser(webView, value -> handed[0] = value, null);
        chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The chooser's first initial intent is the camera, whose output extra is where the photo
        // goes.
        Intent camera = (Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        // A result with no data falls back to the camera's output Uri.
        shadowOf(activity).receiveResult(chooser, android.app.Activity.RESULT_OK, new Intent());
        assertEquals(camera.getParcelableExtra(android.provider.MediaStore.EXTRA_OUTPUT), handed[0][0]);

        // a camera that answers with no intent at all
        shadowOf(webView).getWebChromeClient().onShowFileChooser(webView, value -> handed[0] = value, null);
        chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        camera = (Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        // A null result intent falls back to the camera's output Uri as well.
        shadowOf(activity).receiveResult(chooser, android.app.Activity.RESULT_OK, null);
        assertEquals(camera.getParcelableExtra(android.provider.MediaStore.EXTRA_OUTPUT), handed[0][0]);

        // the chooser cannot be started: the page still gets its answer (none)
        shadowOf(app).checkActivities(true);
        shadowOf(webView).getWebChromeClient().onShowFileChooser(webView, value -> handed[0] = value, null);
        // The previous step left an array in the slot, so null here shows that the page was
        // answered with null.
        assertNull(handed[0]);
    }
}
