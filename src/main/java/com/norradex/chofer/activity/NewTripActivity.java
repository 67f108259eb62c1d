/*
 * Shows the driver's single open trip and drives its lifecycle: confirm or reject, start (busy),
 * wait on and off, end (free) and close. Trip details come from the open TripItem in
 * TripsDbHelper. Trip progress lives in default SharedPreferences: confirmed, closed, status, wait
 * time, distance and pending alerts. displayButtons and getItems re-read those preferences after
 * every action to decide which buttons and drawer entries to show. A map fragment and a
 * GoogleApiClient get ready in parallel, and drawMap runs once both are ready. A repeating 5 s
 * handler redraws wait time and kilometres. Static methods let other components reach the live
 * instance through mThisActivity.
 */
package com.norradex.chofer.activity;

import android.Manifest;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentManager;

import com.norradex.chofer.R;
import com.norradex.chofer.db.TripItem;
import com.norradex.chofer.db.TripsDbHelper;
import com.norradex.chofer.helper.DrawerItem;
import com.norradex.chofer.helper.DrawerListAdapter;
import com.norradex.chofer.helper.EventSyncFinished;
import com.norradex.chofer.helper.EventSyncStatusChanged;
import com.norradex.chofer.helper.LogHelper;
import com.norradex.chofer.helper.Route;
import com.norradex.chofer.helper.ServerPost;
import com.norradex.chofer.helper.ServerPostQueue;
import com.norradex.chofer.helper.StatusHelper;
import com.norradex.chofer.helper.TripHelper;
import com.norradex.chofer.helper.Util;
import com.norradex.chofer.service.AvailableService;
import com.norradex.chofer.service.LocationService;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

/**
 * Implements the map-ready and Play Services callbacks itself. onMapReady sets mMap and
 * onConnected sets mIsConnected, and whichever of the two arrives second is the one that calls
 * drawMap, so drawing never depends on their order.
 */
public class NewTripActivity extends AppCompatActivity
            implements OnMapReadyCallback,
                       GoogleApiClient.ConnectionCallbacks,
                       GoogleApiClient.OnConnectionFailedListener
{
    private static final String TAG = "NewTripActivity";

    /**
     * Request code for the CALL_PHONE permission prompt; onRequestPermissionsResult matches on it
     * to retry the call held in mPhoneNumberToCall.
     */
    private static final int MY_PERMISSIONS_REQUEST_CALL_PHONE  = 1;

    /**
     * Request code handed to startResolutionForResult when Play Services reports a connection
     * failure that has a resolution.
     */
    private static final int CONNECTION_FAILURE_RESOLUTION_REQUEST = 9000;

    /**
     * True between onResume and onPause; the static isFocused reads it to decide whether an alert
     * can be shown as a dialog right away instead of as a notification.
     */
    private boolean mIsFocused;
    private DrawerLayout mDrawerLayout;
    private ListView mDrawerList;
    private ActionBarDrawerToggle mDrawerToggle;

    /**
     * Last fused location read in onConnected; drawMap adds it to the camera bounds only when it
     * is not null.
     */
    protected Location mLastLocation = null;
    protected GoogleApiClient mGoogleApiClient;
    protected GoogleMap mMap = null;
    /**
     * Markers added by the latest drawMap call, kept so the next call can remove them before
     * drawing again and no duplicates pile up.
     */
    protected ArrayList<Marker> mMarkers = new ArrayList<Marker>();

    protected long mTripId;
    /**
     * Open trip loaded in onCreate; the activity finishes at once when there is none, so every
     * later method assumes it is set.
     */
    protected TripItem mTripItem = null;

    private LinearLayout mButtonsTitleLayout;
    private TextView     mButtonsTitle;
    private LinearLayout mButtonsLayout;
    private Button       mButton1;
    private Button       mButton2;

    private MediaPlayer mMoveWaitingSound;

    /**
     * Copied from the trip. When true the button bar follows trip status at all times; when false
     * buttons appear only near origin or destination, as decided in displayButtons.
     */
    private boolean mButtonsAlwaysVisible;
    private LinearLayout mWaitTimeLayout;
    private TextView mWaitTimeDispl;
    private Animation mWaitTextAnim = null;
    private LinearLayout mKmsLayout;
    private TextView mKmsDispl;

    /**
     * Test-trip flag: switches the action bar title, adds GPS accuracy to the distance text, and
     * makes setBusyFree(true) stop location tracking.
     */
    private boolean mIsTest = false;
    /**
     * When set, the timer shows a disposition notice instead of minutes, waitOn skips the early
     * check, and stored wait time alone does not unhide the wait row.
     */
    private boolean mNoWaitBecauseIsDisposition=false;
    /**
     * Read from the enable_maps preference, which defaults to true.
     */
    private boolean mUseMap = false;

    private ProgressBar retryProgressBar;

    /**
     * Drawer positions of each option, rebuilt by getItems on every refresh. A value of -1 marks
     * an option absent this time; it can never equal a clicked position because list positions
     * start at 0.
     */
    private int optionMessages;
    private int optionViewApplication;
    private int optionProblems;
    private int optionSetCarBusy;
    private int optionSetCarFree;
    private int optionCloseTrip;
    private int optionConfirmTrip;
    private int optionSettings;

    /**
     * Sync-error action item; null until onCreateOptionsMenu runs, which
     * showProgressMenuIfSyncError checks before touching it.
     */
    private MenuItem mSyncErrorMenu;
    /**
     * Set while a sync started from this screen (reject or retry) is in flight, so only that
     * EventSyncFinished hides retryProgressBar and reports a result.
     */
    private boolean waitingSyncFinish = false;
    /**
     * True once onConnected ran with location permission granted; onMapReady uses it to know
     * whether it may draw.
     */
    private boolean mIsConnected;

    /**
     * Single live instance, set in onCreate and cleared in onDestroy. Static helpers use it to
     * reach the screen from outside, and fall back or do nothing when it is null.
     */
    private static NewTripActivity mThisActivity = null;

    /**
     * Number kept while the CALL_PHONE permission prompt is open, so the call can go ahead if
     * permission is granted.
     */
    private String mPhoneNumberToCall;

    /**
     * Start button: goes through the time and distance checks of swichBusyFree(false) before the
     * car is marked busy.
     */
    private View.OnClickListener onClickSetStatusBusy = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            LogHelper.getInstance(NewTripActivity.this).logInfo(TAG, "ACTION", "onClickSetStatusBusy");
            swichBusyFree(false);
        }
    };

    /**
     * Close button: hands over to the closing screen and finishes this one.
     */
    private View.OnClickListener onClickCloseTrip = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            LogHelper.getInstance(NewTripActivity.this).logInfo(TAG, "ACTION", "onClickCloseTrip");
            closeTrip();
        }
    };

    /**
     * End button: swichBusyFree(true) asks for a Yes before the car is freed.
     */
    private View.OnClickListener onClickCarFree = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            LogHelper.getInstance(NewTripActivity.this).logInfo(TAG, "ACTION", "onClickCarFree");
            swichBusyFree(true);
        }
    };

    /**
     * Both wait buttons call swichWait, which toggles from the stored status, so the label shown
     * only matters to the driver, not to the action taken.
     */
    private View.OnClickListener onClickStartWait = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            LogHelper.getInstance(NewTripActivity.this).logInfo(TAG, "ACTION", "onClickStartWait");
            swichWait();
        }
    };

    /**
     * Used for both the stop-wait and passenger-on-board labels; waitOff also clears wait_for_pax,
     * which ends the passenger-on-board state.
     */
    private View.OnClickListener onClickStoptWait = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            LogHelper.getInstance(NewTripActivity.this).logInfo(TAG, "ACTION", "onClickStoptWait");
            swichWait();
        }
    };

    /**
     * Confirm button: stores the confirmed flag and on-the-way status, then redraws drawer and
     * buttons.
     */
    private View.OnClickListener onClickConfirmTrip = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            LogHelper.getInstance(NewTripActivity.this).logInfo(TAG, "ACTION", "onClickConfirmTrip");
            confirmTrip();
        }
    };

    /**
     * Reject runs the rejection and the server post on a worker thread to keep network work off
     * the UI thread. waitingSyncFinish makes the next EventSyncFinished hide the spinner and show
     * success or an error dialog.
     */
    private View.OnClickListener onClickRejectTrip = view -> {
            LogHelper.getInstance(NewTripActivity.this).logInfo(TAG, "ACTION", "onClickRejectTrip");
            waitingSyncFinish = true;
            retryProgressBar.setVisibility(View.VISIBLE);
            new Thread(() -> {
                TripHelper.rejectTrip(NewTripActivity.this, mTripItem.getTripId());
                ServerPost.post(NewTripActivity.this, "FinishNewTripActivity", null);
            }).start();
        };

    /**
     * Wall-clock milliseconds at which the running wait began; 0 means no wait is running. It can
     * lie in the future when an early wait was anchored to the request time.
     */
    long mWaitStartTime=0;
    /**
     * Seconds of finished waits, mirrored from the wait_time preference in onStart and waitOff.
     */
    int mWaitTotalSeconds=0;
    /**
     * Distance in km, seeded from trip_distance in onStart and updated from outside by setKms;
     * mAccuracy is only displayed for test trips.
     */
    float mKms=0;
    int mAccuracy=0;

    Handler mTimerHandler = new Handler();
    /**
     * Refreshes wait and distance text; onStart posts it with no delay and onStop removes it.
     */
    Runnable mTimerRunnable = new Runnable() {

        @Override
        public void run() {

            // Seconds of the running wait; stays 0 when no wait runs or its start is still ahead,
            // so future starts never yield negative time.
            int waitTimeCurrent = 0;
            if (mWaitStartTime > 0 && System.currentTimeMillis() > mWaitStartTime)
                waitTimeCurrent=(int)((System.currentTimeMillis()-mWaitStartTime)/1000);

            // Disposition trips never show minutes, whatever the wait state.
            if (mNoWaitBecauseIsDisposition) {
                mWaitTimeDispl.setText(R.string.wait_on_disposition);
            }
            else if (mWaitStartTime > 0 && System.currentTimeMillis() < mWaitStartTime) {
                mWaitTimeDispl.setText(R.string.at_door);
            }
            else {
                // Whole minutes of finished plus running wait, e.g. 300 s stored and 150 s running
                // gives 450 / 60 = 7 minutes.
                mWaitTimeDispl.setText(
                        getString(R.string.wait_displ,
                                (mWaitTotalSeconds+waitTimeCurrent)/60));
            }

            // Test trips show accuracy beside the distance; normal trips show only the distance.
            if (mIsTest) {
                mKmsDispl.setText(
                        getString(R.string.kms_acc_displ,
                                mKms,
                                mAccuracy));
            }
            else {
                mKmsDispl.setText(
                        getString(R.string.kms_displ,
                                mKms));
            }

            // Reschedules itself every 5 s; the removeCallbacks in onStop is what ends the loop.
            mTimerHandler.postDelayed(this, 5000);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_new_trip);

        // Published before the open-trip check, so static callers see the instance as running from
        // this point on.
        mThisActivity = this;
        mSyncErrorMenu = null;
        mIsConnected = false;

        this.mDrawerLayout = findViewById(R.id.drawer_layout);
        this.mDrawerList = findViewById(R.id.left_drawer);
        this.mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);
        this.mDrawerToggle = new ActionBarDrawerToggle(
                this,                  /* host Activity */
                this.mDrawerLayout,         /* DrawerLayout object */
                R.string.drawer_open,  /* "open drawer" description */
                R.string.drawer_close  /* "close drawer" description */
        );
        // The toggle listens to drawer slides so the hamburger icon animates in step with the
        // drawer.
        this.mDrawerLayout.setDrawerListener(this.mDrawerToggle);

        mButtonsLayout = findViewById(R.id.new_trip_buttons);
        mButtonsTitleLayout = findViewById(R.id.new_trip_buttons_title_ly);
        mButtonsTitle = findViewById(R.id.new_trip_buttons_title);

        mButton1 = findViewById(R.id.new_trip_button1);
        mButton2 = findViewById(R.id.new_trip_button2);

        // required so when drawer is opened, actionbar home button can work as hamburger
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        // Syncs the toggle icon with the drawer's current open or closed state.
        this.mDrawerToggle.syncState();

        TripsDbHelper tripsDb = new TripsDbHelper(this);
        // No open trip means nothing to show: go to the web app screen and return before any line
        // below reads mTripItem.
        mTripItem = tripsDb.getOpen();
        if (mTripItem == null) {
            Util.startActivity(TAG, this, WebappActivity.class);
            finish();
            return;
        }
        mTripId = mTripItem.getTripId();
        mIsTest = mTripItem.isTest();
        mNoWaitBecauseIsDisposition = mTripItem.getNoWaitBecauseIsDisposition();

        // Test trips get a fixed title; real trips show the trip id in the title.
        if (mIsTest)
            getSupportActionBar().setTitle(R.string.new_test_trip_title);
        else
            getSupportActionBar().setTitle(getString(R.string.new_trip_title, mTripId));

        mButtonsAlwaysVisible = mTripItem.getTripButtonsAlwaysVisible();

        mWaitTimeLayout = findViewById(R.id.wait_time_layout);
        mWaitTimeDispl = findViewById(R.id.wait_time_displ);

        mKmsLayout = findViewById(R.id.kms_layout);
        mKmsDispl = findViewById(R.id.kms_displ);

        // Fills the detail rows once per creation; rows hidden here for empty values are not shown
        // again later.
        displayFields();

        StatusHelper.newTripMarkTripReadOrOnWayIfJustReceived(this);

        ImageView gmapsFrom = findViewById(R.id.gmaps_from);
        gmapsFrom.setVisibility(View.VISIBLE);
        // Opens an external map app at the origin. With coordinates it builds a geo URI that pins
        // the point and labels it with the search address; a latitude of 0 means no coordinates,
        // so it falls back to a text query for the address.
        gmapsFrom.setOnClickListener(view -> {
            Uri gmmIntentUri;
            if (mTripItem.getFromLat() != 0) {
                gmmIntentUri = Uri.parse("geo:" + mTripItem.getFromLat() + "," + mTripItem.getFromLng()
                        + "?q=" + mTripItem.getFromLat() + "," + mTripItem.getFromLng() + "(" + mTripItem.getFromSearchAddress() + ")");
            }
            else {
                gmmIntentUri = Uri.parse("geo:0,0?q=" + mTripItem.getFromSearchAddress());
            }
            LogHelper.getInstance(NewTripActivity.this).logInfo(TAG, "gmapsFrom", "called");
            Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
            try {
                startActivity(mapIntent);
            } catch (Exception ex) {
                LogHelper.getInstance(NewTripActivity.this).logInfo(TAG, "gmapsFrom", "error: " + ex.getMessage());
            }
        });

        ImageView gmapsTo = findViewById(R.id.gmaps_to);
        gmapsTo.setVisibility(View.VISIBLE);
        // Same as the origin icon for the destination; a failure to start the map app is caught
        // and only logged.
        gmapsTo.setOnClickListener(view -> {
            Uri gmmIntentUri;
            if (mTripItem.getToLat() != 0) {
                gmmIntentUri = Uri.parse("geo:" + mTripItem.getToLat() + "," + mTripItem.getToLng()
                        + "?q=" + mTripItem.getToLat() + "," + mTripItem.getToLng() + "(" + mTripItem.getToSearchAddress() + ")");
            }
            else {
                gmmIntentUri = Uri.parse("geo:0,0?q=" + mTripItem.getToSearchAddress());
            }
            LogHelper.getInstance(NewTripActivity.this).logInfo(TAG, "gmapsTo", "called");
            Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
            try {
                startActivity(mapIntent);
            } catch (Exception ex) {
                LogHelper.getInstance(NewTripActivity.this).logInfo(TAG, "gmapsTo", "error: " + ex.getMessage());
            }
        });

        // Obtain the SupportMapFragment and get notified when the map is ready to be used.
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        // The map fragment is created in code and registered for onMapReady. With maps disabled,
        // the map container is resized to wrap content (-2) with a layout weight of 5 instead.
        mUseMap = sp.getBoolean("enable_maps", true);
        if (mUseMap) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            SupportMapFragment mapFragment = SupportMapFragment.newInstance();
            fragmentManager.beginTransaction().replace(R.id.map, mapFragment).commit();
            mapFragment.getMapAsync(this);
        }
        else {
            findViewById(R.id.mapLayout).setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 5.0f));
        }

        // Built on every creation; onStart connects it and onStop disconnects it.
        buildGoogleApiClient();

        retryProgressBar = findViewById(R.id.retryProgressBar);

        // One chime shared by all three alert dialogs below.
        mMoveWaitingSound = MediaPlayer.create(this, R.raw.alarm_door_chime);

        LogHelper.getInstance(this).logInfo(TAG, "onCreate", "finished");
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Draws only if the location client already connected; otherwise onConnected draws once it
        // connects.
        mMap = googleMap;
        if (mIsConnected) drawMap(true);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Registered here and unregistered in onStop, so sync events only reach this screen while
        // it is visible.
        EventBus.getDefault().register(this);

        mGoogleApiClient.connect();

        // Buttons are recomputed on every start because the stored status may have changed while
        // the screen was hidden.
        displayButtons();

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);

        // Seeds from the stored distance only when no live value has arrived yet; trip_distance is
        // in metres, e.g. 2500 becomes 2.5 km.
        if (mKms == 0) {
            mKms = sp.getFloat("trip_distance", 0) / 1000;
            mAccuracy = 0;
        }

        // Reloads finished wait seconds, and resumes the running wait's start time only if the
        // stored status still says waiting.
        mWaitTotalSeconds = sp.getInt("wait_time", 0);
        if (StatusHelper.isWait(this)) {
            mWaitStartTime = sp.getLong("wait_last_start", 0);
        }
        else {
            mWaitStartTime = 0;
        }

        // Zero delay starts the refresh loop at once instead of after the first 5 s.
        mTimerHandler.postDelayed(mTimerRunnable, 0);

    }

    @Override
    protected void onResume() {
        super.onResume();
        LogHelper.getInstance(this).logInfo(TAG, "onResume", "called");
        // Marks the screen focused so static alert calls show dialogs directly instead of storing
        // trip_alert.
        mIsFocused = true;

        // Drawer entries depend on status, so the adapter and its position map are rebuilt on
        // every resume.
        this.mDrawerList.setAdapter(new DrawerListAdapter(this, getItems()));
        this.mDrawerList.setOnItemClickListener(new DrawerItemClickListener());

        showProgressMenuIfSyncError();

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        // Replays an alert raised while the screen was not focused; each doAlert method clears
        // trip_alert first, so the replay happens once.
        String tripAlert=sp.getString("trip_alert", "");
        if (tripAlert != null) {
            if (tripAlert.equals("move_waiting")) {
                doAlertMoveWhileWaiting();
            } else if (tripAlert.equals("not_started")) {
                doAlertServiceNotStarted();
            } else if (tripAlert.equals("location_error")) {
                doAlertLocationInactive();
            }
        }

    }

    @Override
    protected void onPause() {
        super.onPause();
        LogHelper.getInstance(this).logInfo(TAG, "onPause", "called");
        mIsFocused = false;
    }

    @Override
    protected void onStop() {
        super.onStop();

        LogHelper.getInstance(this).logInfo(TAG, "onStop", "called");

        // Pairs with the register call in onStart.
        EventBus.getDefault().unregister(this);

        // Disconnecting the client invalidates it.
        if (mGoogleApiClient.isConnected())
            mGoogleApiClient.disconnect();

        // Stops the blinking wait label; displayButtons restarts it when a wait is running.
        mWaitTimeDispl.clearAnimation();

        // Ends the refresh loop so it does not run while the screen is stopped.
        mTimerHandler.removeCallbacks(mTimerRunnable);

    }

    @Override
    protected void onDestroy() {
        // Clearing the static instance makes isRunning false and turns the static alert and
        // distance helpers into fallbacks or no-ops.
        mThisActivity = null;
        if (mMoveWaitingSound != null) {
            mMoveWaitingSound.release();
        }
        LogHelper.getInstance(this).logInfo(TAG, "onDestroy", "called. isFinishing: " + isFinishing());
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        LogHelper.getInstance(this).logInfo(TAG, "onBackPressed", "called");
        super.onBackPressed();
    }

    // Builds the Google API client for location services
    protected synchronized void buildGoogleApiClient() {
        // Only the location API is requested; connection results come back to this activity's
        // callbacks.
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();

    }

    // GooglePlayServices connected
    @Override
    public void onConnected(Bundle connectionHint) {
        // Without fine location permission the screen shows a toast and finishes instead of
        // drawing.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {

            // Cached last fix, possibly null; this class reads it only here, so the map uses this
            // one value.
            mLastLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);

            mIsConnected = true;

            // Draws only if the map is already ready; otherwise onMapReady draws once it arrives.
            if (mMap != null)
                drawMap(true);
        }
        else {
            Toast.makeText(this, R.string.not_allowed_location, Toast.LENGTH_LONG).show();
            finish();
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_newtrip, menu);

        // Kept so sync status events can toggle it; showProgressMenuIfSyncError then applies the
        // current sync_error flag.
        mSyncErrorMenu = menu.findItem(R.id.sync_error_menu);

        showProgressMenuIfSyncError();

        return true;
    }

    /*
     * Called in Android UI's main thread
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    @SuppressWarnings("unused")
    public void onMessageEvent(EventSyncStatusChanged event) {
        // The subscription already delivers on the main thread; the menu item shows or hides from
        // the sync_error preference.
        runOnUiThread(() -> showProgressMenuIfSyncError());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    @SuppressWarnings("unused")
    public void onMessageEvent(EventSyncFinished event) {
        // Ignored unless this screen started the sync, so syncs started elsewhere raise no dialog
        // here.
        if (waitingSyncFinish) {
            runOnUiThread(() -> {
                waitingSyncFinish = false;
                retryProgressBar.setVisibility(View.GONE);
                if (event.success) {
                    LogHelper.getInstance(NewTripActivity.this).logInfo(TAG, "onMessageEvent EventSyncFinished", "Sync Ok");
                    Toast.makeText(NewTripActivity.this, R.string.sync_success, Toast.LENGTH_LONG).show();
                } else {
                    LogHelper.getInstance(NewTripActivity.this).logWarning(TAG, "onMessageEvent EventSyncFinished", "SYNC ERROR");
                    // Any exception while showing the error dialog is swallowed so the event
                    // handler cannot crash the screen.
                    try {
                        new AlertDialog.Builder(NewTripActivity.this)
                                .setTitle(R.string.sync_error_title)
                                .setMessage(R.string.sync_error)
                                .setPositiveButton(R.string.button_ok, null)
                                .show();
                    }
                    catch (Exception ex) {}
                }
            });
        }
    }

    /**
     * Safe to call before the menu exists; it does nothing until mSyncErrorMenu is set.
     */
    public void showProgressMenuIfSyncError() {
        if (mSyncErrorMenu != null) {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);

            mSyncErrorMenu.setVisible(sp.getBoolean("sync_error", false));
        }
    }

    /**
     * Chooses button texts, colours and handlers from the stored flags. Unconfirmed trips get
     * confirm and reject. Confirmed trips with always-visible buttons follow status: on the way
     * gives start, busy gives end plus a wait button, otherwise close; a closed trip shows only
     * the closed title. Without always-visible buttons, start appears near the origin while not
     * busy, close and end near the destination while busy, and nothing otherwise.
     */
    private void displayButtons() {

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        boolean tripClosed = sp.getBoolean("closed", false);
        boolean tripConfirmed = sp.getBoolean("confirmed", false);

        LogHelper.getInstance(this).logInfo(TAG, "displayButtons", "Closed: " + tripClosed + ", Confirmed: " + tripConfirmed + ", Always visible: " + mButtonsAlwaysVisible);
        if (tripConfirmed) {

            if (mButtonsAlwaysVisible) {
                if (!tripClosed) {
                    mButtonsTitleLayout.setVisibility(View.GONE);
                    if (StatusHelper.isOnWay(sp)) {
                        LogHelper.getInstance(this).logInfo(TAG, "displayButtons", "Button1: Start");
                        mButton1.setText(R.string.set_status_busy);
                        mButton1.setBackgroundResource(R.color.button_service_start);
                        mButton1.setOnClickListener(onClickSetStatusBusy);
                    } else if (StatusHelper.isBusy(sp)) {
                        LogHelper.getInstance(this).logInfo(TAG, "displayButtons", "Button1: End");
                        mButton1.setText(R.string.car_free);
                        mButton1.setBackgroundResource(R.color.button_service_end);
                        mButton1.setOnClickListener(onClickCarFree);
                    } else {
                        LogHelper.getInstance(this).logInfo(TAG, "displayButtons", "Button1: Close");
                        mButton1.setText(R.string.close_trip);
                        mButton1.setBackgroundResource(R.color.button_service_close);
                        mButton1.setOnClickListener(onClickCloseTrip);
                    }

                    // The second button exists only while busy. While waiting it becomes
                    // stop-wait, or passenger-on-board if wait_for_pax was set when the trip
                    // started, and the wait label blinks.
                    if (StatusHelper.isBusy(sp)) {
                        mButton2.setVisibility(View.VISIBLE);
                        if (StatusHelper.isWait(sp)) {
                            boolean waitForPax = sp.getBoolean("wait_for_pax", false);

                            // The blink animation is created once and reused: alpha 0.2 to 1.0
                            // over 1 s, reversing forever.
                            if (mWaitTextAnim == null) {
                                mWaitTextAnim = new AlphaAnimation(0.2f, 1.0f);
                                mWaitTextAnim.setDuration(1000); //You can manage the time of the blink with this parameter
                                mWaitTextAnim.setStartOffset(20);
                                mWaitTextAnim.setRepeatMode(Animation.REVERSE);
                                mWaitTextAnim.setRepeatCount(Animation.INFINITE);
                            }

                            mWaitTimeDispl.startAnimation(mWaitTextAnim);

                            if (waitForPax) {
                                LogHelper.getInstance(this).logInfo(TAG, "displayButtons", "Button2: Pax Onboard");
                                mButton2.setText(R.string.car_pax_on);
                                mButton2.setBackgroundResource(R.color.button_pax_on);
                            } else {
                                LogHelper.getInstance(this).logInfo(TAG, "displayButtons", "Button2: Wait Stop");
                                mButton2.setText(R.string.car_wait_off);
                                mButton2.setBackgroundResource(R.color.button_wait_stop);
                            }
                            mButton2.setOnClickListener(onClickStoptWait);
                        } else {
                            LogHelper.getInstance(this).logInfo(TAG, "displayButtons", "Button2: Wait Start");
                            mWaitTimeDispl.clearAnimation();
                            mButton2.setText(R.string.car_wait_on);
                            mButton2.setBackgroundResource(R.color.button_wait_start);
                            mButton2.setOnClickListener(onClickStartWait);
                        }
                    } else {
                        mWaitTimeDispl.clearAnimation();
                        mButton2.setVisibility(View.GONE);
                    }
                }
                else {
                    LogHelper.getInstance(this).logInfo(TAG, "displayButtons", "Trip Closed");
                    mButtonsTitleLayout.setVisibility(View.VISIBLE);
                    mButtonsLayout.setVisibility(View.GONE);
                    mButtonsTitle.setText(R.string.trip_closed);
                    mButtonsTitle.setTextColor(getResources().getColor(R.color.button_ko));
                }
            }
            else {
                // Near-origin start only when not busy yet; near-destination close and end only
                // when busy.
                if (sp.getBoolean("near_origin", false) && !StatusHelper.isBusy(sp)) {
                    LogHelper.getInstance(this).logInfo(TAG, "displayButtons", "Near Origin. Button1: Start");
                    mButtonsTitleLayout.setVisibility(View.GONE);
                    mButtonsLayout.setVisibility(View.VISIBLE);
                    mButton2.setVisibility(View.GONE);
                    mButton1.setText(R.string.set_status_busy);
                    mButton1.setBackgroundResource(R.color.button_service_start);
                    mButton1.setOnClickListener(onClickSetStatusBusy);
                } else if (sp.getBoolean("near_destination", false) && StatusHelper.isBusy(sp)) {
                    LogHelper.getInstance(this).logInfo(TAG, "displayButtons", "Near Destination. Button1: Close. Button2: End");
                    mButtonsTitleLayout.setVisibility(View.GONE);
                    mButtonsLayout.setVisibility(View.VISIBLE);
                    mButton2.setVisibility(View.VISIBLE);
                    mButton1.setText(R.string.close_trip);
                    mButton1.setBackgroundResource(R.color.button_service_close);
                    mButton1.setOnClickListener(onClickCloseTrip);
                    mButton2.setText(R.string.car_free);
                    mButton2.setBackgroundResource(R.color.button_service_end);
                    mButton2.setOnClickListener(onClickCarFree);
                } else if (tripClosed) {
                    LogHelper.getInstance(this).logInfo(TAG, "displayButtons", "Trip Closed");
                    mButtonsTitleLayout.setVisibility(View.VISIBLE);
                    mButtonsLayout.setVisibility(View.GONE);
                    mButtonsTitle.setText(R.string.trip_closed);
                    mButtonsTitle.setTextColor(getResources().getColor(R.color.button_ko));
                } else {
                    LogHelper.getInstance(this).logInfo(TAG, "displayButtons", "No Buttons");
                    mButtonsTitleLayout.setVisibility(View.GONE);
                    mButtonsLayout.setVisibility(View.GONE);
                }
            }
        }
        else {
            LogHelper.getInstance(this).logInfo(TAG, "displayButtons", "Button1: Confirm. Button2: Reject");
            mButtonsTitleLayout.setVisibility(View.VISIBLE);
            mButtonsTitle.setText(R.string.must_confirm_trip);
            mButtonsLayout.setVisibility(View.VISIBLE);
            mButton2.setVisibility(View.VISIBLE);
            mButton1.setText(R.string.confirm);
            mButton1.setOnClickListener(onClickConfirmTrip);
            mButton1.setBackgroundResource(R.color.button_ok);
            mButton2.setText(R.string.reject_trip);
            mButton2.setOnClickListener(onClickRejectTrip);
            mButton2.setBackgroundResource(R.color.button_ko);
        }

        // The wait row shows while a wait runs, or when time was accumulated on a non-disposition
        // trip; e.g. wait_time 120 on such a trip keeps it visible after the wait ended.
        if (StatusHelper.isWait(sp) || ((sp.getInt("wait_time", 0) > 0) && !mNoWaitBecauseIsDisposition))
            mWaitTimeLayout.setVisibility(View.VISIBLE);
        else
            mWaitTimeLayout.setVisibility(View.GONE);

        // The distance row shows while busy or once any distance has been recorded.
        if (StatusHelper.isBusy(sp) || (mKms>0))
            mKmsLayout.setVisibility(View.VISIBLE);
        else
            mKmsLayout.setVisibility(View.GONE);

    }

    /**
     * Called after every action. Hiding the bar first means displayButtons only shows it again in
     * branches that set it visible.
     */
    private void onButtonPressed() {

        if (!mButtonsAlwaysVisible)
            mButtonsLayout.setVisibility(View.GONE);

        displayButtons();
    }

    /**
     * Fills each detail row from the trip, hiding rows whose value is empty, and wires a call icon
     * for every contact with a phone number.
     */
    private void displayFields() {

        displayFieldIfSet(mTripItem.getClient(),    R.id.trip_client,          R.id.trip_client_row);
        displayFieldIfSet(mTripItem.getCaller(),    R.id.trip_caller,         R.id.trip_caller_row);
        // With per-passenger phones up to four rows are filled separately; otherwise one combined
        // passenger string goes in the first row and the others are hidden. Either way a must-sign
        // trip wraps the first entry in the signature notice.
        if (mTripItem.passengersHavePhone()) {
            String paxStr1=mTripItem.getPassenger(1);
            if (mTripItem.getMustSignTrip() == 1)
                paxStr1=getString(R.string.requires_signature, mTripItem.getPassenger(1));
            displayFieldIfSet(paxStr1,               R.id.trip_passenger1,   R.id.trip_passenger1_row);
            displayFieldIfSet(mTripItem.getPassenger(2), R.id.trip_passenger2, R.id.trip_passenger2_row);
            displayFieldIfSet(mTripItem.getPassenger(3), R.id.trip_passenger3, R.id.trip_passenger3_row);
            displayFieldIfSet(mTripItem.getPassenger(4), R.id.trip_passenger4, R.id.trip_passenger4_row);
        }
        else {
            String paxStr=mTripItem.getPassengers();
            if (mTripItem.getMustSignTrip() == 1)
                paxStr=getString(R.string.requires_signature, mTripItem.getPassengers());
            displayFieldIfSet(paxStr,    R.id.trip_passenger1,        R.id.trip_passenger1_row);
            findViewById(R.id.trip_passenger2_row).setVisibility(View.GONE);
            findViewById(R.id.trip_passenger3_row).setVisibility(View.GONE);
            findViewById(R.id.trip_passenger4_row).setVisibility(View.GONE);
        }
        displayFieldIfSet(mTripItem.getSrvtype(),   R.id.trip_srvtype,        R.id.trip_srvtype_row);
        displayFieldIfSet(mTripItem.getFromAddress1(this), R.id.trip_from_address1, R.id.trip_from_address1_row);
        displayFieldIfSet(mTripItem.getFromAddress2(this), R.id.trip_from_address2, R.id.trip_from_address2_row);
        displayFieldIfSet(mTripItem.getFromStops(this),    R.id.trip_from_stops,     R.id.trip_from_stops_row);
        displayFieldIfSet(mTripItem.getToAddress1(this),   R.id.trip_to_address1,   R.id.trip_to_address1_row);
        displayFieldIfSet(mTripItem.getToAddress2(this),   R.id.trip_to_address2,   R.id.trip_to_address2_row);
        displayFieldIfSet(mTripItem.getToStops(this),      R.id.trip_to_stops,       R.id.trip_to_stops_row);
        // Type 2 trips get the immediate label; in both cases only the first five characters of
        // the request time are shown.
        if (mTripItem.getType() == 2) {
            displayFieldIfSet(getString(R.string.immediate,mTripItem.getRequestTime().substring(0,5)),R.id.trip_request,      R.id.trip_request_row);
        }
        else {
            displayFieldIfSet(mTripItem.getRequestTime().substring(0,5),R.id.trip_request,      R.id.trip_request_row);
        }

        // Cash is the default; current account overrides it and credit card overrides both, so a
        // trip flagged with both shows card.
        String payType=getString(R.string.pay_type_cash);
        if (mTripItem.getCurrentAcct())
            payType=getString(R.string.pay_type_cact);
        if (mTripItem.getCreditCard())
            payType=getString(R.string.pay_type_card);
        displayFieldIfSet(payType,      R.id.trip_pay_type, R.id.trip_pay_type_row);

        displayFieldIfSet(mTripItem.getCostCenter(), R.id.trip_cost_center,  R.id.trip_cost_center_row);
        // The estimate row shows only when the budget fields include presupuesto_ch.
        if (mTripItem.getBudgetFields().contains("presupuesto_ch")) {
            displayFieldIfSet(mTripItem.getEstimate(), R.id.trip_estimate, R.id.trip_estimate_row);
        }
        else
            findViewById(R.id.trip_estimate_row).setVisibility(View.GONE);

        // Disposition and kilometre strings are parsed as floats, so any zero form, such as 0 or
        // 0.00, hides the row.
        displayFieldIfFloatNot0(mTripItem.getDisposition(), R.id.trip_disposition, R.id.trip_disposition_row);
        displayFieldKms(mTripItem.getKms(), R.id.trip_kms, R.id.trip_kms_row);
        displayFieldIfSet(mTripItem.getCheckStr(), R.id.trip_checks, R.id.trip_checks_row);
        displayFieldIfSet(mTripItem.getComments(), R.id.trip_comments, R.id.trip_comments_row);

        // Each call icon shows only when its number is non-empty; clicking asks for confirmation
        // before dialling.
        ImageView callClient = findViewById(R.id.call_client);
        callClient.setVisibility(!mTripItem.getCliPhoneNum().equals("") ? View.VISIBLE : View.GONE);
        callClient.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                callNumber(mTripItem.getClient(), mTripItem.getCliPhoneNum());
            }
        });

        ImageView callCaller = findViewById(R.id.call_caller);
        callCaller.setVisibility(!mTripItem.getCallerPhoneNum().equals("") ? View.VISIBLE : View.GONE);
        callCaller.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                callNumber(mTripItem.getCaller(), mTripItem.getCallerPhoneNum());
            }
        });

        ImageView callPax1 = findViewById(R.id.call_passenger1);
        callPax1.setVisibility(!mTripItem.getPaxPhoneNum(1).equals("") ? View.VISIBLE : View.GONE);
        callPax1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                callNumber(mTripItem.getPassenger(1), mTripItem.getPaxPhoneNum(1));
            }
        });

        ImageView callPax2 = findViewById(R.id.call_passenger2);
        callPax2.setVisibility(!mTripItem.getPaxPhoneNum(2).equals("") ? View.VISIBLE : View.GONE);
        callPax2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                callNumber(mTripItem.getPassenger(2), mTripItem.getPaxPhoneNum(2));
            }
        });

        ImageView callPax3 = findViewById(R.id.call_passenger3);
        callPax3.setVisibility(!mTripItem.getPaxPhoneNum(3).equals("") ? View.VISIBLE : View.GONE);
        callPax3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                callNumber(mTripItem.getPassenger(3), mTripItem.getPaxPhoneNum(3));
            }
        });

        ImageView callPax4 = findViewById(R.id.call_passenger4);
        callPax4.setVisibility(!mTripItem.getPaxPhoneNum(4).equals("") ? View.VISIBLE : View.GONE);
        callPax4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                callNumber(mTripItem.getPassenger(4), mTripItem.getPaxPhoneNum(4));
            }
        });

    }

    /**
     * Confirmation dialog; only Yes goes on to doCallNumber, while No is just logged.
     */
    private void callNumber(String name, String number) {

        LogHelper.getInstance(this).logInfo(TAG, "callNumber", name + " " + number);
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setTitle(R.string.call_title)
                .setMessage(getString(R.string.call_message, name, number))
                .setPositiveButton(android.R.string.yes, (dialog, which) -> {
                    LogHelper.getInstance(this).logInfo(TAG, "callNumber", "Yes");
                    doCallNumber(number);
                })
                .setNegativeButton(android.R.string.no, (dialog, which) -> {
                    LogHelper.getInstance(this).logInfo(TAG, "callNumber", "No");
                });

        final AlertDialog dlg = builder.create();

        dlg.show();
    }

    /**
     * Dials directly when CALL_PHONE is granted. Otherwise it stores the number and asks for the
     * permission, and onRequestPermissionsResult calls back here on grant.
     */
    private void doCallNumber(String number) {
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.CALL_PHONE)
                == PackageManager.PERMISSION_GRANTED) {
            Intent callIntent = new Intent(Intent.ACTION_CALL);
            callIntent.setData(Uri.parse("tel:" + number));
            LogHelper.getInstance(this).logInfo(TAG, "doCallNumber", number);
            startActivity(callIntent);

        }
        else {
            mPhoneNumberToCall=number;
            // Request permission.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CALL_PHONE},
                MY_PERMISSIONS_REQUEST_CALL_PHONE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {

        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_CALL_PHONE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    doCallNumber(mPhoneNumberToCall);
                } else {
                    Toast.makeText(this, R.string.not_allowed_call_phone, Toast.LENGTH_LONG).show();
                }
                return;
            }
        }
    }

    /**
     * Rows start visible in the layout; an empty value hides the whole row, otherwise only the
     * text is set. The value must not be null, since equals is called on it.
     */
    private void displayFieldIfSet(String value, int text_id, int tr_id) {
        if (value.equals("")) {
            findViewById(tr_id).setVisibility(View.GONE);
        }
        else {
            TextView tv = findViewById(text_id);
            tv.setText(value);
        }
    }

    /**
     * Parses the value as a float; a zero hides the row, otherwise the raw string is shown
     * unchanged.
     */
    private void displayFieldIfFloatNot0(String value, int text_id, int tr_id) {
        if (Float.parseFloat(value) == 0) {
            findViewById(tr_id).setVisibility(View.GONE);
        }
        else {
            TextView tv = findViewById(text_id);
            tv.setText(value);
        }
    }

    /**
     * Hides on zero. Otherwise, when kilometres without passenger are positive and the payment
     * fields contain either kms key, both values are combined through add_kms_no_pax; else the
     * plain value is shown.
     */
    private void displayFieldKms(String value, int text_id, int tr_id) {
        if (Float.parseFloat(value) == 0) {
            findViewById(tr_id).setVisibility(View.GONE);
        }
        else {
            TextView tv = findViewById(text_id);
            if ((Float.parseFloat(mTripItem.getKmsNoPaxCh()) > 0 && mTripItem.getPaymentFields().contains("kms_0a_b0_ch")) ||
                (Float.parseFloat(mTripItem.getKmsNoPaxCh()) > 0 && mTripItem.getPaymentFields().contains("kms_0a_b0"))) {
                tv.setText(getString(R.string.add_kms_no_pax, value, mTripItem.getKmsNoPaxCh()));
            }
            else {
                tv.setText(value);
            }
        }
    }

    /**
     * Running means an instance exists; focused also needs it to be between onResume and onPause.
     */
    public static boolean isRunning() {
        return mThisActivity != null;
    }
    public static boolean isFocused() {
        return (mThisActivity != null) && mThisActivity.mIsFocused;
    }

    /**
     * Lets outside code close the screen; it does nothing when no instance is live.
     */
    public static void finishIfRunning() {
        if (mThisActivity != null) {
            mThisActivity.finish();
        }
    }
    @Override
    public void onConnectionFailed(ConnectionResult result) {
        // Resolvable failures launch the Play Services resolution screen; others are only logged
        // with the error code.
        if (result.hasResolution()) {
            try {
                // Start an Activity that tries to resolve the error
                result.startResolutionForResult(this, CONNECTION_FAILURE_RESOLUTION_REQUEST);

            } catch (IntentSender.SendIntentException e) {
                LogHelper.getInstance(this).logError(TAG, "onConnectionFailed", e);
            }
        } else {
            LogHelper.getInstance(this).logError(TAG, "onConnectionFailed", "Error Code: " + result.getErrorCode());
        }
    }

    @Override
    public void onConnectionSuspended(int cause) {
        Log.i(TAG, "Connection suspended");
        // Reconnects right away; onConnected then runs again, reads the location again and
        // redraws.
        mGoogleApiClient.connect();
    }

    /**
     * Parameter both also turns on the My Location layer, which needs fine location permission and
     * an enabled provider; failing that, locationPermissionDenied takes over. It then clears old
     * markers and adds origin (red), pickup stops (orange), destination (green) and drop-off
     * stops. One bounds box grows with every point and the last location, the camera is moved, and
     * the route polyline loads in the background.
     */
    private void drawMap(boolean both)
    {
        Route route = new Route();

        if (both) {
            if (ContextCompat.checkSelfPermission(this,
                    Manifest.permission.ACCESS_FINE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED &&
                    isLocationServiceActive()) {
                mMap.setMyLocationEnabled(true);
            } else {
                locationPermissionDenied();
            }
        }

        // Old markers are removed from the map and the list, so a redraw replaces them instead of
        // stacking.
        for (Marker marker : mMarkers) {
            marker.remove();
        }
        mMarkers.clear();

        LatLngBounds.Builder builder = new LatLngBounds.Builder();

        if (mLastLocation != null)
            builder.include(new LatLng(mLastLocation.getLatitude(), mLastLocation.getLongitude()));

        LatLng point;
        // Stored coordinates win; a latitude of 0 means none were stored, so the search address is
        // geocoded through Route, which may return null.
        if (mTripItem.getFromLat() != 0)
            point = new LatLng(mTripItem.getFromLat(), mTripItem.getFromLng());
        else
            point = route.getLocationFromAddress(this, mTripItem.getFromSearchAddress());

        // An unresolved origin only shows a toast; no marker and no bounds entry are added for it.
        if (point == null) {
            Toast.makeText(this, getString(R.string.origin_address_not_found, mTripItem.getFromSearchAddress()), Toast.LENGTH_LONG).show();
        } else {
            mMarkers.add(mMap.addMarker(new MarkerOptions()
                    .position(point)
                    .title(getString(R.string.position_origin))
                    .snippet(mTripItem.getFromAddress1(this)+ " " + mTripItem.getFromAddress2(this))
                    .icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED))
            ));
            builder.include(point);
        }

        ArrayList<LatLng> fromStops = mTripItem.getFromStopsLatLng();
        ArrayList<String> fromStopsAddress = mTripItem.getFromStopsArray(this);
        // Stops are paired by index with their address list, so both lists must have the same
        // length.
        for (int i=0; i<fromStops.size(); i++) {
            mMarkers.add(mMap.addMarker(new MarkerOptions()
                    .position(fromStops.get(i))
                    .title(getString(R.string.position_stop))
                    .snippet(fromStopsAddress.get(i))
                    .icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_ORANGE))
            ));
            builder.include(fromStops.get(i));
        }

        LatLng destPoint;
        if (mTripItem.getToLat() != 0)
            destPoint = new LatLng(mTripItem.getToLat(), mTripItem.getToLng());
        else
            destPoint = route.getLocationFromAddress(this, mTripItem.getToSearchAddress());

        // Same rule as the origin: an unresolved destination only shows a toast.
        if (destPoint == null) {
            Toast.makeText(this, getString(R.string.destination_address_not_found, mTripItem.getToSearchAddress()), Toast.LENGTH_LONG).show();
        } else {
            mMarkers.add(mMap.addMarker(new MarkerOptions()
                    .position(destPoint)
                    .title(getString(R.string.position_destination))
                    .snippet(mTripItem.getToAddress1(this)+ " " + mTripItem.getToAddress2(this))
                    .icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_GREEN))
            ));
            builder.include(destPoint);
        }

        ArrayList<LatLng> toStops = mTripItem.getToStopsLatLng();
        ArrayList<String> toStopsAddress = mTripItem.getToStopsArray(this);
        for (int i=0; i<toStops.size(); i++) {
            mMarkers.add(mMap.addMarker(new MarkerOptions()
                    .position(toStops.get(i))
                    .title(getString(R.string.position_stop))
                    .snippet(toStopsAddress.get(i))
                    .icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_ORANGE))
            ));
            builder.include(toStops.get(i));
        }


        // With no position at all there is nothing to frame, and an empty builder cannot build.
        LatLngBounds bounds = mLastLocation == null && mMarkers.isEmpty() ? null : builder.build();

        // Matching corner hash codes are treated as a single point, e.g. when only the origin was
        // included, so the camera zooms to level 13 there instead of fitting bounds.
        if (bounds != null && bounds.southwest.hashCode()!=bounds.northeast.hashCode()) {
            // Fitting with padding can throw, e.g. before the map view has a size; the retry uses
            // zero padding, and a second failure is only logged.
            try {
                mMap.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, getResources().getInteger(R.integer.map_padding)));
            } catch (Exception ex) {
                try {
                    mMap.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, 0));
                } catch (Exception ex2) {
                    LogHelper.getInstance(NewTripActivity.this).logError(TAG, "drawMap", ex2);
                }
            }
        }
        else if (bounds != null) {
            mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(bounds.southwest, 13)); //Zoom in, animating the camera.
        }

        final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);

        // Reduces the stored route in the background to the max_route_poly_len limit (default 100)
        // and draws it on the UI thread; drawPath returning 0 means nothing was drawn, which shows
        // a toast.
        AsyncTask<Void, Void, ArrayList<JSONObject> > getRoute = new AsyncTask<Void, Void, ArrayList<JSONObject>>() {

            @Override
            protected ArrayList<JSONObject> doInBackground(Void... params) {

                int maxPolylineLenTotal = sp.getInt("max_route_poly_len", 100);

                ArrayList<JSONObject> polylines = mTripItem.getRouteReduced(maxPolylineLenTotal);

                return polylines;
            }

            @Override
            protected void onPostExecute(ArrayList<JSONObject> polylines) {
                int ret = route.drawPath(mMap, polylines);
                if (ret == 0) {
                    Toast.makeText(NewTripActivity.this, R.string.draw_path_no_route, Toast.LENGTH_LONG).show();
                }
            }
        };
        getRoute.execute();

    }

    /**
     * True when either the GPS or the network provider is enabled; a provider check that throws is
     * logged and counted as disabled.
     */
    private boolean isLocationServiceActive() {
        LocationManager lm = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
        boolean gps_enabled=false;
        try {
            gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception ex) {
            LogHelper.getInstance(this).logError(TAG, "checkLocationServiceActive", ex);
        }
        boolean network_enabled=false;
        try {
            network_enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (Exception ex) {
            LogHelper.getInstance(this).logError(TAG, "checkLocationServiceActive", ex);
        }
        if(gps_enabled || network_enabled)
            return true;
        return false;
    }

    /**
     * Leaves title, message and forward code in preferences for AlertActivity to read, opens it
     * and closes this screen.
     */
    private void locationPermissionDenied() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        sp.edit().putString("alert_title", getString(R.string.app_name)).apply();
        sp.edit().putString("alert_message", getString(R.string.not_allowed_location)).apply();
        sp.edit().putInt("alert_forward", AlertActivity.FORWARD_LOCATION).apply();
        Util.startActivity(TAG, this, AlertActivity.class);

        finish();
    }

    /**
     * Builds the drawer list and records each option's index as it is appended. Example: messaging
     * off, trip confirmed and on the way gives view app 0, problems 1, set busy 2, close 3, with
     * the rest left at -1.
     */
    private List<DrawerItem> getItems() {
        List<DrawerItem> data = new ArrayList<DrawerItem>();
        int pos=-1;

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        StatusHelper.getStatus(sp);
        boolean closed = sp.getBoolean("closed", false);

        // Reset first so that options absent this time cannot match a position left from an
        // earlier build.
        optionMessages=-1;
        optionViewApplication=-1;
        optionProblems=-1;
        optionSetCarFree=-1;
        optionSetCarBusy=-1;
        optionCloseTrip=-1;
        optionConfirmTrip=-1;
        optionSettings=-1;

        if (sp.getBoolean("msg_enabled", false)) {
            optionMessages = ++pos;
            data.add(new DrawerItem(R.string.messagesTitle, R.drawable.ic_chat));
        }

        optionViewApplication = ++pos;
        data.add(new DrawerItem(R.string.goto_app, R.drawable.ic_dvr_white_18dp));

        optionProblems = ++pos;
        data.add(new DrawerItem(R.string.problemsTitle, R.drawable.ic_build_white_18dp));

        // Settings are offered only when messaging is enabled; taking the index after the add
        // still gives the item's own position.
        if (sp.getBoolean("msg_enabled", false)) {
            data.add(new DrawerItem(R.string.prefTitle, R.drawable.ic_settings_white_18dp));
            optionSettings = ++pos;
        }

        // Confirmed and open trips offer busy or free by status plus close; unconfirmed trips
        // offer only confirm.
        if (sp.getBoolean("confirmed", false)) {
            if (!closed) {
                if (StatusHelper.isOnWay(sp)) {
                    optionSetCarBusy = ++pos;
                    data.add(new DrawerItem(R.string.car_busy, R.drawable.ic_lock_outline_white_18dp));
                } else if (StatusHelper.isBusy(sp)) {
                    optionSetCarFree = ++pos;
                    data.add(new DrawerItem(R.string.car_free, R.drawable.ic_lock_open_white_18dp));
                }

                optionCloseTrip = ++pos;
                data.add(new DrawerItem(R.string.close_trip, R.drawable.ic_archive_white_18dp));
            }
        }
        else {
            optionConfirmTrip = ++pos;
            data.add(new DrawerItem(R.string.confirm_trip, R.drawable.ic_thumb_up_white_18dp));
        }

        return data;
    }

    private class DrawerItemClickListener implements ListView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            selectDrawerItem(position);
        }
    }


    private void selectDrawerItem(int position) {

        // The drawer closes first. The position is then compared with the indexes getItems
        // recorded, and -1 entries never match.
        mDrawerLayout.closeDrawers();

        if (position == optionViewApplication) {
            LogHelper.getInstance(this).logInfo(TAG, "ACTION", "optionViewApplication");
            gotoApp();
        }else if (position == optionMessages) {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
            LogHelper.getInstance(this).logInfo(TAG, "ACTION", "optionMessages");
            // Messages open only after msg_initialized is set; otherwise a toast says they are not
            // ready.
            if (sp.getBoolean("msg_initialized", false)) {
                gotoMessages();
            }
            else {
                LogHelper.getInstance(this).logInfo(TAG, "ACTION", "Messages Not initialized yet");
                Toast.makeText(this, R.string.msg_not_initialized_yet, Toast.LENGTH_LONG).show();
            }
        }  else if (position == optionProblems) {
            LogHelper.getInstance(this).logInfo(TAG, "ACTION", "optionProblems");
            gotoProblems();
        }   else if (position == optionSetCarBusy) {
            LogHelper.getInstance(this).logInfo(TAG, "ACTION", "optionSetCarBusy");
            swichBusyFree(false);
        }    else if (position == optionSetCarFree) {
            LogHelper.getInstance(this).logInfo(TAG, "ACTION", "optionSetCarFree");
            swichBusyFree(true);
        }   else if (position == optionCloseTrip) {
            LogHelper.getInstance(this).logInfo(TAG, "ACTION", "optionCloseTrip");
            closeTrip();
        }   else if (position == optionConfirmTrip) {
            LogHelper.getInstance(this).logInfo(TAG, "ACTION", "optionConfirmTrip");
            confirmTrip();
        }   else if (position == optionSettings) {
            gotoPreferences();
        }
    }

    /**
     * Stores the confirmed flag and on-the-way status before rebuilding drawer and buttons, since
     * both read those preferences.
     */
    private void confirmTrip() {
        mButtonsTitleLayout.setVisibility(View.GONE);

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        sp.edit().putBoolean("confirmed", true).apply();

        StatusHelper.setStatusOnWay(this);

        mDrawerList.setAdapter(new DrawerListAdapter(this, getItems()));

        onButtonPressed();

    }

    /**
     * Both messages and settings open for a result with request code 1.
     */
    private void gotoMessages() {

        Intent intent=new Intent(this,MsgConvActivity.class);
        startActivityForResult(intent, 1);
    }

    private void gotoPreferences() {

        Intent intent=new Intent(this,SettingsUserActivity.class);
        startActivityForResult(intent, 1);
    }

    private void gotoApp() {
        Util.startActivity(TAG, this, WebappActivity.class);
    }

    private void gotoProblems() {

        Util.startActivity(TAG, this, ProblemsActivity.class);
    }

    /**
     * The close itself happens on CloseEnterActivity; this screen finishes right away.
     */
    private void closeTrip() {
        Util.startActivity(TAG, this, CloseEnterActivity.class);

        finish();

    }

    /**
     * Busy goes through the start checks; free needs an explicit Yes in a dialog before
     * setBusyFree(true) runs.
     */
    private void swichBusyFree(final boolean free) {
        if (!free) {
            checkTimeThenStart();
        }
        else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle(R.string.car_free)
                    .setMessage(R.string.car_free_confirm)
                    .setPositiveButton(R.string.yes, (dialog, which) -> {
                        setBusyFree(free);
                    })
                    .setNegativeButton(R.string.no, null);

            final AlertDialog dlg = builder.create();

            dlg.show();
        }
    }

    /**
     * Start is on time when the request is at most 3 minutes ahead or the trip is type 2. Both
     * sides are date-time strings in the same order, so string order matches time order. Example:
     * at 09:56 the same day, now plus 3 formats as 09:59, which sorts before a 10:00 request, so
     * the start counts as early.
     */
    private void checkTimeThenStart() {

        String tripDateTime=mTripItem.getRequestDate() + " " + mTripItem.getRequestTime();

        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        String currentDateTimeFor3MinutesFuture = df.format(addMinutesToDate(3, new Date()));

        if ((currentDateTimeFor3MinutesFuture.compareTo(tripDateTime)>=0) || (mTripItem.getType() == 2)) { // On time
            checkDistanceThenStart();
            return;
        }

        // Early starts on wait-only-valid trips show a notice with the request time and go ahead;
        // other early starts need a written reason.
        if (mTripItem.getWaitOnlyValid()) {
            AlertDialog alertDialog = new AlertDialog.Builder(this)
                    .setMessage(getString(R.string.wait_early_now_allowed, mTripItem.getRequestTime().substring(0, 5)))
                    .setCancelable(false)
                    .setPositiveButton(R.string.button_ok, null)
                    .show();

            checkDistanceThenStart();
            return;
        }

        askStartEarlyComments();
    }

    /**
     * A reason is required when the car is not near the origin, unless the alerted_not_started
     * flag is already set.
     */
    private void checkDistanceThenStart() {

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        if (!sp.getBoolean("near_origin", false) && !sp.getBoolean("alerted_not_started", false)) {
            askStartFarComments();
        } else
            allCheckedStart();
    }

    private void allCheckedStart() {
        setBusyFree(false);
    }

    /**
     * Long arithmetic, because ONE_MINUTE_IN_MILLIS is a long; 3 minutes adds 180000 ms.
     */
    private static Date addMinutesToDate(int minutes, Date beforeTime){
        final long ONE_MINUTE_IN_MILLIS=60000;//millisecs

        long curTimeInMs=beforeTime.getTime();
        Date afterAddingMins=new Date(curTimeInMs+(minutes*ONE_MINUTE_IN_MILLIS));
        return afterAddingMins;
    }

    /**
     * Free ends any running wait first so its seconds are saved. For test trips it also stops
     * location tracking, and restarts the availability service when both availability preferences
     * allow it. Busy marks the car busy, starts a door wait, and sets wait_for_pax so the second
     * button reads passenger-on-board.
     */
    private void setBusyFree(boolean free) {

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);

        if (free) {

            if (StatusHelper.isWait(this)) waitOff();

            if (mIsTest) {
                LocationService.stopService(this);

                if (sp.getBoolean("available_service", true) && sp.getBoolean("is_available", false)) {
                    AvailableService.startService(this);
                }
            }

            StatusHelper.setStatusFree(this);
        }
        else {
            StatusHelper.setStatusBusy(this);

            waitOnRun(true);

            sp.edit().putBoolean("wait_for_pax", true).apply();
        }

        // Drawer and buttons are refreshed after the status change so they read the new state.
        mDrawerList.setAdapter(new DrawerListAdapter(this, getItems()));

        String textString = free ? getString(R.string.car_free_set) : getString(R.string.car_busy_set);
        Toast.makeText(this, textString, Toast.LENGTH_SHORT).show();

        onButtonPressed();

    }

    /**
     * Toggles by the stored status, not by which button was pressed.
     */
    private void swichWait() {

        if (StatusHelper.isWait(this)) waitOff();
        else waitOn();

    }

    /**
     * Resends every queued post; the spinner stays until EventSyncFinished arrives.
     */
    private void retrySync() {
        retryProgressBar.setVisibility(View.VISIBLE);
        waitingSyncFinish = true;
        ServerPostQueue.postAllPending(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The sync-error item retries the sync; any other item goes to the drawer toggle, which
        // handles the home button.
        if (item.getItemId() == R.id.sync_error_menu) {
            LogHelper.getInstance(this).logInfo(TAG, "ACTION", "optionRetrySync");
            retrySync();
        }
        else
            mDrawerToggle.onOptionsItemSelected(item);

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Keeps the drawer toggle icon in step after rotation and other configuration changes.
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    /**
     * Uses the current minute, without the 3-minute margin of checkTimeThenStart. On-time, type 2
     * or disposition trips start waiting at once; early wait-only-valid trips get a notice and
     * start anyway; other early waits need a reason.
     */
    private void waitOn() {

        String tripDateTime=mTripItem.getRequestDate() + " " + mTripItem.getRequestTime();

        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        String currentDateTime = df.format(new Date());

        if ((currentDateTime.compareTo(tripDateTime)>=0) ||
                (mTripItem.getType() == 2) ||
                mNoWaitBecauseIsDisposition) { // On time
            waitOnRun(false);
            return;
        }

        if (mTripItem.getWaitOnlyValid()) {
            AlertDialog alertDialog = new AlertDialog.Builder(this)
                    .setMessage(getString(R.string.wait_early_now_allowed, mTripItem.getRequestTime().substring(0, 5)))
                    .setCancelable(false)
                    .setPositiveButton(R.string.button_ok, null)
                    .show();

            waitOnRun(false);
            return;
        }

        askWaitEarlyComments();
    }

    /**
     * onDoor picks door-on status instead of wait-on. The start is now, but for an early wait on a
     * wait-only-valid trip it moves to the parsed request time, so the timer shows at-door and no
     * seconds build up until then; a parse failure keeps now. The start is saved so onStart can
     * resume it, and the move-while-wait coordinates are reset.
     */
    private void waitOnRun(boolean onDoor) {

        if (onDoor) {
            StatusHelper.setStatusDoorOn(this);
        }
        else {
            StatusHelper.setStatusWaitOn(this);
        }

        String tripDateTime=mTripItem.getRequestDate() + " " + mTripItem.getRequestTime();

        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        String currentDateTime = df.format(new Date());

        mWaitStartTime = System.currentTimeMillis();
        if ((currentDateTime.compareTo(tripDateTime) < 0) && mTripItem.getWaitOnlyValid()) {
            try {
                Date d = df.parse(tripDateTime);
                mWaitStartTime = d.getTime();
            } catch (ParseException ex) {}
        }

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        sp.edit().putLong("wait_last_start",  mWaitStartTime).apply();
        sp.edit().putLong("move_while_wait_lat", 0).apply();
        sp.edit().putLong("move_while_wait_lng", 0).apply();

        onButtonPressed();
    }

    private void waitOff() {

        StatusHelper.setStatusWaitOff(this);

        long currentTime=System.currentTimeMillis();
        // Seconds of this wait, or 0 when its start is still ahead; e.g. started 90 s ago with 120
        // s stored gives 210 s.
        int waitTimeCurrent = (currentTime > mWaitStartTime) ? ((int)((currentTime-mWaitStartTime)/1000)) : 0;

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        int waitTimeSeconds=sp.getInt("wait_time", 0);
        waitTimeSeconds+=waitTimeCurrent;
        sp.edit().putInt("wait_time",  waitTimeSeconds).apply();
        // Clears the passenger flag and move-while-wait coordinates so the next wait starts fresh.
        sp.edit().putBoolean("wait_for_pax", false).apply();
        sp.edit().putLong("move_while_wait_lat", 0).apply();
        sp.edit().putLong("move_while_wait_lng", 0).apply();
        mWaitTotalSeconds = waitTimeSeconds;
        // With the start reset to 0, the timer shows only the stored total.
        mWaitStartTime = 0;
        onButtonPressed();
    }

    /**
     * Called from outside with the latest distance and accuracy; ignored when no instance exists,
     * and shown at the next timer tick.
     */
    public static void setKms(float kms, int acc) {
        if (mThisActivity != null) {
            mThisActivity.mKms=kms;
            mThisActivity.mAccuracy=acc;
        }
    }

    /**
     * Early waits need a written reason; a non-empty one is added to the driver comment and the
     * wait starts with door-on status. An empty reason shows a warning and nothing starts, and
     * Cancel shows a not-started notice. Back and outside touches cannot dismiss the dialog.
     */
    private void askWaitEarlyComments() {
        LogHelper.getInstance(this).logInfo(TAG, "ACTION", "askWaitEarlyComments");
        LayoutInflater factory = getLayoutInflater();
        final View inputViews = factory.inflate(R.layout.confirm_wait_early_reason, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setView(inputViews)
                .setCancelable(false)
                .setPositiveButton(R.string.button_ok, (dialog2, which) -> {

                        Dialog dd=(Dialog)dialog2;
                        EditText commentsEdtTv = dd.findViewById(R.id.comments);

                        String comments=commentsEdtTv.getText().toString();

                        LogHelper.getInstance(NewTripActivity.this).logInfo(TAG, "ACTION", "askUploadPhotosFirst No - Comments: " + comments);

                        if (!comments.equals("")) {
                            setDriverAdditionalComment(getString(R.string.comments_wait_early) + comments);
                            waitOnRun(true);
                        }
                        else {
                            AlertDialog alertDialog = new AlertDialog.Builder(NewTripActivity.this)
                                    .setMessage(R.string.missing_wait_early_reason)
                                    .setCancelable(false)
                                    .setPositiveButton(R.string.button_ok, null)
                                    .show();
                        }

                })
                .setNegativeButton(R.string.button_cancel, (dialog2, which) -> {

                        AlertDialog alertDialog = new AlertDialog.Builder(NewTripActivity.this)
                                .setMessage(R.string.trip_not_started)
                                .setCancelable(false)
                                .setPositiveButton(R.string.button_ok, null)
                                .show();
                });

        AlertDialog dlg = builder.create();

        dlg.show();

    }

    /**
     * Same flow for an early start: a non-empty reason is added to the driver comment and the
     * distance check comes next; an empty reason or Cancel leaves the car not started.
     */
    private void askStartEarlyComments() {
        LogHelper.getInstance(this).logInfo(TAG, "ACTION", "askStartEarlyComments");
        LayoutInflater factory = getLayoutInflater();
        final View inputViews = factory.inflate(R.layout.confirm_start_early_reason, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setView(inputViews)
                .setCancelable(false)
                .setPositiveButton(R.string.button_ok, (dialog2, which) -> {

                    Dialog dd=(Dialog)dialog2;
                    EditText commentsEdtTv = dd.findViewById(R.id.comments);

                    String comments=commentsEdtTv.getText().toString();

                    LogHelper.getInstance(NewTripActivity.this).logInfo(TAG, "ACTION", "askStartEarlyComments - Comments: " + comments);

                    if (!comments.equals("")) {
                        setDriverAdditionalComment(getString(R.string.comments_start_early) + comments);
                        checkDistanceThenStart();
                    }
                    else {
                        AlertDialog alertDialog = new AlertDialog.Builder(NewTripActivity.this)
                                .setMessage(R.string.missing_start_early_reason)
                                .setCancelable(false)
                                .setPositiveButton(R.string.button_ok, null)
                                .show();
                    }

                })
                .setNegativeButton(R.string.button_cancel, (dialog2, which) -> {

                        AlertDialog alertDialog = new AlertDialog.Builder(NewTripActivity.this)
                                .setMessage(R.string.trip_not_started)
                                .setCancelable(false)
                                .setPositiveButton(R.string.button_ok, null)
                                .show();
                });

        AlertDialog dlg = builder.create();

        dlg.show();

    }

    /**
     * Same flow for starting away from the origin: a non-empty reason starts the trip directly,
     * while an empty reason or Cancel leaves it not started.
     */
    private void askStartFarComments() {
        LogHelper.getInstance(this).logInfo(TAG, "ACTION", "askStartFarComments");
        LayoutInflater factory = getLayoutInflater();
        final View inputViews = factory.inflate(R.layout.confirm_start_far_reason, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setView(inputViews)
                .setCancelable(false)
                .setPositiveButton(R.string.button_ok, (dialog2, which) -> {

                    Dialog dd=(Dialog)dialog2;
                    EditText commentsEdtTv = dd.findViewById(R.id.comments);

                    String comments=commentsEdtTv.getText().toString();

                    LogHelper.getInstance(NewTripActivity.this).logInfo(TAG, "ACTION", "askStartFarComments - Comments: " + comments);

                    if (!comments.equals("")) {
                        setDriverAdditionalComment(getString(R.string.comments_start_far) + comments);
                        allCheckedStart();
                    }
                    else {
                        AlertDialog alertDialog = new AlertDialog.Builder(NewTripActivity.this)
                                .setMessage(R.string.missing_start_far_reason)
                                .setCancelable(false)
                                .setPositiveButton(R.string.button_ok, null)
                                .show();
                    }

                })
                .setNegativeButton(R.string.button_cancel, (dialog2, which) -> {

                    AlertDialog alertDialog = new AlertDialog.Builder(NewTripActivity.this)
                            .setMessage(R.string.trip_not_started)
                            .setCancelable(false)
                            .setPositiveButton(R.string.button_ok, null)
                            .show();
                });

        AlertDialog dlg = builder.create();

        dlg.show();

    }

    /**
     * Stored as trip id, a pipe and the text. A new comment goes on its own line after any
     * existing text, e.g. existing A plus B is saved as the trip id, a pipe, then A, a newline and
     * B.
     */
    private void setDriverAdditionalComment(String comments) {

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        final String driverAdditionalComment=getDriverAdditionalComment();
        final String newDriverAdditionalComment = driverAdditionalComment.equals("") ? comments : driverAdditionalComment + "\n" + comments;
        sp.edit().putString("driver_additional_comment", mTripId +"|"+ newDriverAdditionalComment).apply();
    }

    /**
     * Returns the second pipe-separated piece when the first is this trip's id. The default 0| splits to a single element because
     * split drops trailing empty strings, so it returns an empty string.
     */
    private String getDriverAdditionalComment() {

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        String[] data = sp.getString("driver_additional_comment", "0|").split("\\|");
        if (data.length > 1 && data[0].equals(String.valueOf(mTripId)))
            return data[1];
        else if (data[0].equals(String.valueOf(mTripId)))
            return "";
        else
            return "";
    }

    /**
     * Used from outside this screen. When it is focused the dialog shows at once; otherwise the
     * alert kind goes into trip_alert and a notification is posted, and onResume replays it.
     * isDisposition picks the message variant for the notification.
     */
    public static void alertMovingWhileWaiting(ContextWrapper context, boolean isDisposition) {
        if (isFocused()) {
            mThisActivity.doAlertMoveWhileWaiting();
        }
        else {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
            sp.edit().putString("trip_alert", "move_waiting").apply();
            String message = context.getString(isDisposition ? R.string.move_waiting_disp_message : R.string.move_waiting_message);
            TripHelper.showTripNotification(context, context.getString(R.string.move_waiting_title), message);
        }
    }

    /**
     * Clears trip_alert before showing, so the replay in onResume happens only once; then plays
     * the chime, shows the dialog and cancels the notification posted under id 9.
     */
    private void doAlertMoveWhileWaiting() {
        LogHelper.getInstance(this).logInfo(TAG, "doAlertMoveWhileWaiting", "called");
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        sp.edit().putString("trip_alert", "").apply();
        mMoveWaitingSound.start();
        new AlertDialog.Builder(this)
            .setTitle(R.string.move_waiting_title)
            .setMessage(mNoWaitBecauseIsDisposition ? R.string.move_waiting_disp_message : R.string.move_waiting_message)
            .setPositiveButton(R.string.button_ok, (dialog, which) -> {
                LogHelper.getInstance(this).logInfo(TAG, "doAlertMoveWhileWaiting","OK pressed");
            })
            .show();

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(9);
    }


    /**
     * Same focused-or-deferred pattern as alertMovingWhileWaiting, stored under the not_started
     * kind.
     */
    public static void alertServiceNotStarted(ContextWrapper context) {
        if (isFocused()) {
            mThisActivity.doAlertServiceNotStarted();
        }
        else {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
            sp.edit().putString("trip_alert", "not_started").apply();
            TripHelper.showTripNotification(context, context.getString(R.string.not_started_title), context.getString(R.string.not_started_message));
        }
    }

    /**
     * Clears trip_alert, plays the chime, shows the not-started dialog and cancels the
     * notification under id 9.
     */
    private void doAlertServiceNotStarted() {
        LogHelper.getInstance(this).logInfo(TAG, "doAlertServiceNotStarted", "called");
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        sp.edit().putString("trip_alert", "").apply();
        mMoveWaitingSound.start();
        new AlertDialog.Builder(this)
                .setTitle(R.string.not_started_title)
                .setMessage(R.string.not_started_message)
                .setPositiveButton(R.string.button_ok, (dialog, which) -> {
                    LogHelper.getInstance(this).logInfo(TAG, "doAlertServiceNotStarted","OK pressed");
                })
                .show();

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(9);
    }

    /**
     * Same focused-or-deferred pattern, stored under the location_error kind.
     */
    public static void alertLocationInactive(ContextWrapper context) {
        if (isFocused()) {
            mThisActivity.doAlertLocationInactive();
        }
        else {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
            sp.edit().putString("trip_alert", "location_error").apply();
            TripHelper.showTripNotification(context, context.getString(R.string.location_inactive_title), context.getString(R.string.location_inactive_message));
        }
    }

    /**
     * The dialog is built inside runOnUiThread, and any error while showing it is swallowed. Its
     * OK button opens this app's page in the system settings.
     */
    private void doAlertLocationInactive() {
        LogHelper.getInstance(this).logInfo(TAG, "doAlertLocationInactive", "called");
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        sp.edit().putString("trip_alert", "").apply();
        mMoveWaitingSound.start();
        runOnUiThread(() -> {
            try {
                new AlertDialog.Builder(NewTripActivity.this)
                        .setTitle(R.string.location_inactive_title)
                        .setMessage(R.string.location_inactive_message)
                        .setPositiveButton(R.string.button_ok, (dialog, which) -> {
                            LogHelper.getInstance(NewTripActivity.this).logInfo(TAG, "doAlertLocationInactive","OK pressed");
                            Intent intent = new Intent();
                            intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            intent.setData(Uri.fromParts("package", getPackageName(), null));
                            startActivity(intent);
                        })
                        .show();
            }
            catch (Exception ex) {}
        });

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(9);
    }

}
