/*
 * Shows a trip to the driver so the client can confirm it and sign, then hands off to closing the
 * trip. onCreate loads the open trip, or the trip waiting for a signature, fills the detail rows
 * and reads the service start and end times from shared preferences. If no start time is stored, a
 * TimePickerFragment asks for one, and setIniTimeField continues to the map and signer setup. The
 * sign menu item stores a client confirmation with a JSON snapshot of the trip and opens
 * SignatureActivity; onResume spots the signed state and shows a countdown dialog leading to
 * CloseEnterActivity. The map is drawn once both the GoogleMap and a last location are available,
 * whichever arrives second.
 */
package com.norradex.chofer.activity;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;

import com.norradex.chofer.R;
import com.norradex.chofer.db.ClientOkDbHelper;
import com.norradex.chofer.db.ClientOkItem;
import com.norradex.chofer.db.LocationDbHelper;
import com.norradex.chofer.db.LocationItem;
import com.norradex.chofer.db.TripItem;
import com.norradex.chofer.db.TripsDbHelper;
import com.norradex.chofer.helper.LogHelper;
import com.norradex.chofer.helper.Route;
import com.norradex.chofer.helper.Util;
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
import com.google.android.gms.maps.model.MarkerOptions;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own map-ready callback and its own Google Play services connection listener, so
 * onMapReady, onConnected, onConnectionSuspended and onConnectionFailed all run on this instance
 * and share its fields.
 */
public class ConfirmClientActivity extends AppCompatActivity  implements
        OnMapReadyCallback,
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {

    private static final String TAG = "ConfirmClientActivity";
    /**
     * Request code handed to startResolutionForResult when Play services reports a connection
     * failure that has a resolution.
     */
    private static final int CONNECTION_FAILURE_RESOLUTION_REQUEST = 9000;

    /**
     * Stays null until buildGoogleApiClient runs, which only happens through initMap with
     * mOpenNormal set; onStart and onStop check for null before using it.
     */
    protected GoogleApiClient mGoogleApiClient = null;
    /**
     * Filled in onConnected; onMapReady draws the map only once this is non-null.
     */
    protected Location mLastLocation = null;
    /**
     * Set in onMapReady; onConnected draws the map only once this is non-null.
     */
    protected GoogleMap mMap = null;
    /**
     * Holds the signed dialog so that a second onResume does not stack another dialog and
     * countdown on top of it.
     */
    private AlertDialog mSignedDialog = null;

    protected long mTripId;
    protected TripItem mTripItem = null;

    private EditText mComments;

    /**
     * Name of the person who signs; an empty string means no signer has been chosen, and the sign
     * action refuses to go on while it stays empty.
     */
    private String mSignName = "";
    /**
     * Service start and end as "yyyy-MM-dd HH:mm:ss", mirrored in the preferences time_status_busy
     * and time_status_free; an empty start means it has not been entered yet.
     */
    private String mSrvIni, mSrvEnd;
    private TextView mSrvIniText;
    /**
     * False hides the map and skips all Google API work; true keeps the usual map and location
     * flow.
     */
    private boolean mOpenNormal = true;
    private boolean mOpenToSign = false;

    /**
     * Read from the enable_maps preference, default true; when false the map layout is hidden and
     * no map fragment is created.
     */
    private boolean mUseMap = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_new_trip);

        // Hiding the layout here is separate from the mOpenNormal check further down; either one
        // alone hides the map.
        mUseMap = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("enable_maps", true);
        if (!mUseMap) {
            findViewById(R.id.mapLayout).setVisibility(View.GONE);
        }

        mComments = findViewById(R.id.comments);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);

        Intent intent = getIntent();
        // Both flags come from the launching intent; open_to_sign chooses which trip the database
        // helper returns.
        mOpenNormal = intent.getBooleanExtra("open_normal", true);
        mOpenToSign = intent.getBooleanExtra("open_to_sign", false);
        TripsDbHelper tripsDbHelper = new TripsDbHelper(this);
        if (! mOpenToSign) {
            mTripItem = tripsDbHelper.getOpen();
        } else {
            mTripItem = tripsDbHelper.getToSign();
        }
        // With no matching trip the screen opens WebappActivity and finishes; the return keeps the
        // rest of onCreate from reading a null trip.
        if (mTripItem == null) {
            Util.startActivity(TAG, this, WebappActivity.class);
            finish();
            return;
        }
        mTripId = mTripItem.getTripId();


        // Order matters: timeFields must run before the mSrvIni checks below, because it is what
        // loads mSrvIni from preferences; without it mSrvIni would still be null.
        displayFields();
        displayButtons();
        timeFields();
        if (! mOpenNormal) {
            findViewById(R.id.mapLayout).setVisibility(View.GONE);
        }
        // With a stored start time the client is built here and connected later in onStart.
        // Without one the driver is asked for it first, and setIniTimeField then runs initMap and
        // initSigner itself.
        if (! mSrvIni.equals("")) {
            initMap();
            initSigner();
        } else {
            requestIniTime();
        }
        // Clears any previous client confirmation state for this trip when the screen is opened,
        // not when it is recreated.
        if (savedInstanceState == null) {
            new ClientOkDbHelper(this).resetForTrip(mTripId);
        }

        LogHelper.getInstance(this).logInfo(TAG, "onCreate", "finished");
    }

    @Override
    public void onPause() {
        super.onPause();
        LogHelper.getInstance(this).logInfo(TAG, "onPause", "called");
    }

    @Override
    protected void onDestroy() {
        LogHelper.getInstance(this).logInfo(TAG, "onDestroy", "called. isFinishing: " + isFinishing());
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        LogHelper.getInstance(this).logInfo(TAG, "onBackPressed", "called");
        super.onBackPressed();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_confirm_client, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        if (id == android.R.id.home) {
            LogHelper.getInstance(this).logInfo(TAG, "ACTION", "menuHome");
            finish();
            return true;
        } else if (id == R.id.action_sign) {
            LogHelper.getInstance(this).logInfo(TAG, "ACTION", "menuSign");

            // Both a start time and a signer name are required before the confirmation is saved
            // and the signature screen opens.
            if (! mSrvIni.equals("") && ! mSignName.equals("")) {
                ClientOkDbHelper clientOkDbHelper = new ClientOkDbHelper(this);
                // setForTrip returns the stored confirmation item; the trip snapshot is written
                // only when that item has no accepted data yet, so accepted data already present
                // is not replaced here.
                ClientOkItem clientOkItem = clientOkDbHelper.setForTrip(
                        mTripItem.getTripId(), true, mSignName, mComments.getText().toString());
                if (clientOkItem.getAcceptedData().equals("")) {
                    clientOkItem.setAcceptedData(getAcceptedData());
                    clientOkDbHelper.addUpdateItem(clientOkItem);
                }
                Intent intent = new Intent();
                intent.setClass(ConfirmClientActivity.this, SignatureActivity.class);
                // Passes the same open_to_sign flag on, so the signature screen gets the mode this
                // screen was opened in.
                intent.putExtra("open_to_sign", mOpenToSign);
                startActivity(intent);
            } else if (mSrvIni.equals("")) {
                LogHelper.getInstance(this).logInfo(TAG, "onOptionsItemSelected", "mSrvIni empty");

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(R.string.ini_hour_not_informed)
                        .setCancelable(false)
                        .setPositiveButton(R.string.button_ok, null)
                        .show();
            } else if (mSignName.equals("")) {
                LogHelper.getInstance(this).logInfo(TAG, "onOptionsItemSelected", "mSignName empty");

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(R.string.signer_not_informed)
                        .setCancelable(false)
                        .setPositiveButton(R.string.button_ok, null)
                        .show();
            }
        }

        // Also reached after the sign item is handled, so its result is whatever the superclass
        // returns.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Links one confirm-field name from the trip to its table row id, the TextView that shows its
     * value, and the key it has in the accepted-data JSON.
     */
    static class DispCloseVal {
        private int rowId;
        private int valId;
        private String field;
        public DispCloseVal(int rowId, int valId, String field) {
            this.rowId = rowId;
            this.valId = valId;
            this.field = field;
        }
        public int getRowId() {
            return rowId;
        }
        public int getValId() {
            return valId;
        }
        public String getField() {
            return field;
        }
    }

    /**
     * Does nothing unless mOpenNormal is set, the only case in which the client gets built.
     */
    private void googleApiConnect() {
        if (! mOpenNormal) {
            return;
        }

        mGoogleApiClient.connect();
    }

    /**
     * Same guard as googleApiConnect; the client exists only when mOpenNormal is set.
     */
    private void googleApiDisconnect() {
        if (! mOpenNormal) {
            return;
        }

        mGoogleApiClient.disconnect();
    }

    /**
     * Only the map fragment depends on mUseMap; the location client is built either way, since
     * onConnected still checks permission and records the last location.
     */
    private void initMap() {
        if (! mOpenNormal) {
            return;
        }

        if (mUseMap) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            SupportMapFragment mapFragment = SupportMapFragment.newInstance();
            fragmentManager.beginTransaction().replace(R.id.map, mapFragment).commit();

            // onMapReady runs later on this activity and draws only if a location has already
            // arrived.
            mapFragment.getMapAsync(this);
        }

        buildGoogleApiClient();
    }

    /**
     * Asks whether the first passenger signs. Yes sets mSignName and hides the signer row; No
     * shows the row and opens the name prompt. The dialog can't be cancelled, so one of the two
     * must be chosen.
     */
    private void initSigner() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.confirm_passenger_signer, mTripItem.getPassenger(1)))
                .setCancelable(false)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        LogHelper.getInstance(ConfirmClientActivity.this).logInfo(TAG, "initSigner", "Signer is: " + mTripItem.getPassenger(1));
                        findViewById(R.id.trip_signer_row).setVisibility(View.GONE);
                        mSignName = mTripItem.getPassenger(1);
                    }
                })
                .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        LogHelper.getInstance(ConfirmClientActivity.this).logInfo(TAG, "initSigner", "Signer is not: " + mTripItem.getPassenger(1));

                        findViewById(R.id.trip_signer_row).setVisibility(View.VISIBLE);
                        enterSignerName();
                    }
                })
                .show();
    }

    /**
     * Asks for the signer's name in a custom layout. An empty answer leaves mSignName empty, so
     * the sign action will refuse later, and the visible label keeps its old text.
     */
    private void enterSignerName() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final View dlgView = getLayoutInflater().inflate(R.layout.confirm_sign_name, null);
        builder.setView(dlgView)
                .setCancelable(false)
                .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // The field is looked up in the dialog's own view tree, not in the
                        // activity layout.
                        EditText signer = (EditText) ((Dialog)dialog).findViewById(R.id.signer);
                        mSignName = signer.getText().toString();
                        LogHelper.getInstance(ConfirmClientActivity.this).logInfo(TAG, "enterSignerName", "Signer is: " + mSignName);

                        if (! mSignName.equals("")) {
                            ((TextView)findViewById(R.id.signer)).setText(mSignName);
                        }
                    }
                });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Cannot be dismissed without OK, which opens the time picker.
     */
    private void requestIniTime() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.close_complete_srvini)
                .setCancelable(false)
                .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        setIniTime();
                    }
                })
                .show();
    }

    /**
     * Finds the hour and minute the picker starts at. With no start time it uses the trip's
     * request time; otherwise it reads characters 11–12 as the hour and 14–15 as the minute of the
     * stored "yyyy-MM-dd HH:mm:ss" value. A parse failure leaves 00:00.
     */
    private void setIniTime() {
        int hour = 0;
        int minute = 0;

        if (mSrvIni.equals("")) {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Calendar cal = Calendar.getInstance();

            try {
                cal.setTime(sdf.parse(mTripItem.getRequestDate() + " " + mTripItem.getRequestTime()));
                hour = cal.get(Calendar.HOUR_OF_DAY);
                minute = cal.get(Calendar.MINUTE);
            } catch (ParseException e) {
                LogHelper.getInstance(this).logError(TAG, "timeFields", e);
            }
        } else {
            hour = Integer.valueOf(mSrvIni.substring(11, 13));
            minute = Integer.valueOf(mSrvIni.substring(14, 16));
        }

        TimePickerFragment tpf = TimePickerFragment.newInstance(hour, minute);
        // TimePickerFragment extends the framework DialogFragment, so it needs the framework
        // fragment manager, not the support one.
        tpf.show(getFragmentManager(), "timeFieldIni");
    }

    /**
     * Places the chosen time on the trip's leaving date. A time earlier in the day than the
     * leaving time goes to the next day: leaving 23:30 and chosen 00:15 gives 15 < 1410, so the
     * next day at 00:15; leaving 08:00 and chosen 09:10 gives 550 ≥ 480, so the same day.
     */
    protected void setIniTimeField(int hour, int minute) {
        try {
            SharedPreferences prefs;
            prefs = PreferenceManager.getDefaultSharedPreferences(this);
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Calendar cal = Calendar.getInstance();
            String leavingDateTime = mTripItem.getLeavingDate() + " " + mTripItem.getLeavingTime();
            // A leaving time stored as "HH:mm" gives a 16-character string; ":00" is added so it
            // matches the pattern with seconds.
            if (leavingDateTime.length() == 16) {
                leavingDateTime += ":00";
            }
            cal.setTime(sdf.parse(leavingDateTime));
            if (hour * 60 + minute < cal.get(Calendar.HOUR_OF_DAY) * 60 + cal.get(Calendar.MINUTE)) {
                cal.add(Calendar.DATE, 1);
            }
            // Only hour and minute are replaced, so the seconds come from the parsed leaving time.
            cal.set(Calendar.HOUR_OF_DAY, hour);
            cal.set(Calendar.MINUTE, minute);
            mSrvIni = sdf.format(cal.getTime());
            mSrvIniText.setText(mSrvIni.substring(11, 16));
            // Persisting the value makes timeFields load it on the next open, so the driver is not
            // asked again.
            prefs.edit().putString("time_status_busy", mSrvIni).apply();

            // onStart has already passed by now, so the client built by initMap has to be
            // connected here explicitly.
            initMap();
            googleApiConnect();

            initSigner();
        } catch (ParseException e) {
            LogHelper.getInstance(ConfirmClientActivity.this).logError(TAG, "setIniTimeField", e);
        }
    }

    /**
     * Hides the trip action buttons and their title, and shows the comment block instead.
     */
    private void displayButtons() {
        findViewById(R.id.new_trip_buttons).setVisibility(View.GONE);
        findViewById(R.id.new_trip_buttons_title_ly).setVisibility(View.GONE);
        findViewById(R.id.new_trip_buttons_comment).setVisibility(View.VISIBLE);
    }

    /**
     * In normal mode, shows only the closing-field rows named in the trip's confirm-field list,
     * filled from any accepted data stored earlier. After that it fills the shared detail rows and
     * hides those this screen does not use.
     */
    private void displayFields() {
        if (mOpenNormal) {
            JSONObject acceptedData = new JSONObject();
            ClientOkItem clientOkItem = new ClientOkDbHelper(this).getForTrip(mTripId);
            if (clientOkItem != null && ! clientOkItem.getAcceptedData().equals("")) {
                try {
                    acceptedData = new JSONObject(clientOkItem.getAcceptedData());
                } catch (JSONException e) {
                    LogHelper.getInstance(this).logError(TAG, "displayButtons", e);
                }
            }

            // Splits on a comma followed by a space, so "kms, peajes" gives two names; a name not
            // in the map below is skipped.
            String[] dispCloseFields = mTripItem.getConfirmFields().split(", ");
            HashMap<String, DispCloseVal> dispCloseFieldVals = new HashMap<>();
            dispCloseFieldVals.put("disposicion", new DispCloseVal(R.id.disposition_row, R.id.disposition, "disposition"));
            dispCloseFieldVals.put("kms", new DispCloseVal(R.id.kms_row, R.id.kms, "kms"));
            dispCloseFieldVals.put("kms_ad", new DispCloseVal(R.id.ad_kms_row, R.id.ad_kms, "ad_kms"));
            dispCloseFieldVals.put("interm_dest", new DispCloseVal(R.id.interm_dest_row, R.id.interm_dest, "interm_dest"));
            dispCloseFieldVals.put("tiempo_espera", new DispCloseVal(R.id.wait_time_row, R.id.wait_time, "wait_time"));
            dispCloseFieldVals.put("peajes", new DispCloseVal(R.id.tolls_row, R.id.tolls, "tolls"));
            dispCloseFieldVals.put("telepeajes", new DispCloseVal(R.id.passtolls_row, R.id.passtolls, "passtolls"));
            dispCloseFieldVals.put("parking", new DispCloseVal(R.id.parking_row, R.id.parking, "parking"));
            dispCloseFieldVals.put("hoteleria", new DispCloseVal(R.id.hospitality_row, R.id.hospitality, "hospitality"));
            dispCloseFieldVals.put("carga", new DispCloseVal(R.id.loading_row, R.id.loading, "loading"));
            dispCloseFieldVals.put("gastos", new DispCloseVal(R.id.expenses_row, R.id.expenses, "expenses"));
            for (String field : dispCloseFields) {
                DispCloseVal dcv = dispCloseFieldVals.get(field);
                if (dcv != null) {
                    findViewById(dcv.getRowId()).setVisibility(View.VISIBLE);
                    // Values are read as doubles and shown as Java prints them, so a stored 12
                    // appears as "12.0".
                    if (acceptedData.has(dcv.getField())) {
                        try {
                            ((TextView) findViewById(dcv.getValId())).setText("" + acceptedData.getDouble(dcv.getField()));
                        } catch (JSONException e) {
                            LogHelper.getInstance(this).logError(TAG, "displayFields", e);
                        }
                    }
                }
            }
        }

        displayFieldIfSet(mTripItem.getClient(), R.id.trip_client, R.id.trip_client_row);

        displayFieldIfSet(mTripItem.getPassengers(), R.id.trip_passenger1, R.id.trip_passenger1_row);
        findViewById(R.id.trip_passenger2_row).setVisibility(View.GONE);
        findViewById(R.id.trip_passenger3_row).setVisibility(View.GONE);
        findViewById(R.id.trip_passenger4_row).setVisibility(View.GONE);

        displayFieldIfSet(mTripItem.getSrvtype(), R.id.trip_srvtype, R.id.trip_srvtype_row);
        displayFieldIfSet(mTripItem.getFromAddress1(this), R.id.trip_from_address1, R.id.trip_from_address1_row);
        displayFieldIfSet(mTripItem.getFromAddress2(this), R.id.trip_from_address2, R.id.trip_from_address2_row);
        displayFieldIfSet(mTripItem.getFromStops(this), R.id.trip_from_stops, R.id.trip_from_stops_row);
        displayFieldIfSet(mTripItem.getToAddress1(this), R.id.trip_to_address1, R.id.trip_to_address1_row);
        displayFieldIfSet(mTripItem.getToAddress2(this), R.id.trip_to_address2, R.id.trip_to_address2_row);
        displayFieldIfSet(mTripItem.getToStops(this), R.id.trip_to_stops, R.id.trip_to_stops_row);
        // The first five characters of the request time give HH:mm.
        displayFieldIfSet(mTripItem.getRequestTime().substring(0, 5), R.id.trip_request, R.id.trip_request_row);
        displayFieldIfSet(
                getString(mTripItem.getCurrentAcct() ? R.string.pay_type_cact : R.string.pay_type_cash),
                R.id.trip_pay_type, R.id.trip_pay_type_row);
        displayFieldIfSet(mTripItem.getCostCenter(), R.id.trip_cost_center, R.id.trip_cost_center_row);

        findViewById(R.id.trip_estimate_row).setVisibility(View.GONE);
        findViewById(R.id.trip_disposition_row).setVisibility(View.GONE);
        findViewById(R.id.trip_kms_row).setVisibility(View.GONE);

        displayFieldIfSet(mTripItem.getCheckStr(), R.id.trip_checks, R.id.trip_checks_row);
        findViewById(R.id.trip_comments_row).setVisibility(View.GONE);

        findViewById(R.id.trip_srv_ini_row).setVisibility(View.VISIBLE);
        findViewById(R.id.trip_srv_end_row).setVisibility(View.VISIBLE);
    }

    /**
     * Loads the start time from preferences and shows HH:mm, or a "not entered" text. The end time
     * defaults to now and is saved on the first open, so later opens keep that same end time.
     */
    private void timeFields() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date date = new Date();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        mSrvIniText = findViewById(R.id.srv_ini);
        mSrvIni = prefs.getString("time_status_busy", "");
        if (mSrvIni.equals("")) {
            mSrvIniText.setText(R.string.enter_not_informed);
        } else {
            mSrvIniText.setText(mSrvIni.substring(11, 16));
        }

        mSrvEnd = prefs.getString("time_status_free", "");
        if (mSrvEnd.equals("")) {
            mSrvEnd = sdf.format(date);
            prefs.edit().putString("time_status_free", mSrvEnd).apply();
        }
        ((TextView) findViewById(R.id.srv_end)).setText(mSrvEnd.substring(11, 16));
    }

    /**
     * Builds the trip snapshot JSON by hand. Text values go through normStr to be escaped; ids,
     * coordinates and the account flag are written unquoted; srvIni and srvEnd are written as they
     * are.
     */
    private String getAcceptedData() {
        StringBuffer sb = new StringBuffer();
        sb
            .append("{")
            .append("\"trip_id\": ").append(mTripItem.getTripId()).append(",")
            .append("\"client_id\": ").append(mTripItem.getClientId()).append(",")
            .append("\"passenger\": \"").append(normStr(mTripItem.getPassengers())).append("\",")
            .append("\"requestDate\": \"").append(normStr(mTripItem.getRequestDate())).append("\",")
            .append("\"requestTime\": \"").append(normStr(mTripItem.getRequestTime())).append("\",")
            .append("\"srvtype\": \"").append(normStr(mTripItem.getSrvtype())).append("\",")
            .append("\"frequent\": \"").append(normStr(mTripItem.getFrequent())).append("\",")
            .append("\"fromAddress1\": \"").append(normStr(mTripItem.getFromAddress1(this))).append("\",")
            .append("\"fromAddress2\": \"").append(normStr(mTripItem.getFromAddress2(this))).append("\",")
            .append("\"fromLat\": ").append(mTripItem.getFromLat()).append(",")
            .append("\"fromLng\": ").append(mTripItem.getFromLng()).append(",")
            .append("\"toAddress1\": \"").append(normStr(mTripItem.getToAddress1(this))).append("\",")
            .append("\"toAddress2\": \"").append(normStr(mTripItem.getToAddress2(this))).append("\",")
            .append("\"toLat\": ").append(mTripItem.getToLat()).append(",")
            .append("\"toLng\": ").append(mTripItem.getToLng()).append(",")
            .append("\"checks\": \"").append(normStr(mTripItem.getChecks())).append("\",")
            .append("\"curract\": ").append(mTripItem.getCurrentAcct()).append(",")
            .append("\"costcenter\": \"").append(normStr(mTripItem.getCostCenter())).append("\",")
            .append("\"fromIntermediate\": \"").append(normStr(mTripItem.getFromStops(this))).append("\",")
            .append("\"toIntermediate\": \"").append(normStr(mTripItem.getToStops(this))).append("\",")
            .append("\"srvIni\": \"").append(mSrvIni).append("\",")
            .append("\"srvEnd\": \"").append(mSrvEnd).append("\"")
            .append("}");

        return sb.toString();
    }

    /**
     * JSONObject.quote returns the escaped text wrapped in double quotes; cutting the first and
     * last characters keeps the escaped body, so a"b becomes a\"b, ready to put inside quotes.
     */
    private String normStr(String str) {
        String quoted = JSONObject.quote(str);
        return quoted.substring(1, quoted.length() - 1);
    }

    /**
     * An empty value hides the whole row; otherwise only the text is set and the row keeps
     * whatever visibility it already had.
     */
    private void displayFieldIfSet(String field, int fieldId, int rowId) {
        if (field.equals("")) {
            findViewById(rowId).setVisibility(View.GONE);
        } else {
            ((TextView) findViewById(fieldId)).setText(field);
        }
    }

    /**
     * Draws only when onConnected has already stored a location; otherwise onConnected draws once
     * it gets one.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;
        if (mLastLocation != null) {
            drawMap();
        }
    }

    /**
     * Runs after onCreate, so a client built there gets connected here; a client built later by
     * setIniTimeField is connected there.
     */
    @Override
    protected void onStart() {
        super.onStart();
        LogHelper.getInstance(this).logInfo(TAG, "onStart", "called");

        if (mGoogleApiClient != null) {
            googleApiConnect();
        }
    }

    /**
     * Runs again when the driver comes back from SignatureActivity; a signed confirmation opens
     * the accept dialog.
     */
    @Override
    protected void onResume() {
        super.onResume();
        LogHelper.getInstance(this).logInfo(TAG, "onResume", "called");

        ClientOkDbHelper clientOkDbHelper = new ClientOkDbHelper(this);
        if (clientOkDbHelper.isSigned(mTripId)) {
            ClientOkItem clientOkItem = clientOkDbHelper.getForTrip(mTripId);
            if (clientOkItem != null) {
                LogHelper
                        .getInstance(this)
                        .logInfo(TAG, "onResume", "clientOkItem.isSigned(): " +
                                        clientOkItem.isSigned() + ", clientOkItem.getComments(): " + clientOkItem.getComments()
                        );
                onSigned();
            } else {
                LogHelper.getInstance(this).logError(TAG, "onResume", "clientOkItem is null!");
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        LogHelper.getInstance(this).logInfo(TAG, "onStop", "called");

        // Disconnects only a client that is connected.
        if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
            googleApiDisconnect();
        }
    }

    private void onSigned() {
        LogHelper.getInstance(this).logInfo(TAG, "onSigned", "called");
        // A resume while the accept dialog shows keeps that one and its countdown.
        if (mSignedDialog != null && mSignedDialog.isShowing()) {
            return;
        }

        // The dialog is kept both in a local, for the countdown below, and in mSignedDialog, for
        // the guard above.
        AlertDialog dialog = mSignedDialog = new AlertDialog.Builder(this)
                .setMessage(R.string.signature_registered_ok)
                .setCancelable(false)
                .setPositiveButton(R.string.accept_trip, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // When CloseEnterActivity reports that it is running, it is started and
                        // this screen closes. Otherwise the case is logged locally and remotely,
                        // and a memory warning is shown before starting it anyway.
                        if (CloseEnterActivity.isRunning()) {
                            Util.startActivity(TAG, ConfirmClientActivity.this,
                                    CloseEnterActivity.class);
                            finish();
                        } else {
                            LogHelper.getInstance(ConfirmClientActivity.this).logError(TAG, "onSigned", "CloseEnterActivity is not running!");

                            // User id for the remote log, 0 when none is stored.
                            int userId = PreferenceManager.getDefaultSharedPreferences(ConfirmClientActivity.this).getInt("user", 0);
                            // The remote log call runs on a new thread so that it does not block
                            // the main thread.
                            new Thread(new Runnable() {
                                public void run() {
                                    LogHelper.getInstance(ConfirmClientActivity.this).sendStringAsLog(
                                            userId, TAG, "onSigned", "CloseEnterActivity NOT RUNNING!");
                                }
                            }).start();

                            new AlertDialog.Builder(ConfirmClientActivity.this)
                                    .setMessage(R.string.possible_memory_error)
                                    .setCancelable(false)
                                    .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            Util.startActivity(TAG, ConfirmClientActivity.this,
                                                    CloseEnterActivity.class);
                                            finish();
                                        }
                                    })
                                    .create()
                                    .show();
                        }
                    }
                }).create();
        dialog.show();

        // The accept button stays disabled while the countdown runs
        final Button button = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        button.setEnabled(false);

        // Seven seconds with one-second ticks. Integer division rounds down, so a tick at 6999 ms
        // left shows 6.
        new CountDownTimer(7000, 1000) {
            public void onTick(long millisUntilFinished) {
                long remainingSecs = millisUntilFinished / 1000;
                button.setText(getString(R.string.wait, remainingSecs));
            }
            public void onFinish() {
                button.setText(R.string.accept_trip);
                button.setEnabled(true);
            }
        }.start();
    }

    @Override
    public void onConnected(Bundle connectionHint) {
        // Without fine location permission, or with maps on but no last location, the screen hands
        // off to AlertActivity and closes. With no map yet, onMapReady draws it.
        if (ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.ACCESS_FINE_LOCATION)
                        == PackageManager.PERMISSION_GRANTED) {

            // Can return null even with permission, and that case is treated like a denial when
            // maps are on.
            mLastLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);

            if (mUseMap) {
                if (mLastLocation == null) {
                    locationPermissionDenied();
                } else if (mMap != null) {
                    drawMap();
                }
            }
        } else {
            locationPermissionDenied();
        }
    }

    /**
     * Also used when no last location is available. It writes the title, message and forward
     * target to preferences, where AlertActivity is expected to read them, then opens it and
     * closes this screen.
     */
    private void locationPermissionDenied() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        prefs.edit().putString("alert_title", getString(R.string.app_name)).apply();
        prefs.edit().putString("alert_message", getString(R.string.not_allowed_location)).apply();
        prefs.edit().putInt("alert_forward", AlertActivity.FORWARD_LOCATION).apply();

        Util.startActivity(TAG, this, AlertActivity.class);
        finish();
    }

    /**
     * Only builds the client and does not connect it; onStart or setIniTimeField start the
     * connection.
     */
    protected synchronized void buildGoogleApiClient() {
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();
    }

    /**
     * Adds a red marker for the origin, orange ones for stops and a green one for the destination,
     * fits the camera to them, then loads recorded positions from the service period on a
     * background task.
     */
    private void drawMap() {
        Route route = new Route();
        LatLngBounds.Builder builder = new LatLngBounds.Builder();

        LatLng positionOrigin = null;
        // A latitude of exactly 0 counts as no stored coordinate, and the origin is then geocoded
        // from its search address, which may give null.
        if (mTripItem.getFromLat() != 0) {
             positionOrigin = new LatLng(mTripItem.getFromLat(), mTripItem.getFromLng());
        } else {
            positionOrigin = route.getLocationFromAddress(this, mTripItem.getFromSearchAddress());
        }
        if (positionOrigin == null) {
            Toast.makeText(this,
                    getString(R.string.origin_address_not_found, mTripItem.getFromSearchAddress()),
                    Toast.LENGTH_LONG).show();
        } else {
            mMap.addMarker(new MarkerOptions()
                    .position(positionOrigin)
                    .title(getString(R.string.position_origin))
                    .snippet(mTripItem.getFromAddress1(this) + " " + mTripItem.getFromAddress2(this))
                    .icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED)));
            builder.include(positionOrigin);
        }

        ArrayList<LatLng> fromLatLng = mTripItem.getFromStopsLatLng();
        ArrayList<String> fromAddress = mTripItem.getFromStopsArray(this);
        // Coordinates and address texts are paired by index, so the address list needs at least as
        // many entries as the coordinate list.
        for (int i = 0; i < fromLatLng.size(); i++) {
            mMap.addMarker(new MarkerOptions()
                    .position(fromLatLng.get(i))
                    .title(getString(R.string.position_stop))
                    .snippet(fromAddress.get(i))
                    .icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_ORANGE)));
            builder.include(fromLatLng.get(i));
        }

        LatLng positionDestination = null;
        if (mTripItem.getToLat() != 0) {
            positionDestination = new LatLng(mTripItem.getToLat(), mTripItem.getToLng());
        } else {
            positionDestination = route.getLocationFromAddress(this, mTripItem.getToSearchAddress());
        }
        if (positionDestination == null) {
            Toast.makeText(this,
                    getString(R.string.destination_address_not_found, mTripItem.getToSearchAddress()),
                    Toast.LENGTH_LONG).show();
        } else {
            mMap.addMarker(new MarkerOptions()
                    .position(positionDestination)
                    .title(getString(R.string.position_destination))
                    .snippet(mTripItem.getToAddress1(this) + " " + mTripItem.getToAddress2(this))
                    .icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_GREEN)));
            builder.include(positionDestination);
        }

        ArrayList<LatLng> toLatLng = mTripItem.getToStopsLatLng();
        ArrayList<String> toAddress = mTripItem.getToStopsArray(this);
        for (int i = 0; i < toLatLng.size(); i++) {
            mMap.addMarker(new MarkerOptions()
                    .position(toLatLng.get(i))
                    .title(getString(R.string.position_stop))
                    .snippet(toAddress.get(i))
                    .icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_ORANGE)));
            builder.include(toLatLng.get(i));
        }

        // LatLngBounds.Builder needs at least one point to build; stops alone never move the
        // camera.
        if (positionOrigin != null || positionDestination != null) {
            LatLngBounds bounds = builder.build();
            try {
                mMap.animateCamera(CameraUpdateFactory.newLatLngBounds(
                        bounds, getResources().getInteger(R.integer.map_padding)));
            } catch (Exception e) {
                // If the padded camera update throws, it is tried again with no padding before the
                // error is logged.
                try {
                    mMap.animateCamera(CameraUpdateFactory.newLatLngBounds(
                            bounds, 0));
                } catch (Exception e2) {
                    LogHelper.getInstance(this).logError(TAG, "drawMap", e2);
                }
            }
        }

        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        AsyncTask<Void, Void, List<LocationItem>> loadPositionsTask = new AsyncTask<Void, Void, List<LocationItem>>() {

            @Override
            protected List<LocationItem> doInBackground(Void... voids) {
                ArrayList<LocationItem> ret = new ArrayList<>();
                try {
                    int maxRoutePolyLen = prefs.getInt("max_route_poly_len", 100);

                    LocationDbHelper locationDbHelper = new LocationDbHelper(ConfirmClientActivity.this);
                    List<LocationItem> locations = locationDbHelper.getAll();
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    // An empty start time throws ParseException here, and the task then returns an
                    // empty list.
                    Date dateIni = sdf.parse(mSrvIni);
                    Date dateEnd = sdf.parse(mSrvEnd);
                    long timeIni = dateIni.getTime();
                    long timeEnd = dateEnd.getTime();

                    LocationItem prevLocaItem = null;
                    // Compared directly with latitude and longitude differences, so it is in
                    // degrees.
                    double dist = mTripItem.getEqualCoordDistance();

                    ArrayList<LocationItem> points = new ArrayList<>();
                    for (LocationItem locationItem : locations) {
                        if (locationItem.getTime() >= timeIni &&
                                locationItem.getTime() <= timeEnd) {
                            if (prevLocaItem != null) {
                                // Drops a point when both its latitude and its longitude are
                                // within dist of the last kept point. Points that moved more than
                                // dist on either axis are kept.
                                if (Math.abs(locationItem.getLat() - prevLocaItem.getLat()) <= dist &&
                                        Math.abs(locationItem.getLng() - prevLocaItem.getLng()) <= dist) {
                                    continue;
                                }
                            }
                            points.add(locationItem);
                            prevLocaItem = locationItem;
                        }
                    }
                    final int cantPoints = points.size();
                    // With no points, (0-1)/100 truncates to 0, step is 1 and the loop does not
                    // run; 100 points give step 1, 150 give step 2.
                    final int step = (cantPoints - 1) / maxRoutePolyLen + 1; // Asume maxRoutePolyLen mayor que 0
                    for (int i = 0; i < cantPoints; i += step) {
                        ret.add(points.get(i));
                    }
                } catch (ParseException e) {
                    LogHelper.getInstance(ConfirmClientActivity.this).logError(TAG, "drawMap", e);
                }
                return ret;
            }

            @Override
            protected void onPostExecute(List<LocationItem> points) {
                // Runs on the main thread and hands the sampled points, possibly none, to Route
                // for drawing.
                route.drawPositions(mMap, points);
            }
        };
        loadPositionsTask.execute();
    }

    /**
     * Starts the Play services resolution flow when one exists; otherwise only logs the error
     * code.
     */
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        if (connectionResult.hasResolution()) {
            try {
                connectionResult.startResolutionForResult(this, CONNECTION_FAILURE_RESOLUTION_REQUEST);
            } catch (IntentSender.SendIntentException e) {
                e.printStackTrace();
            }
        } else {
            Log.i(TAG, "Location services connection failed with code " + connectionResult.getErrorCode());
        }
    }

    @Override
    public void onConnectionSuspended(int i) {
        Log.i(TAG, "Connection suspended");
        // Tries to reconnect right away; it does nothing when mOpenNormal is false.
        googleApiConnect();
    }

    /**
     * Time picker for the service start. Hour and minute travel in the arguments bundle, so they
     * survive recreation of the fragment.
     */
    public static class TimePickerFragment extends DialogFragment
            implements TimePickerDialog.OnTimeSetListener {

        private int hour;
        private int minute;

        static TimePickerFragment newInstance(int hour, int minute) {
            TimePickerFragment tpf = new TimePickerFragment();

            Bundle args = new Bundle();
            args.putInt("hour", hour);
            args.putInt("minute", minute);
            tpf.setArguments(args);

            return tpf;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            hour = getArguments().getInt("hour");
            minute = getArguments().getInt("minute");

            return new TimePickerDialog(getActivity(), this, hour, minute,
                    DateFormat.is24HourFormat(getActivity()));
        }

        @Override
        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
            ((ConfirmClientActivity)getActivity()).setIniTimeField(hourOfDay, minute);
        }
    }
}
