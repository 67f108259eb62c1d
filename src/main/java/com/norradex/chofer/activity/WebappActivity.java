/*
 * Runs the app's web interface inside a WebView, framed by a navigation drawer and an options
 * menu. onCreate sets up the WebView, its two clients and a JavaScript bridge, then starts the
 * first page load through login, which either posts the stored credentials or opens a saved URL.
 * AppWebViewClient keeps navigation on the app host, logs in again whenever a login page finishes
 * loading, and swaps failed app pages for a local error page that the bridge's reloadPage can
 * leave. File inputs in the page go through openImageChooserActivity and come back through
 * onActivityResult to whichever upload callback is pending. EventBus events, received only between
 * onStart and onStop, drive the sync-error menu item and the retry progress bar.
 */
package com.norradex.chofer.activity;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.ClipData;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.drawerlayout.widget.DrawerLayout;

import com.norradex.chofer.R;
import com.norradex.chofer.db.TripItem;
import com.norradex.chofer.db.TripsDbHelper;
import com.norradex.chofer.helper.AppConstantHost;
import com.norradex.chofer.helper.DrawerItem;
import com.norradex.chofer.helper.DrawerListAdapter;
import com.norradex.chofer.helper.EventSyncFinished;
import com.norradex.chofer.helper.EventSyncStatusChanged;
import com.norradex.chofer.helper.LogHelper;
import com.norradex.chofer.helper.RegisterHelperKt;
import com.norradex.chofer.helper.ServerPostQueue;
import com.norradex.chofer.helper.UpgradeHelper;
import com.norradex.chofer.helper.Util;
import com.norradex.chofer.service.MessagesService;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import pub.devrel.easypermissions.EasyPermissions;

/**
 * The most recently created instance is kept in mWebappActivity so finishIfRunning can close it
 * from outside.
 */
public class WebappActivity extends AppCompatActivity {

    private final static String TAG = "WebappActivity";
    /**
     * Also used as the request code for the messages and settings screens. onActivityResult
     * returns early unless an upload callback is pending, so their results have no effect there.
     */
    private final static int FILE_CHOOSER_RESULT_CODE = 1;
    /**
     * Static, so its value is shared by every instance in the process. onCreate sets it to true;
     * it is cleared when the repeated-login check trips or when no username is stored.
     * onPageFinished reads it to choose between logging in again and closing the activity.
     */
    private static boolean allowLogin = true;
    /**
     * loginTime1 to loginTime5 hold the start times, in epoch milliseconds, of the last five login
     * posts, newest first; login shifts them down on each post. A value of 0 means fewer than five
     * posts have been made in this process.
     */
    private static long loginTime1;
    private static long loginTime2;
    private static long loginTime3;
    private static long loginTime4;
    private static long loginTime5;
    /**
     * Set by retrySync and cleared by the EventSyncFinished handler. Only while it is true is a
     * sync result shown to the user.
     */
    private boolean waitingSyncFinish = false;
    private DrawerLayout mDrawerLayout;
    private ListView mDrawerList;
    private ActionBarDrawerToggle mDrawerToggle;
    /**
     * The option fields hold the drawer positions assigned by getItems. An entry that is not shown
     * gets -1, which never matches a list position, since positions start at 0.
     */
    private int optionResetApp;
    private int optionSettings;
    private int optionMessages;
    private int optionProblems;
    private int optionGotoTrip;
    private Menu mOptionsMenu;
    /**
     * Null until onCreateOptionsMenu runs; showProgressMenuIfSyncError does nothing until then.
     */
    private MenuItem mSyncErrorMenu;
    /**
     * Set in onCreate and cleared in onDestroy, but only while it still points to the instance
     * being destroyed.
     */
    private static WebappActivity mWebappActivity;
    /**
     * The last app URL recorded just before the error page was loaded; reloadPage returns to it.
     */
    private String mCurrentUrl;
    /**
     * Target file of the camera capture, used as the result when the chooser returns without data.
     */
    private Uri mCapturedImageURI = null;

    /**
     * Both lists are compared with contains in onPageFinished, so a URL must equal an entry
     * exactly, including scheme and host.
     */
    private static List<String> loginPages = Arrays.asList(AppConstantHost.LOGIN_PAGES);
    private static List<String> forbiddenPages = Arrays.asList(AppConstantHost.FORBIDDEN_PAGES);

    /**
     * uploadMessage serves the older openFileChooser entry points and uploadMessageAboveL serves
     * onShowFileChooser. Each callback is answered once and then set to null.
     */
    private ValueCallback<Uri> uploadMessage;
    private ValueCallback<Uri[]> uploadMessageAboveL;
    private WebView myWebView;
    /**
     * Shown while retrySync waits for its result and while unregisterAndLogin runs.
     */
    private ProgressBar retryProgressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_webapp);

        // Lets the static finishIfRunning reach this activity.
        mWebappActivity = this;
        mSyncErrorMenu = null;

        mDrawerLayout = findViewById(R.id.drawer_layout);
        mDrawerList = findViewById(R.id.left_drawer);

        // sombra drawer
        mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, Gravity.START);

        mDrawerToggle = new ActionBarDrawerToggle(
                this,                  /* host Activity */
                mDrawerLayout,         /* DrawerLayout object */
                R.string.drawer_open,  /* "open drawer" description for accessibility */
                R.string.drawer_close  /* "close drawer" description for accessibility */
        );
        // With the toggle as listener, the drawer icon follows the drawer as it opens and closes.
        mDrawerLayout.setDrawerListener(mDrawerToggle);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        // Aligns the toggle's indicator with the drawer's current state.
        mDrawerToggle.syncState();

        myWebView = findViewById(R.id.webview);
        // Each launch starts with no cached content and no back history, so onKeyDown's canGoBack
        // begins false.
        myWebView.clearCache(true);
        myWebView.clearHistory();

        WebAppInterface webAppInterface = new WebAppInterface(this);
        // The page reaches WebAppInterface as the JavaScript object "Android"; only its
        // @JavascriptInterface methods are callable from the page.
        myWebView.addJavascriptInterface(webAppInterface, "Android");
        myWebView.setWebChromeClient(new WebChromeClientKb());

        retryProgressBar = findViewById(R.id.retryProgressBar);

        ProgressBar progressBar = findViewById(R.id.progressBar);
        final WebSettings webSettings = myWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);

        // The WebView stores neither form data nor passwords; credentials come only from
        // preferences in login.
        webSettings.setSaveFormData(false);
        webSettings.setSavePassword(false);
        webSettings.setUserAgentString(Util.getUserAgent(this));
        // The client receives the page progress bar and controls its visibility from then on.
        myWebView.setWebViewClient(new AppWebViewClient(progressBar));

        // Reset for each new instance, so an earlier instance that disabled re-login doesn't block
        // this one. The static timestamps are not reset, so the repeated-login check still covers
        // recent posts.
        allowLogin = true;
        // The first page load starts here, as a POST to the login endpoint or as a plain load of
        // goto_url.
        login(myWebView, this);

        LogHelper.getInstance(this).logInfo(TAG, "onCreate", "called");
        // Both run after the first load has been requested, so the page loads while the dialog
        // shows or messages are fetched.
        showRateDialog();
        checkMessages();
        LogHelper.getInstance(this).logInfo(TAG, "onCreate", "finished");
    }

    /**
     * Builds a form body from the stored username and password and posts it to the login endpoint.
     * Every post is recorded in the five-slot history. If the fifth most recent post is less than
     * 20 seconds old, a blocking dialog appears and automatic re-login is turned off, but the post
     * is still sent. With no stored username, the goto_url page is loaded instead.
     */
    private void login(WebView view, ContextWrapper contextWrapper) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(contextWrapper);

        String username = prefs.getString("username", "");
        String password = prefs.getString("password", "");
        try {
            // Percent-encoding keeps characters such as & and = in the credentials from splitting
            // the form fields. UTF-8 support is required on every Java platform, so the catch
            // block is not reached in practice.
            username = URLEncoder.encode(username, "utf-8");
            password = URLEncoder.encode(password, "utf-8");
        } catch (UnsupportedEncodingException e) {
            // ignore exception
        }

        // Set up the params
        if (!username.equals("")) {
            // Before the shift below, loginTime5 holds the fifth most recent post.
            byte[] postData;

            // Example: posts at 0, 3, 6, 9 and 12 seconds fill all five slots, leaving loginTime5
            // at 0 s. A sixth post at 15 s gives a difference of 15000 ms, below 20000, so the
            // error path runs. A post at 25 s would give 25000 ms and pass.
            long currLoginTime = (new Date()).getTime();
            if ((loginTime5 > 0) && ((currLoginTime-loginTime5) < 20*1000)) {
                // Error, 5 conexiones en menos de 20 segundos.
                try {
                    LogHelper.getInstance(contextWrapper).logInfo(TAG, "login", "Login Error!");
                    // Once cleared, the next login page to finish loading closes the activity
                    // after a short pause instead of logging in again.
                    allowLogin = false;
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(contextWrapper);
                    // Not cancellable, so the user has to choose reset (unregister and restart) or
                    // retry (open the retry screen and close this one).
                    alertDialogBuilder
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .setTitle(R.string.login_error_title)
                            .setMessage(R.string.login_repeated_message)
                            .setCancelable(false)
                            .setPositiveButton(R.string.button_reset, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,int id) {
                                    LogHelper.getInstance(WebappActivity.this).logInfo(TAG, "login", "reset");
                                    unregisterAndLogin(contextWrapper);
                                }
                            })
                            .setNegativeButton(R.string.button_retry, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,int id) {
                                    LogHelper.getInstance(WebappActivity.this).logInfo(TAG, "login", "retry");
                                    Util.startActivity(TAG, WebappActivity.this, WebappRetryActivity.class);
                                    WebappActivity.this.finish();
                                }
                            });
                    alertDialogBuilder.show();

                    // Counts every time the check trips; the total survives restarts because it is
                    // stored in preferences.
                    int loginErrorCounter = prefs.getInt("login_error_counter", 0);
                    prefs.edit().putInt("login_error_counter", loginErrorCounter+1).apply();
                } catch (Exception e) {
                    LogHelper.getInstance(contextWrapper).logError(TAG, "login", e);
                }
            }
            // The shift runs for every post, including one that just tripped the check, so the
            // window keeps moving with each attempt.
            loginTime5 = loginTime4;
            loginTime4 = loginTime3;
            loginTime3 = loginTime2;
            loginTime2 = loginTime1;
            loginTime1 = currLoginTime;

            // Built as URL-encoded form fields; rememberMe is always sent as 0. The values are
            // already percent-encoded ASCII, so the default charset used by getBytes does not
            // change them.
            String postParams = "LoginForm[username]=" + username + "&LoginForm[password]=" + password + "&LoginForm[rememberMe]=0";
            postData = postParams.getBytes();
            // postUrl sends the bytes as the request body to the host's home/login path.
            view.postUrl(AppConstantHost.getHost(contextWrapper, "home/login"), postData);
        } else {
            // With no username there are no credentials to send. Clearing the flag makes a login
            // page that finishes later close the activity instead of starting a loop.
            allowLogin = false;
            // With no goto_url stored, the value passed is the empty default.
            view.loadUrl(prefs.getString("goto_url", ""));
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Events are delivered only while the activity is started; anything posted while it is
        // stopped is not received by this instance.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu is kept so the sync-error item can be looked up and shown or hidden later.
        mOptionsMenu = menu;
        getMenuInflater().inflate(R.menu.menu_webactivity, menu);
        mSyncErrorMenu = mOptionsMenu.findItem(R.id.sync_error_menu);
        // Gives the item its first visibility from preferences as soon as it exists.
        showProgressMenuIfSyncError();
        return true;
    }

    /**
     * ThreadMode.MAIN already delivers on the main thread, so runOnUiThread runs the update right
     * away.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(EventSyncStatusChanged event) {
        runOnUiThread(() -> showProgressMenuIfSyncError());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(final EventSyncFinished event) {
        // Sync results that do not follow a retrySync from this screen are ignored, and the
        // progress bar is left as it is.
        if (waitingSyncFinish) {
            runOnUiThread(() -> {
                waitingSyncFinish = false;
                retryProgressBar.setVisibility(View.GONE);
                if (event.success) {
                    LogHelper.getInstance(this).logInfo(TAG, "onMessageEvent EventSyncFinished", "Sync Ok");
                    Toast.makeText(this, R.string.sync_success, Toast.LENGTH_LONG).show();
                } else {
                    LogHelper.getInstance(this).logWarning(TAG, "onMessageEvent EventSyncFinished", "SYNC ERROR");
                    // Any exception while the dialog is built or shown is swallowed, so the
                    // handler still returns normally.
                    try {
                        new androidx.appcompat.app.AlertDialog.Builder(this)
                                .setTitle(R.string.sync_error_title)
                                .setMessage(R.string.sync_error)
                                .setPositiveButton(R.string.button_ok, null)
                                .show();
                    } catch (Exception ignored) {};
                }
            });
        }
    }

    /**
     * Shows the sync-error item exactly when the "sync_error" preference is true; that flag is
     * written outside this class.
     */
    public void showProgressMenuIfSyncError() {
        if (mSyncErrorMenu != null) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            mSyncErrorMenu.setVisible(prefs.getBoolean("sync_error", false));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rebuilt on every resume so the trip and messages entries match the current database and
        // preferences; this also recomputes the option positions.
        mDrawerList.setAdapter(new DrawerListAdapter(this, getItems()));
        mDrawerList.setOnItemClickListener(new DrawerItemClickListener());

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // A one-shot flag: the page reloads once and the flag is cleared straight away.
        if (prefs.getBoolean("webview_must_refresh", false)) {
            myWebView.reload();
            prefs.edit().putBoolean("webview_must_refresh", false).apply();
        }

        showProgressMenuIfSyncError();
    }

    @Override
    protected void onDestroy() {
        // A newer instance may already have replaced the reference; only the instance still stored
        // is cleared.
        if (mWebappActivity == this) mWebappActivity = null;
        super.onDestroy();
    }

    /**
     * This uses the last created instance, which is kept in a static field until it is destroyed.
     */
    public static void finishIfRunning() {
        // Does nothing when no instance is alive.
        if (mWebappActivity != null) {
            mWebappActivity.finish();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Check if the key event was the Back button and if there's history
        if ((keyCode == KeyEvent.KEYCODE_BACK) && myWebView.canGoBack()) {
            // Back steps through the page history first; the key is consumed while there is
            // history.
            myWebView.goBack();
            return true;
        }
        // If it wasn't the Back key or there's no web page history, bubble up to the default
        // system behavior (probably exit the activity)
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onBackPressed() {
        // Finishes directly without calling super.
        this.finish();
    }

    /**
     * Builds the drawer entries in a fixed order and records each entry's position in its option
     * field. Example: with no open trip and messages disabled, problems is 0, reset is 1 and the
     * rest are -1. With an open trip and messages enabled, trip is 0, messages 1, problems 2,
     * settings 3 and reset 4.
     */
    private List<DrawerItem> getItems() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        List<DrawerItem> items = new ArrayList<>();

        int counter = 0;
        // Each call asks the database for the open trip, so the entry appears or disappears as
        // trips open and close.
        TripItem openItem = (new TripsDbHelper(this)).getOpen();
        optionGotoTrip = -1;
        optionProblems = -1;
        optionMessages = -1;
        optionResetApp = -1;
        optionSettings = -1;
        if (openItem != null) {
            optionGotoTrip = counter;
            counter++;
            // Test trips get their own label but lead to the same action.
            int resourceGotoTitle = openItem.isTest() ? R.string.goto_test_trip : R.string.goto_trip;
            items.add(new DrawerItem(resourceGotoTitle, R.drawable.ic_directions_car_white_18dp));
        }
        if (prefs.getBoolean("msg_enabled", false)) {
            optionMessages = counter;
            counter++;
            items.add(new DrawerItem(R.string.messagesTitle, R.drawable.ic_chat));
        }
        optionProblems = counter;
        counter++;
        items.add(new DrawerItem(R.string.problemsTitle, R.drawable.ic_build_white_18dp));
        // The settings entry depends on the same "msg_enabled" flag as the messages entry.
        if (prefs.getBoolean("msg_enabled", false)) {
            optionSettings = counter;
            counter++;
            items.add(new DrawerItem(R.string.prefTitle, R.drawable.ic_settings_white_18dp));
        }
        optionResetApp = counter;
        counter++;
        items.add(new DrawerItem(R.string.reset_app, R.drawable.ic_power_settings_new_white_18dp));

        return items;
    }

    /**
     * Hands the tapped position to selectDrawerItem, which compares it with the option fields.
     */
    private class DrawerItemClickListener implements ListView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView parent, View view, int position, long id) {
            selectDrawerItem(position);
        }
    }

    /**
     * Loads every app-host navigation itself so it can send the previous URL as Referer, and
     * controls the page progress bar. A "/site/index" request keeps the bar visible until the
     * "viajes/chofer-disponible" page has finished loading.
     */
    private class AppWebViewClient extends WebViewClient {
        /**
         * Empty at first, so the first navigation routed here sends an empty Referer.
         */
        private String currentUrl = "";
        private ProgressBar progressBar;
        /**
         * Set when a "/site/index" URL is requested and cleared only when
         * "viajes/chofer-disponible" finishes loading; while it is set, the bar stays visible.
         */
        private boolean mainSiteLoadingWorkaround = false;

        public AppWebViewClient(ProgressBar progressBar) {
            super();
            this.progressBar = progressBar;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            LogHelper.getInstance(WebappActivity.this).logInfo(TAG, "AppWebViewClient.shouldOverrideUrlLoading", url);
            // A prefix test against the host with an empty path: any URL that does not start with
            // it leaves the app.
            if (!url.startsWith(AppConstantHost.getHost(WebappActivity.this, ""))) {
                // Pages outside the app host are opened by the system, not inside the app's WebView.
                try {
                    // Any exception, for example when no app can open the URL, is logged. The
                    // method still returns true, so the WebView never loads the page itself.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                } catch (Exception e) {
                    LogHelper.getInstance(WebappActivity.this).logError(TAG, "AppWebViewClient.shouldOverrideUrlLoading", e);
                }
                return true;
            }
            // The bar is shown before the load starts; onPageFinished hides it.
            progressBar.setVisibility(View.VISIBLE);
            if (url.endsWith("/site/index")) {
                // Keep the progress bar visible until the available-driver page finishes loading.
                mainSiteLoadingWorkaround = true;
            }
            // Referer is the last URL that passed through this method. Redirects and the first
            // POST do not update currentUrl.
            Map<String, String> extraHeaders = new HashMap<>();
            extraHeaders.put("Referer", currentUrl);
            // The WebView is told to load the URL with the extra header; returning true then stops
            // its own default load of the same URL.
            view.loadUrl(url, extraHeaders);
            currentUrl = url;
            return true;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon){
            LogHelper.getInstance(WebappActivity.this).logInfo(TAG, "AppWebViewClient.onPageStarted", url);
            // Also covers loads that skip shouldOverrideUrlLoading, such as the login POST and
            // direct loadUrl calls.
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // Only this page ends the workaround. If the flow after "/site/index" never reaches
            // it, the bar stays visible.
            if (mainSiteLoadingWorkaround && url.endsWith("viajes/chofer-disponible")) {
                mainSiteLoadingWorkaround = false;
            }
            if (!mainSiteLoadingWorkaround) {
                progressBar.setVisibility(View.GONE);
            }
            LogHelper.getInstance(WebappActivity.this).logInfo(TAG, "AppWebViewClient.onPageFinished", url);

            // The server sends a logged-out session to a login page; an exact match here starts
            // the re-login.
            if (loginPages.contains(url)) {
                // Se deslogueó, loguear nuevamente
                // Si hay mas de 5 login en menos de 20 segundos mostrar error y quitar login
                if (allowLogin) {
                    LogHelper.getInstance(WebappActivity.this).logInfo(TAG, "AppWebViewClient", "ReLogin!");
                    // Each re-login records another timestamp, so repeated logouts within 20
                    // seconds eventually trip the check in login.
                    login(view, WebappActivity.this);
                } else {
                    // The 3-second pause runs off the main thread; onPostExecute then closes the
                    // activity on the main thread.
                    new AsyncTask<Void, Void, Void>() {
                        @Override
                        protected Void doInBackground(Void... params) {
                            try {
                                Thread.sleep(3000);
                            } catch (InterruptedException ie) {
                                Log.e(TAG, ie.toString());
                            }
                            return null;
                        }
                        @Override
                        protected void onPostExecute(Void result) {
                            WebappActivity.this.finish();
                        }
                    }.execute();
                }
            }

            // A forbidden page is replaced by the host's site/index page as soon as it finishes
            // loading.
            if (forbiddenPages.contains(url)) {
                // Si está intentando redirigir a una url prohibida, redirigir a otra permitida.
                view.loadUrl(AppConstantHost.getHost(WebappActivity.this, "site/index"));
            }
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error)
        {
            String failingUrl;
            // From Lollipop the failing URL comes from the request; below it the host root is
            // used, which always passes the host check below.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                failingUrl = request.getUrl().toString();
                LogHelper.getInstance(WebappActivity.this).logInfo(TAG, "AppWebViewClient.onReceivedError (>= Lollipop)", "URL: " + failingUrl + ", request: " + request + ", error: " + error);
            } else {
                failingUrl = AppConstantHost.getHost(WebappActivity.this, "");
                LogHelper.getInstance(WebappActivity.this).logInfo(TAG, "AppWebViewClient.onReceivedError (< Lollipop)", "URL: " + failingUrl + ", request: " + request + ", error: " + error);
            }
            // The error page only replaces failures of a page (not of its images or scripts) on
            // the app's own host. The last URL is kept so that reloadPage() from the error page
            // can return to it.
            if (failingUrl.startsWith(AppConstantHost.getHost(WebappActivity.this, "")) && request.isForMainFrame()) {
                // currentUrl is the last URL routed through shouldOverrideUrlLoading, so it can
                // differ from the URL that failed.
                mCurrentUrl = currentUrl;
                view.loadUrl("file:///android_asset/error.html");
            }
        }
    }

    /**
     * Matches the tapped position against the positions recorded by getItems; an entry that is not
     * shown holds -1 and never matches.
     */
    private void selectDrawerItem(int position) {
        // The drawer closes for every tap, even one that matches no entry.
        mDrawerLayout.closeDrawers();
        if (position == optionResetApp) {
            LogHelper.getInstance(this).logInfo(TAG, "ACTION", "optionResetApp");
            resetApp(this);
        } else if (position == optionMessages) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            LogHelper.getInstance(this).logInfo(TAG, "ACTION", "optionMessages");
            // "msg_initialized" is set outside this class; checkMessages starts the fetch that
            // leads to it.
            if (prefs.getBoolean("msg_initialized", false)) {
                gotoMessages();
            } else {
                LogHelper.getInstance(this).logInfo(TAG, "ACTION", "Messages Not initialized yet");
                Toast.makeText(this, R.string.msg_not_initialized_yet, Toast.LENGTH_LONG).show();
            }
        } else if (position == optionProblems) {
            LogHelper.getInstance(this).logInfo(TAG, "ACTION", "optionProblems");
            gotoProblems();
        } else if (position == optionGotoTrip) {
            LogHelper.getInstance(this).logInfo(TAG, "ACTION", "optionGotoTrip");
            gotoTrip();
        } else if (position == optionSettings) {
            gotoPreferences();
        }
    }

    /**
     * An open trip in the database opens the native trip screen; otherwise the web page for
     * ongoing trips is loaded.
     */
    private void gotoTrip() {
        TripItem openItem = (new TripsDbHelper(this)).getOpen();
        if (openItem != null) {
            Util.startActivity(TAG, this, NewTripActivity.class);
        } else {
            myWebView.loadUrl(AppConstantHost.getHost(this, "viajes/car-ongoing"));
        }
    }

    /**
     * Started for a result with the file chooser's request code; onActivityResult acts on it only
     * when an upload callback is pending.
     */
    private void gotoMessages() {
        final Intent intent = new Intent(this, MsgConvActivity.class);
        startActivityForResult(intent, FILE_CHOOSER_RESULT_CODE);
    }

    /**
     * Uses the same request code as the messages screen, with the same effect on onActivityResult.
     */
    private void gotoPreferences() {
        final Intent intent = new Intent(this, SettingsUserActivity.class);
        startActivityForResult(intent, FILE_CHOOSER_RESULT_CODE);
    }

    private void gotoProblems() {
        Util.startActivity(TAG, this, ProblemsActivity.class);
    }

    /**
     * The flag is set before posting, so an EventSyncFinished that arrives quickly is still shown.
     */
    private void retrySync() {
        retryProgressBar.setVisibility(View.VISIBLE);
        // Marks the flag that the EventSyncFinished handler checks before acting.
        waitingSyncFinish = true; // Una vez que termina este proceso, se envia EventSyncFinished
        ServerPostQueue.postAllPending(this);
    }

    /**
     * A chain of dialogs: after a yes, the user picks a normal reset (unregister, then restart at
     * StartActivity) or a full reset, which clears all app data after one more notice. Any no or
     * dismissal stops the chain without a change.
     */
    private void resetApp(final ContextWrapper contextWrapper) {
        new androidx.appcompat.app.AlertDialog.Builder(this)
                .setIcon(android.R.drawable.ic_dialog_info)
                .setTitle(R.string.reset_app)
                .setMessage(R.string.reset_app_confirm)
                .setPositiveButton(R.string.yes, (dialog, whichButton) -> {
                    new androidx.appcompat.app.AlertDialog.Builder(this)
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .setTitle(R.string.reset_app)
                            .setMessage(R.string.reset_hard_confirm)
                            .setPositiveButton(R.string.reset_hard_normal, (dialog1, whichButton1) -> {
                                unregisterAndLogin(contextWrapper);
                            })
                            .setNegativeButton(R.string.reset_hard_full, (dialog12, whichButton12) -> {
                                new androidx.appcompat.app.AlertDialog.Builder(this)
                                        .setIcon(android.R.drawable.ic_dialog_info)
                                        .setTitle(R.string.reset_app)
                                        .setMessage(R.string.reset_hard_close_app)
                                        .setPositiveButton(R.string.button_ok, (dialog13, whichButton13) -> {
                                            unregisterHardReset(contextWrapper);
                                        }).show();
                            })
                            .show();
                })
                .setNegativeButton(R.string.no, null).show();
    }

    /**
     * The unregister call runs off the main thread while the retry bar is shown. Afterwards the
     * bar is hidden, StartActivity is opened and this activity finishes.
     */
    private void unregisterAndLogin(final ContextWrapper contextWrapper) {
        new AsyncTask<Void, Void, Void>()
        {
            @Override
            protected void onPreExecute()
            {
                retryProgressBar.setVisibility(View.VISIBLE);
            }
            @Override
            protected Void doInBackground(Void... params) {
                RegisterHelperKt.unregister(contextWrapper);
                return null;
            }
            @Override
            protected void onPostExecute(Void result) {
                retryProgressBar.setVisibility(View.GONE);
                Util.startActivity(TAG, contextWrapper, StartActivity.class);
                WebappActivity.this.finish();
            }
        }.execute();
    }

    /**
     * From KitKat, clearApplicationUserData erases the app's data and the system stops the app. On
     * older versions the normal reset runs instead.
     */
    private void unregisterHardReset(final ContextWrapper contextWrapper) {
        if (Build.VERSION_CODES.KITKAT <= Build.VERSION.SDK_INT) {
            ((ActivityManager)contextWrapper.getSystemService(ACTIVITY_SERVICE)).clearApplicationUserData();
        } else {
            unregisterAndLogin(contextWrapper);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The sync-error item starts a retry; every other item goes to the drawer toggle, which
        // opens and closes the drawer from the home button. super is still called for both.
        if (item.getItemId() == R.id.sync_error_menu) {
            LogHelper.getInstance(this).logInfo(TAG, "ACTION", "optionRetrySync");
            retrySync();
        } else {
            mDrawerToggle.onOptionsItemSelected(item);
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Keeps the drawer indicator right after rotation and other configuration changes.
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    /**
     * Shows the rating request at most once for each time "must_rate" is set, because the flag is
     * cleared before the dialog appears. Rate now stores "rate_done" on the server through
     * UpgradeHelper and opens the store page. Later sets "rate_counter" to the stored increment,
     * or to UpgradeHelper.RATE_COUNTER_INCR_DEFAULT when none is stored.
     */
    private void showRateDialog() {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

        if (!prefs.getBoolean("must_rate", false)) {
            return;
        }
        prefs.edit().putBoolean("must_rate", false).apply();

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(R.string.rate_title)
                .setMessage(R.string.rate_message)
                .setCancelable(false)
                .setPositiveButton(R.string.rate_yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,int id) {
                        LogHelper.getInstance(WebappActivity.this).logInfo(TAG, "showRateDialog", "rate now");
                        UpgradeHelper.savePrefInServer(WebappActivity.this, prefs, "rate_done", true);
                        String appPackageName = getPackageName();
                        // The market: scheme is handed to the system, which passes it to an
                        // installed store app.
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                    }
                })
                .setNegativeButton(R.string.rate_later, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,int id) {
                        LogHelper.getInstance(WebappActivity.this).logInfo(TAG, "showRateDialog", "rate later");
                        int incr = prefs.getInt("rate_counter_incr", UpgradeHelper.RATE_COUNTER_INCR_DEFAULT);
                        prefs.edit().putInt("rate_counter", incr).apply();
                    }
                });
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    /**
     * Starts a background fetch of all messages until "msg_initialized" is set. The fetch is not
     * awaited, so the drawer's messages entry can show a not-initialized notice in the meantime.
     */
    private void checkMessages() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

        if (!prefs.getBoolean("msg_initialized", false)) {
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    MessagesService.getAllMessages(WebappActivity.this);
                    return null;
                }
            }.execute();
        }
    }

    /**
     * Each entry point stores its callback and opens the same chooser. The two openFileChooser
     * overloads are not overrides; older WebViews call them by name.
     */
    public class WebChromeClientKb extends WebChromeClient {
        // Android > 4.1.1 call back function.
        public void openFileChooser(ValueCallback<Uri> valueCallback, String acceptType, String capture) {
            uploadMessage = valueCallback;
            openImageChooserActivity();
        }
        // Android < 5.0 call back
        public void openFileChooser(ValueCallback<Uri> valueCallback) {
            uploadMessage = valueCallback;
            openImageChooserActivity();
        }
        // Android > 5.0 call back
        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> valueCallback, FileChooserParams fileChooserParams) {
            uploadMessageAboveL = valueCallback;
            openImageChooserActivity();
            // Returning true commits to answering the callback, which onActivityResultAboveL
            // always does.
            return true;
        }
    }

    /**
     * Offers one chooser that lists content pickers for PDFs and images, plus a camera capture
     * into a new file in Pictures/AppImages named from the current time in milliseconds, for
     * example IMG_1700000000000.jpg. The file's URI is kept for onActivityResult in case the
     * camera returns no data.
     */
    private void openImageChooserActivity() {
        try {
            File imageStorageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "AppImages");
            if (!imageStorageDir.exists()) {
                // The folder is created the first time it is needed.
                imageStorageDir.mkdirs();
            }

            // Create camera captured image file path and name
            File file = new File(imageStorageDir + File.separator+ "IMG_"+String.valueOf(System.currentTimeMillis()) + ".jpg");
            // Kept in a field because the camera writes to this location and may return no intent
            // data.
            mCapturedImageURI = Uri.fromFile(file);
            // Camera capture image intent
            final Intent captureIntent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
            captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, mCapturedImageURI);
            // Filesystem.
            final String[] acceptTypes = {"application/pdf", "image/*"};
            final Intent i = new Intent();
            i.setType("*/*");
            i.setAction(Intent.ACTION_GET_CONTENT);
            i.putExtra("android.intent.extra.MIME_TYPES", acceptTypes);
            // Create file chooser intent
            Intent chooserIntent = Intent.createChooser(i, getString(R.string.image_chooser_title));
            // Set camera intent to file chooser
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Parcelable[] {captureIntent});
            // On select image call onActivityResult method of activity
            startActivityForResult(chooserIntent, FILE_CHOOSER_RESULT_CODE);
            
        } catch (Exception e) {
            Toast.makeText(getBaseContext(), "Exception:"+e, Toast.LENGTH_LONG).show();
            // The page's pending file input gets its answer (none), as on a cancel.
            onActivityResult(FILE_CHOOSER_RESULT_CODE, Activity.RESULT_CANCELED, null);
        }
    }

    // Return here when file selected from camera or from SDcard
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Only the file chooser's request code is handled, and only while an upload callback
        // waits; newer-API callbacks take priority.
        if (requestCode == FILE_CHOOSER_RESULT_CODE) {
            if (null == uploadMessage && null == uploadMessageAboveL) return;
            if (uploadMessageAboveL != null) {
                onActivityResultAboveL(requestCode, resultCode, intent);
            }
            else if (uploadMessage != null) {
                
                Uri result;
                
                // A cancel or failure sends null, which clears the page's file input.
                if (resultCode != Activity.RESULT_OK) {
                    result = null;
                } else {
                    // retrieve from the private variable if the intent is null
                    result = intent == null ? mCapturedImageURI : intent.getData();
                }
                
                // The callback is cleared after use, so a later result is never delivered to it a
                // second time.
                uploadMessage.onReceiveValue(result);
                uploadMessage = null;
            }
        }
    }

    /**
     * Answers the newer-API callback with the chosen URIs, or with null when nothing was chosen.
     */
    private void onActivityResultAboveL(int requestCode, int resultCode, Intent intent) {

        if (requestCode != FILE_CHOOSER_RESULT_CODE || uploadMessageAboveL == null)
            return;

        Uri[] results = null;

        // A single pick comes as data and multiple picks come in ClipData. If neither is present
        // (or the camera sends no intent), the camera photo is assumed. When the result is
        // cancelled, null is sent.
        if (resultCode == Activity.RESULT_OK) {
            // The camera may return no intent at all, so both lookups guard against null.
            String dataString = intent == null ? null : intent.getDataString();
            ClipData clipData = intent == null ? null : intent.getClipData();

            if (dataString != null) {
                results = new Uri[]{Uri.parse(dataString)};
            } else if (clipData != null) {
                // Example: picking two files gives a ClipData with two items and a two-element
                // array in the same order.
                results = new Uri[clipData.getItemCount()];
                for (int i = 0; i < clipData.getItemCount(); i++) {
                    ClipData.Item item = clipData.getItemAt(i);
                    results[i] = item.getUri();
                }
            } else {
                // With neither data nor ClipData, the result is taken to be the camera photo at
                // the prepared file.
                results = new Uri[]{mCapturedImageURI};
            }
        }

        // Delivered once and then cleared, so the next file input starts with no pending callback.
        uploadMessageAboveL.onReceiveValue(results);
        uploadMessageAboveL = null;
    }

    /**
     * Methods called from page JavaScript through the "Android" object. Those that touch the
     * WebView hand the work to the UI thread with runOnUiThread.
     */
    public class WebAppInterface {
        ContextWrapper mContextWrapper;
        /**
         * The field name of the latest picker request, shared by both pickers and read when the
         * user confirms, so a newer request replaces the target of an open picker.
         */
        String mFieldname;

        WebAppInterface(ContextWrapper contextWrapper) {
            mContextWrapper = contextWrapper;
        }

        @JavascriptInterface
        public void log(String msg) {
            // Writes page messages to the app's log under this activity's tag.
            LogHelper.getInstance(WebappActivity.this).logInfo(TAG, "WebAppInterface.log", msg);
        }

        @JavascriptInterface
        public void reloadPage() {
            WebappActivity.this.runOnUiThread(() -> {
                LogHelper.getInstance(WebappActivity.this).logInfo(TAG, "reloadPage", mCurrentUrl);
                myWebView.loadUrl(mCurrentUrl);
            });
        }

        @JavascriptInterface
        public void chooseDate(final String fieldname, int year, int month, int day) {
            mFieldname = fieldname;
            DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {
                @Override
                public void onDateSet(DatePicker view, int year, int month, int day) {
                    WebappActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Calls the page's appSetDateCallback with the field name in single
                            // quotes and the numeric date parts.
                            myWebView.loadUrl("javascript:appSetDateCallback('" + mFieldname + "', " + year + ", " + (month + 1) + ", " + day + ")");
                        }
                    });
                }
            };
            DatePickerDialog datePickerDialog = new DatePickerDialog(WebappActivity.this, dateSetListener, year, month-1, day);
            datePickerDialog.show();
        }

        @JavascriptInterface
        public void chooseTime(final String fieldname, int hour, int minute) {
            // Hours and minutes go to the picker as they are, with no offset.
            mFieldname = fieldname;
            TimePickerDialog.OnTimeSetListener timeSetListener = new TimePickerDialog.OnTimeSetListener() {
                @Override
                public void onTimeSet(TimePicker view, int hour, int minute) {
                    WebappActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Calls the page's appSetTimeCallback with the field name in single
                            // quotes and the chosen hour and minute.
                            myWebView.loadUrl("javascript:appSetTimeCallback('" + mFieldname + "', " + hour + ", " + minute + ")");
                        }
                    });
                }
            };
            // The final true shows the picker in 24-hour format.
            TimePickerDialog timePickerDialog = new TimePickerDialog(WebappActivity.this, timeSetListener, hour, minute, true);
            timePickerDialog.show();
        }

        @JavascriptInterface
        public void reqPermissionFileAndCamera() {
            // Asks for both permissions together, with request code 200, when either one is
            // missing; nothing happens when both are already granted.
            if (!EasyPermissions.hasPermissions(WebappActivity.this, Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                EasyPermissions.requestPermissions(WebappActivity.this, getString(R.string.image_chooser_request), 200, Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE);
            }
        }
    }
}
