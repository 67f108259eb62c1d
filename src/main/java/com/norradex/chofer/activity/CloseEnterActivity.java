/*
 * Lets the driver enter and send the closing values of the current trip: kilometres, disposition
 * hours, waiting, tolls, expenses, voucher and comments. initTripItem loads the trip and its price
 * lists, and displayFields shows the rows the trip asks for, prefills them from preferences and
 * attaches text watchers. Those watchers reprice each edit through PriceCalc with the client and
 * driver lists. The done action runs a chain of checks (check1MustSign, then
 * check2MustUploadPhotos, then askAndPostClose), and postClose sends the result to the close-trip
 * endpoint. Detours to sign or take photos set a flag that onResume reads to run the chain again,
 * and a static reference lets other components reach the live screen.
 */
package com.norradex.chofer.activity;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.norradex.chofer.R;
import com.norradex.chofer.db.ClientOkDbHelper;
import com.norradex.chofer.db.ClientOkItem;
import com.norradex.chofer.db.TripItem;
import com.norradex.chofer.db.TripsDbHelper;
import com.norradex.chofer.helper.AppConstantHost;
import com.norradex.chofer.helper.LogHelper;
import com.norradex.chofer.helper.PriceCalc;
import com.norradex.chofer.helper.PriceResult;
import com.norradex.chofer.helper.ServerPost;
import com.norradex.chofer.helper.StatusHelper;
import com.norradex.chofer.helper.Util;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Most state lives in instance fields shared by the price helpers, the watchers and the close
 * chain; the EditText fields stay null until displayFields runs, which getDouble tolerates by
 * returning 0.
 */
public class CloseEnterActivity extends AppCompatActivity {

    /**
     * Selects the price list in getDistancePrice and getWaitingPrice: CLIENT_PRLIST reads
     * mPriceList, DRIVER_PRLIST reads mPriceList2 unless that is empty, in which case it also
     * reads mPriceList.
     */
    public static final int CLIENT_PRLIST = 1;
    public static final int DRIVER_PRLIST = 2;

    /**
     * Tags carried through TimePickerFragment back into setTimeField to decide whether the picked
     * time replaces the service start or the service end.
     */
    private static final String TIME_TYPE_INI = "ini";
    private static final String TIME_TYPE_END = "end";
    /**
     * Results of the background task in postClose; CLOSE_RESULT_JSON_ERROR is returned for any
     * caught exception, not only JSON ones, and leads to closeErrorDialogAndLog.
     */
    private static final int CLOSE_RESULT_ALL_SENT = 0;
    private static final int CLOSE_RESULT_JSON_ERROR = 1;

    private static final String TAG = "CloseEnterActivity";

    /**
     * Set in onCreate and cleared in onDestroy, so it holds the most recently created instance;
     * isRunning, finishIfRunning and processSignedNotification reach the screen through it.
     */
    private static CloseEnterActivity mThisActivity = null;

    /**
     * Stays null when no trip was found; onResume then tries initTripItem again instead of
     * building the screen.
     */
    protected TripItem mTripItem = null;
    private long mTripId;
    private String mPriceList;
    /**
     * Driver price list; an empty string means the driver is priced with the client list, and a
     * non-empty one also makes getTwoPrices return true.
     */
    private String mPriceList2;
    /**
     * Kilometres driven without passenger, one value per list (Cl for client, Ch for driver),
     * added to the distance in every price and waiting calculation.
     */
    private double mKmsNoPaxCl;
    private double mKmsNoPaxCh;
    /**
     * True when the client list has a non-zero operation_discount or a separate driver list
     * exists; then client amounts are computed apart from the driver fields and several amount
     * fields are locked.
     */
    private boolean mTwoPrices;
    /**
     * When true, the wait field is shown as 0, a different wait row is displayed and updateEspera
     * prices zero minutes.
     */
    private boolean mNoWaitBecauseIsDisposition = false;

    /**
     * Assigned only in displayFields, so they stay null when the screen opened without a trip.
     */
    private EditText mFldVoucher;
    private EditText mFldDisposition;
    private EditText mFldKms;
    private EditText mFldKmsValue;
    private EditText mFldKmsNopax;
    private EditText mFldAdKms;
    private EditText mFldAdKmValue;
    private EditText mFldAdjustment;
    private EditText mFldIntermDest;
    private EditText mFldWaitTime;
    private EditText mFldWaitCost;
    private EditText mFldTolls;
    private EditText mFldPasstolls;
    private EditText mFldParking;
    private EditText mFldHospitality;
    private EditText mFldLoading;
    private EditText mFldExpenses;
    private EditText mFldTotal;
    private EditText mFldInvoice;
    private EditText mFldComments;

    /**
     * Client-side amounts, never shown, sent as the *_cl keys. With two prices they come from the
     * client list; with one price updateTotal copies the driver field values into them.
     */
    private double mKmsValueClient;
    private double mAdKmValueClient;
    /**
     * Only written in updateTotal when there is a single price, so with two prices the client
     * adjustment sent is 0.
     */
    private double mAdjustmentClient;
    private double mWaitCostClient;
    /**
     * Overwritten by every getDistancePrice and getWaitingPrice call that gets a non-null result,
     * so it holds the commission of whichever price calculation ran last.
     */
    private double mDriverCommission;

    /**
     * Shown while postClose sends the closing data and hidden when the task ends.
     */
    private ProgressBar progressBarPreview;

    /**
     * True only between onResume and onPause; processSignedNotification ignores QR notifications
     * while another screen is in front.
     */
    private boolean mIsFocused = false;
    /**
     * Empty string means the trip offers no QR signing; initialised to empty so equals calls work
     * before a trip is loaded.
     */
    private String mCheckQrCode = "";

    /**
     * The times are kept as "yyyy-MM-dd HH:mm:ss" text, and characters 11 to 16 give the HH:mm
     * shown in the labels. mSrvIni may be empty, meaning no start time was recorded, and closeNow
     * then refuses to close.
     */
    private TextView mSrvIniText, mSrvEndText;
    private String mSrvIni, mSrvEnd;

    /**
     * Stay null until onCreateOptionsMenu runs; showHideMenuButtons skips any that are still null.
     */
    private MenuItem mSignMenuOption;
    private MenuItem mQrSignMenuOption;
    private MenuItem mPhotoMenuOption;

    /**
     * Set just before leaving for the signature or camera screens; onResume reads one of them,
     * clears it and may run the close chain again.
     */
    private boolean mSignFirstThenPost = false;
    private boolean mPhotoFirstThenPost = false;

    /**
     * Maps payment field names of expense rows to their EditTexts, for the photo check and for the
     * expense sum passed to the price calculator.
     */
    private Map<String, EditText> mGastosFields = new HashMap<>();

    // The choice offered when the screen opened without a trip; while it shows, onResume leaves the screen open.
    private AlertDialog mClosedOrErrorDialog;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogHelper.getInstance(this).logInfo(TAG, "onCreate", "called");
        setContentView(R.layout.activity_close_enter);

        // Set before initTripItem so the static helpers see the screen even if the trip check
        // below fails.
        mThisActivity = this;

        final ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayUseLogoEnabled(true);

        progressBarPreview = findViewById(R.id.progressBarPreview);

        // May leave mTripItem or the price lists null, in which case no fields are bound and the
        // dialog below takes over.
        initTripItem();

        // Verify
        if (mTripItem == null || mPriceList == null || mPriceList2 == null) {
            // Only shows a dialog; onCreate goes on to register the calculator button.
            tripClosedOrError();
        }

        ImageView openPriceCalcButton = findViewById(R.id.price_calc);
        openPriceCalcButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Adds up every expense field; "gastos" is only the label getDouble uses if a
                // value fails to parse.
                double expenses = 0.0;
                for (Map.Entry<String, EditText> gasto : mGastosFields.entrySet()) {
                    expenses += getDouble("gastos", gasto.getValue());
                }
                Intent openPriceCalc = new Intent(CloseEnterActivity.this, PriceCalcActivity.class);
                // Only positive values are put as extras, so PriceCalcActivity receives no key at
                // all for empty or zero fields.
                if (getDouble("kms", mFldKms) > 0) {
                    openPriceCalc.putExtra("kms", getDouble("kms", mFldKms));
                }
                if (getDouble("waitTime", mFldWaitTime) > 0) {
                    openPriceCalc.putExtra("wait", getDouble("waitTime", mFldWaitTime));
                }
                if (expenses > 0) {
                    openPriceCalc.putExtra("expenses", expenses);
                }
                startActivity(openPriceCalc);
            }
        });

        LogHelper.getInstance(this).logInfo(TAG, "onCreate", "finished");
    }


    private void initTripItem() {
        // The price lists and QR code are copied before the null checks, so a trip without price
        // lists still leaves mTripItem set.
        mTripItem = new TripsDbHelper(this).getOpen();
        if (mTripItem != null) {
            mTripId = mTripItem.getTripId();
            mPriceList = mTripItem.getPriceList();
            mPriceList2 = mTripItem.getPriceList2();
            mCheckQrCode = mTripItem.getCheckQR();
        }

        // Already closed trip or problems with trip data
        if (mTripItem == null || mPriceList == null || mPriceList2 == null) {
            // Returning here skips displayFields, so every EditText field stays null for this
            // instance.
            return;
        }

        mNoWaitBecauseIsDisposition = mTripItem.getNoWaitBecauseIsDisposition();

        mKmsNoPaxCh = Double.valueOf(mTripItem.getKmsNoPaxCh());
        mKmsNoPaxCl = Double.valueOf(mTripItem.getKmsNoPaxCl());
        // Must run after mPriceList and mPriceList2 are set, since getTwoPrices reads both.
        mTwoPrices = getTwoPrices();

        TextView tripClient = findViewById(R.id.trip_client);
        // The passengers are appended after " - " only when that text is non-empty.
        tripClient.setText(
                mTripItem.getPassengers().equals("") ?
                        mTripItem.getClient() :
                        mTripItem.getClient() + " - " + mTripItem.getPassengers()
        );

        // Binds fields and attaches the watchers; only after that does a change to the driver kms
        // amount reach updateTotal.
        displayFields();
        // Runs once the watchers exist, so writing the driver kms amount fires updateTotal and the
        // total field gets its first value, including the wait cost computed earlier.
        updateImporte();
    }

    /*
     * There is no open trip or its price lists are missing. The user can send a default close
     * (all amounts at zero) or just leave; both options go back to the web app screen.
     */
    private void tripClosedOrError() {
        // Logs which of the three required values was absent before asking the driver.
        LogHelper.getInstance(this).logError(TAG, "tripClosedOrError",
                "Trip null: " + (mTripItem == null ? "Yes" : "No") +
                        ", PriceList null: " + (mPriceList == null ? "Yes" : "No") +
                        ", PriceList2 null: " + (mPriceList2 == null ? "Yes" : "No"));
        // Kept in a field so onResume can see whether it is still showing and keep the screen open
        // meanwhile.
        mClosedOrErrorDialog = new AlertDialog.Builder(CloseEnterActivity.this)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(R.string.close_not_possible_title)
                .setMessage(R.string.close_not_possible_confirm)
                .setCancelable(false)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        LogHelper.getInstance(CloseEnterActivity.this).logInfo(TAG, "ACTION", "tripClosedOrError Yes");
                        // The second dialog only informs; its OK button is what posts the
                        // zero-amount close.
                        new AlertDialog.Builder(CloseEnterActivity.this)
                                .setIcon(android.R.drawable.ic_dialog_alert)
                                .setTitle(R.string.close_not_possible_title)
                                .setMessage(R.string.close_not_possible_message)
                                .setCancelable(false)
                                .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        // The default close is posted, and this screen is then
                                        // finished straight away while the post task may still be
                                        // running; its error dialog is then not shown.
                                        postClose(getDefaultClosingObject());
                                        Util.startActivity(TAG, CloseEnterActivity.this, WebappActivity.class);
                                        finish();
                                    }
                                }).show();
                    }
                })
                .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        LogHelper.getInstance(CloseEnterActivity.this).logInfo(TAG, "ACTION", "tripClosedOrError No");
                        // Either answer ends on WebappActivity; choosing no sends nothing to the
                        // server.
                        Util.startActivity(TAG, CloseEnterActivity.this, WebappActivity.class);
                        finish();
                    }
                })
                .show();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Cleared here so a QR signed notification that arrives while another screen is in front
        // only takes effect through showHideMenuButtons on the next onResume.
        mIsFocused = false;
        LogHelper.getInstance(this).logInfo(TAG, "onPause", "called");
    }

    @Override
    public void onStop() {
        super.onStop();
        LogHelper.getInstance(this).logInfo(TAG, "onStop", "called");
    }

    @Override
    protected void onDestroy() {
        LogHelper.getInstance(this).logInfo(TAG, "onDestroy", "called. isFinishing: " + isFinishing());
        // Cleared so isRunning reports false and the static helpers stop calling into a destroyed
        // activity.
        mThisActivity = null;
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        LogHelper.getInstance(this).logInfo(TAG, "onBackPressed", "called");
        super.onBackPressed();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_close, menu);
        // The items are kept so showHideMenuButtons can toggle them later, for instance after a QR
        // signature arrives.
        mSignMenuOption = menu.findItem(R.id.action_sign);
        mQrSignMenuOption = menu.findItem(R.id.action_qr);
        mPhotoMenuOption = menu.findItem(R.id.action_photo);
        showHideMenuButtons();
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            LogHelper.getInstance(this).logInfo(TAG, "ACTION", "homeMenu");
            // Up navigation goes explicitly to NewTripActivity rather than to whatever screen
            // started this one.
            Intent upIntent = new Intent(this, NewTripActivity.class);
            navigateUpTo(upIntent);
            finish();
            return true;
        }

        if (id == R.id.action_done) {
            LogHelper.getInstance(this).logInfo(TAG, "ACTION", "doneMenu");
            closeNow();
        } else if (id == R.id.action_sign) {
            LogHelper.getInstance(this).logInfo(TAG, "ACTION", "signMenu");
            sign();
        } else if (id == R.id.action_qr) {
            LogHelper.getInstance(this).logInfo(TAG, "ACTION", "qrMenu");
            qrSign();
        } else if (id == R.id.action_photo) {
            LogHelper.getInstance(this).logInfo(TAG, "ACTION", "photoMenu");
            photo();
        }

        // The handled actions still fall through to the superclass, whose return value is passed
        // back.
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        LogHelper.getInstance(this).logInfo(TAG, "onResume", "called");

        // The trip may have been closed or arrived since onCreate, so it is read again. Without
        // price lists the screen is closed, unless the driver is still choosing a default close.
        if (mTripItem == null) {
            // Only reached when onCreate found no trip, so displayFields and its watchers are
            // attached here for the first time.
            initTripItem();
            // Still null? We should close.
            if ((mTripItem == null || mPriceList == null || mPriceList2 == null)
                    && (mClosedOrErrorDialog == null || !mClosedOrErrorDialog.isShowing())) {
                finish();
            }
        }

        if (mTripItem != null) {
            // Signatures or photos may have changed while another screen was in front, so the menu
            // is recomputed on each resume.
            showHideMenuButtons();

            // Time
            timeFields();

            // Back from the camera: the close chain resumes only if a photo now exists or a reason
            // was saved; otherwise the driver stays on the form and must press done again.
            if (mPhotoFirstThenPost) {
                mPhotoFirstThenPost = false;
                if (countPhotos() > 0 || !getNoPhotoComment().equals("")) {
                    // The chain restarts from the signature check, not from the photo step, so a
                    // sign requirement still applies.
                    checksThenPostClose();
                }
            } else if (mSignFirstThenPost) {
                // The flag is cleared before the check so a later resume does not try to post
                // again.
                mSignFirstThenPost = false;
                // Continues only when the signature detour actually produced a signature; coming
                // back without one leaves the form as it was.
                if (new ClientOkDbHelper(this).isSigned(mTripId)) {
                    checksThenPostClose();
                }
            }
        }

        // Set last, after any close chain started above.
        mIsFocused = true;
    }

    private void showHideMenuButtons() {

        // The three flags start false so the log lines report hidden options when a menu item is
        // null.
        boolean isSignManualVisible = false;
        boolean isSignQrVisible = false;
        boolean isPhotoVisible = false;

        // The database helper is created lazily and shared by the two signature checks, so at most
        // one is built per call.
        ClientOkDbHelper clientOkDb = null;

        if (mSignMenuOption != null) {
            // Manual signing appears only for trips whose getMustSignTrip value is 1 and only
            // while isSigned reports the trip unsigned.
            isSignManualVisible = mTripItem != null && mTripItem.getMustSignTrip() == 1;
            if (isSignManualVisible) {
                clientOkDb = new ClientOkDbHelper(this);
                isSignManualVisible = !clientOkDb.isSigned(mTripId);
            }
            mSignMenuOption.setVisible(isSignManualVisible);
        }

        if (mQrSignMenuOption != null) {
            // The QR option depends on a QR check code being present, not on the must-sign
            // setting; it too hides once the trip counts as signed.
            isSignQrVisible = !mCheckQrCode.equals("");
            if (isSignQrVisible) {
                if (clientOkDb == null) {
                    clientOkDb = new ClientOkDbHelper(this);
                }
                isSignQrVisible = !clientOkDb.isSigned(mTripId);
            }
            mQrSignMenuOption.setVisible(isSignQrVisible);
        }

        if (mPhotoMenuOption != null) {
            // The camera option follows the trip's photo setting only, so it stays visible after
            // photos are taken.
            isPhotoVisible = mTripItem != null && mTripItem.getPhotoEnabled();
            mPhotoMenuOption.setVisible(isPhotoVisible);
        }

        LogHelper.getInstance(this).logInfo(TAG, "showHideMenuButtons", "isSignManualVisible: " + isSignManualVisible);
        LogHelper.getInstance(this).logInfo(TAG, "showHideMenuButtons", "isSignQrVisible: " + isSignQrVisible);
        LogHelper.getInstance(this).logInfo(TAG, "showHideMenuButtons", "isPhotoVisible: " + isPhotoVisible);
    }


    /*****************************************************************************************************************
     *
     * Functions for menu options and other checks of field contents
     *
     *****************************************************************************************************************/

    /*
     * Called when pressed "done" button to close trip.
     *
     * The start time must be informed before running the close checks.
     */
    private void closeNow() {

        // mSrvIni comes from time_status_busy in timeFields; empty means no start was recorded and
        // the driver must pick one on the start label first.
        if (mSrvIni.equals("")) {
            new AlertDialog.Builder(this)
                    .setMessage(R.string.close_complete_srvini)
                    .setPositiveButton(R.string.button_ok, null)
                    .show();
        } else {
            checksThenPostClose();
        }
    }

    /*
     * This is an assertion process before posting the closing data of the trip. Possible cases:
     * a) If the trip requires signature and if it has not been signed, consult the user if he wants
     *    to do it before closing the trip.
     * b) If the trip has photos enabled, an expense listed in its photo fields has a value, and no photos
     *    have been uploaded and no reason was given, ask the user to upload photos before closing the trip.
     * c) In normal operation asks confirming the execution of the actual shutdown procedure.
     */
    private void checksThenPostClose() {
        // Close step 1: check must be signed
        check1MustSign();
    }

    private void check1MustSign() {
        // Only a must-sign value of 1 counts as required, and a trip already signed passes
        // straight to the photo check.
        boolean requiresSign = (mTripItem.getMustSignTrip() == 1);
        if (requiresSign && !new ClientOkDbHelper(this).isSigned(mTripId)) {
            // Case (a)
            askSignFirst();
        } else {
            // Next: check photos
            check2MustUploadPhotos();
        }
    }

    private void check2MustUploadPhotos() {

        // testPhotos becomes true only when the trip has no photo and no reason, photos are
        // enabled and at least one listed expense field holds a non-zero value.
        boolean testPhotos = false;
        if (countPhotos() == 0 && getNoPhotoComment().equals("")) {
            // Verifica si ya se adjuntaron fotos en este viaje o si se dejó un comentario explicando el motivo.

            // Test trip photos
            if (mTripItem.getPhotoEnabled()) {

                // The photo fields are split on a bare comma; a name not present in mGastosFields
                // gives a null field, which getGastoValue reads as 0 and so never triggers the
                // request.
                String[] photos = mTripItem.getPhotoFields().split(",");
                for (String gasto : photos) {
                    // A single non-zero expense is enough; the loop keeps running but cannot reset
                    // the flag.
                    if (getGastoValue(gasto) != 0.0) {
                        testPhotos = true;
                    }
                }
            }
        }

        if (testPhotos) {
            // Case (b)
            askUploadPhotosFirst();
        } else {
            askAndPostClose();
        }
    }

    /*
     * (b) On trips where photos of the journey are required, the user has the possibility to load
     * the photos and post the closure of the trip, or leave a comment indicating the reason why the photos
     * are not uploaded.
     */
    private void askUploadPhotosFirst() {
        new AlertDialog.Builder(this)
                .setMessage(R.string.photo_first_confirm)
                .setCancelable(false)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        LogHelper.getInstance(CloseEnterActivity.this).logInfo(TAG, "ACTION", "askUploadPhotosFirst Yes");
                        // The flag makes onResume re-run the close chain after the camera screen
                        // returns.
                        mPhotoFirstThenPost = true;
                        photo();
                    }
                })
                .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        LogHelper.getInstance(CloseEnterActivity.this).logInfo(TAG, "ACTION", "askUploadPhotosFirst No");
                        AlertDialog.Builder builder = new AlertDialog.Builder(CloseEnterActivity.this);

                        // The reason layout is inflated without a parent, so the dialog lays it
                        // out.
                        builder.setView(getLayoutInflater().inflate(R.layout.confirm_nophoto_reason, null))
                                .setCancelable(false)
                                .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // The dialog passed to the listener is the one holding the
                                        // inflated layout, so its findViewById finds the comments
                                        // box.
                                        Dialog d = (Dialog) dialog;
                                        EditText comments = d.findViewById(R.id.comments);
                                        String obs = comments.getText().toString();
                                        LogHelper.getInstance(CloseEnterActivity.this).logInfo(TAG, "ACTION", "askUploadPhotosFirst No - Comments: " + obs);
                                        if (!obs.equals("")) {
                                            // Once stored, getNoPhotoComment is non-empty, so the
                                            // rerun below passes the photo check.
                                            setNoPhotoComment(obs);
                                            // And uses the trip close flow again
                                            checksThenPostClose();
                                        } else {
                                            // An empty reason only shows a notice; the chain stops
                                            // there and the driver must press done again.
                                            new AlertDialog.Builder(CloseEnterActivity.this)
                                                    .setMessage(R.string.missing_nophoto_reason)
                                                    .setCancelable(false)
                                                    .setPositiveButton(R.string.button_ok, null)
                                                    .show();
                                        }
                                    }
                                });
                        builder.create().show();
                    }
                })
                .show();
    }

    /*
     * (a) The client can sign on the device or, when the trip has a QR check code, through QR,
     * so both options are offered. If the user doesn't want to get the signature, a reason is requested
     * and sent, and the close flow runs again.
     */
    private void askSignFirst() {
        new AlertDialog.Builder(this)
                .setMessage(R.string.sign_first_confirm)
                .setCancelable(false)
                .setPositiveButton(R.string.yes, (dialog, which) -> {
                    LogHelper.getInstance(CloseEnterActivity.this).logInfo(TAG, "ACTION", "askSignFirst Yes");
                    // The flag is set before choosing a method, so whichever signing screen opens,
                    // onResume will try to close afterwards.
                    mSignFirstThenPost = true;

                    // QR to sign instead of App?
                    if (!mCheckQrCode.equals("")) {
                        // A second question picks the method: yes opens the QR screen, no opens
                        // signing on the device.
                        new AlertDialog.Builder(CloseEnterActivity.this)
                                .setMessage(R.string.sign_method_request)
                                .setCancelable(false)
                                .setPositiveButton(R.string.yes, (dialog1, which1) -> {
                                    LogHelper.getInstance(CloseEnterActivity.this).logInfo(TAG, "ACTION", "Sign through QR");
                                    mSignFirstThenPost = true;
                                    qrSign();
                                })
                                .setNegativeButton(R.string.no, (dialog12, which12) -> {
                                    LogHelper.getInstance(CloseEnterActivity.this).logInfo(TAG, "ACTION", "Sign on App");
                                    mSignFirstThenPost = true;
                                    sign();
                                })
                                .show();
                    } else {
                        LogHelper.getInstance(CloseEnterActivity.this).logInfo(TAG, "ACTION", "Sign on App");
                        mSignFirstThenPost = true;
                        sign();
                    }
                })
                .setNegativeButton(R.string.no, (dialog, which) -> {

                    LogHelper.getInstance(CloseEnterActivity.this).logInfo(TAG, "ACTION", "askSignFirst No");
                    AlertDialog.Builder builder = new AlertDialog.Builder(CloseEnterActivity.this);
                    builder.setView(getLayoutInflater().inflate(R.layout.confirm_unsigned_reason, null))
                            .setCancelable(false)
                            .setPositiveButton(R.string.button_ok, (dialog1, which1) -> {

                                Dialog d = (Dialog) dialog1;
                                EditText comments = d.findViewById(R.id.comments);
                                String obs = comments.getText().toString();
                                LogHelper.getInstance(CloseEnterActivity.this).logInfo(TAG, "ACTION", "askSignFirst No - Comments: " + obs);
                                if (!obs.equals("")) {
                                    // The reason is stored and sent first; then the chain is run
                                    // again from the signature check.
                                    postReasonNotSigned(obs);
                                    // And uses the trip close flow again
                                    checksThenPostClose();
                                } else {
                                    // An empty reason only shows a notice and leaves the chain
                                    // stopped.
                                    new AlertDialog.Builder(CloseEnterActivity.this)
                                            .setMessage(R.string.missing_unsigned_reason)
                                            .setCancelable(false)
                                            .setPositiveButton(R.string.button_ok, null)
                                            .show();
                                }
                            });
                    builder.create().show();
                })
                .show();
    }

    public static boolean isRunning() {
        // True from onCreate until onDestroy of the latest instance.
        return mThisActivity != null;
    }

    public static void finishIfRunning() {
        // Lets other components end this screen without holding a reference to it.
        if (mThisActivity != null) {
            mThisActivity.finish();
        }
    }

    /*
     * Stores the trip as not signed and uploads the reason, with this information:
     * - user id, device id,
     * - trip_id
     * - accepted = false
     * - sign name: driver name from preferences
     * - sign date: current date
     * - sign time: current time
     * - signed: false
     * - comments: entered reason
     * - accepted data: JSON structure with service data
     */
    private void postReasonNotSigned(String comments) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // The unsigned state and a snapshot of the accepted data are stored locally before the
        // upload starts.
        new ClientOkDbHelper(this).unsignTrip(mTripId, comments, getAcceptedData());

        // One timestamp is split in two: the first ten characters give yyyy-MM-dd, and from index
        // 11 on gives HH:mm:ss.
        SimpleDateFormat dfDb = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date ahora = new Date();
        String dateDb = dfDb.format(ahora);

        HashMap<String, String> data = new HashMap<>();
        // A missing user or device id is sent as "0" or an empty string.
        data.put("user", String.valueOf(prefs.getInt("user", 0)));
        data.put("device_id", prefs.getString("device_id", ""));
        data.put("trip_id", String.valueOf(mTripId));
        data.put("accepted", String.valueOf(false));
        data.put("sign_name", prefs.getString("name", ""));
        data.put("sign_date", dateDb.substring(0, 10));
        data.put("sign_time", dateDb.substring(11));
        data.put("signed", String.valueOf(false));
        data.put("comments", comments);
        // getAcceptedData is built again here from the fields as they are now, with the same
        // content as the stored copy unless something changed in between.
        data.put("accepted_data", getAcceptedData());
        // No image accompanies an unsigned record, so the field is sent empty.
        data.put("image", "");

        final CloseEnterActivity context = this;
        // The upload runs on the thread pool with no callback, so its outcome does not affect the
        // screen or the close chain.
        new AsyncTask<HashMap<String, String>, Void, Void>() {
            @Override
            protected Void doInBackground(HashMap<String, String>... data) {
                ServerPost.post(context, AppConstantHost.getHost(context, "location/save-signature"), data[0]);
                return null;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, data);
    }

    /*
     * Normal case, where some conditions are met to close the trip and ask him to confirm
     * send the closing to the server.
     */
    private void askAndPostClose() {

        new AlertDialog.Builder(this)
                .setMessage(R.string.close_confirm)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The payload is read from the fields at confirmation time; if
                        // getClosingObject returns null, postClose ends with
                        // CLOSE_RESULT_JSON_ERROR because reading its keys throws inside the try.
                        postClose(getClosingObject(false));
                    }
                })
                .setNegativeButton(R.string.no, null)
                .show();
    }

    /*
     * Start an activity to do the signature on the terminal itself.
     */
    private void sign() {
        // Signing is refused when the trip has confirm fields, the driver may edit kms and
        // disposition, and both are still zero, so a signature cannot be collected over an empty
        // close.
        if (!mTripItem.getConfirmFields().equals("")
                && getDouble("kms", mFldKms) == 0
                && getDouble("disposition", mFldDisposition) == 0
                && mTripItem.getDriverChangeKmsWait()) {

            LogHelper.getInstance(this).logInfo(TAG, "ACTION", "tried to sign without closing values");
            new AlertDialog.Builder(this)
                    .setMessage(R.string.close_complete_kms_dispo)
                    .setPositiveButton(R.string.button_ok, null)
                    .show();
            return;
        }

        ClientOkDbHelper db = new ClientOkDbHelper(this);
        // The current values are saved as the accepted data before ConfirmClientActivity opens.
        db.setAcceptedData(mTripId, getAcceptedData());

        Util.startActivity(TAG, this, ConfirmClientActivity.class);
    }

    /*
     * Starts an activity to show the QR code to the client.
     */
    private void qrSign() {
        Util.startActivity(TAG, this, QrSignActivity.class);
    }

    /*
     * Notification that the trip was signed through QR. If we are still on the close screen,
     * we must indicate to the user that the signature has already been done.
     */
    public static void processSignedNotification(long tripId, String code) {
        // Copied to a local so the checks and the call below work on one instance even if
        // onDestroy clears the static field meanwhile.
        CloseEnterActivity activity = mThisActivity;
        // Only when:
        // - This activity still exists
        // - Still on close screen
        // - The message is about the current trip
        // - The code is the trip's QR check code
        if (activity != null && tripId == activity.mTripId && activity.mIsFocused && code.equals(activity.mCheckQrCode)) {
            activity.displaySignedNotification();
        }
    }

    /*
     * May be called from outside the UI thread, so the update runs on it.
     */
    private void displaySignedNotification() {
        runOnUiThread(() -> {
            Toast.makeText(CloseEnterActivity.this, R.string.qr_signed_on_close_screen, Toast.LENGTH_LONG).show();
            // Hides the sign options once the helper reports the trip signed.
            showHideMenuButtons();
        });
    }

    /*
     * Start an activity that manages the uploading of the services photo.
     */
    private void photo() {
        Util.startActivity(TAG, this, CameraActivity.class);
    }

    /*
     * Sends the closing data to the server, as long as the trip is still the current one.
     */
    private void postClose(final JSONObject payment) {
        // The payload is built by the caller, either from the form or as the zero-amount default.
        LogHelper.getInstance(this).logInfo(TAG, "postClose", "called");

        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

        // Close state on system
        StatusHelper.closeTrip(this);

        // The trip id in preferences must still match the one this screen loaded; a different
        // current trip, or none (default 0), stops the post.
        if (mTripId != prefs.getLong("trip_id", 0)) {
            LogHelper.getInstance(this).logWarning(TAG, "postClose", "CLOSE INFO NOT SENT");
            new AlertDialog.Builder(this)
                    .setTitle(R.string.close_error_title)
                    .setMessage(R.string.close_error_trip_changed)
                    .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Util.startActivity(TAG, CloseEnterActivity.this, WebappActivity.class);
                            finish();
                        }
                    })
                    .show();
            return;
        }

        AsyncTask<Void, Void, Integer> task = new AsyncTask<Void, Void, Integer>() {

            @Override
            protected void onPreExecute() {
                // Runs on the UI thread before the background work starts.
                progressBarPreview.setVisibility(View.VISIBLE);
            }

            @Override
            protected Integer doInBackground(Void... params) {

                HashMap<String, String> data = new HashMap<>();
                // The trip sent is the preference value, which the check above matched to mTripId
                // when the task was created.
                data.put("trip", String.valueOf(prefs.getLong("trip_id", 0)));
                data.put("user", String.valueOf(prefs.getInt("user", 0)));
                data.put("device_id", prefs.getString("device_id", ""));

                try {
                    // Every payment value is converted to text with getString, so a double like
                    // 12.0 is sent as "12.0" and the comments buffer as its contents.
                    Iterator<String> it = payment.keys();
                    while(it.hasNext()) {
                        String key = it.next();
                        data.put(key, payment.getString(key));
                    }

                    LogHelper.getInstance(CloseEnterActivity.this).logInfo(TAG, "postClose", data.toString());
                    // The result of the post is not inspected; only an exception thrown on the way
                    // leads to the error result below.
                    ServerPost.post(CloseEnterActivity.this, AppConstantHost.getHost(CloseEnterActivity.this, "app/close-trip"), data);

                    // Test trips are also closed locally.
                    if (mTripItem != null && mTripItem.isTest()) {
                        // Only test trips are closed in the local trips database here.
                        new TripsDbHelper(CloseEnterActivity.this).closeAll();
                    }
                    LogHelper.getInstance(CloseEnterActivity.this).logInfo(TAG, "postClose", "finished ok");
                    return CLOSE_RESULT_ALL_SENT;
                } catch (JSONException e) {
                    LogHelper.getInstance(CloseEnterActivity.this).logError(TAG, "postClose", e);
                } catch (Exception e) {
                    LogHelper.getInstance(CloseEnterActivity.this).logError(TAG, "postClose", e);
                }

                // Reached after any exception in the block above.
                return CLOSE_RESULT_JSON_ERROR;
            }

            @Override
            protected void onPostExecute(Integer result) {

                // Hidden before either branch so the bar never stays on screen.
                progressBarPreview.setVisibility(View.GONE);

                // Criterio: El cierre quedó en el servidor.
                if (result == CLOSE_RESULT_ALL_SENT) {
                    LogHelper.getInstance(CloseEnterActivity.this).logInfo(TAG, "postClose", "all sent");
                    Toast.makeText(CloseEnterActivity.this, R.string.close_success, Toast.LENGTH_LONG).show();

                    Intent rateTripIntent = new Intent();
                    rateTripIntent.putExtra("trip_id", mTripId);
                    // The rating screen receives the closed trip id; the form and NewTripActivity
                    // are then finished.
                    Util.startActivity(TAG, CloseEnterActivity.this, RateTripActivityKt.class, rateTripIntent);
                    NewTripActivity.finishIfRunning();
                    finish();
                } else if (result == CLOSE_RESULT_JSON_ERROR) {
                    LogHelper.getInstance(CloseEnterActivity.this).logError(TAG, "postClose", "json error");
                    closeErrorDialogAndLog();
                }
            }
        };
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void closeErrorDialogAndLog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.close_error_title);
        builder.setMessage(R.string.close_data_error)
                .setCancelable(false)
                .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Util.startActivity(TAG, CloseEnterActivity.this, NewTripActivity.class);
                        finish();
                    }
                });
        // A finishing activity shows no dialog, but the log below is still written and sent.
        if (!isFinishing()) {
            builder.create().show();
        }
        LogHelper.getInstance(this).logError(TAG, "postClose", "Automatic log sent");

        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                // sendLog runs on the thread pool, away from the UI thread.
                LogHelper.getInstance(CloseEnterActivity.this).sendLog();
                return null;
            }
        };
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /*
     * Gets the values of the closing fields such as disposition, kms, wait etc. and creates a JSON object
     * with them.
     */
    private JSONObject getClosingObject(boolean onlyForLog) {

        JSONObject payment = new JSONObject();

        String voucher = mFldVoucher.getText().toString();
        ClientOkItem clientOkItem = new ClientOkDbHelper(this).getForTrip(mTripId);
        // A signed trip with an empty voucher gets the digitally signed text in its place, so the
        // voucher is not sent empty.
        if (clientOkItem != null && clientOkItem.isSigned()) {
            if (voucher.equals("")) {
                voucher = getString(R.string.digitally_signed);
            }
        }
        // Comments are joined in a fixed order, one per line: the driver's typed text, then the
        // no-photo reason, then the additional comment.
        StringBuffer comments = new StringBuffer(mFldComments.getText().toString());

        // Reason given for not uploading photos
        if (!getNoPhotoComment().equals("")) {
            if (comments.length() > 0) {
                comments.append("\n");
            }
            comments.append(getNoPhotoComment());
        }

        // Additional comment of the driver
        if (!getDriverAdditionalComment().equals("")) {
            if (comments.length() > 0) {
                comments.append("\n");
            }
            comments.append(getDriverAdditionalComment());
        }

        try {

            payment.put("voucher", voucher);
            // Driver values come straight from the fields, while the *_cl keys come from the
            // client members computed by the price helpers or copied in updateTotal.
            payment.put("disposition", getDouble("disposition", mFldDisposition));
            payment.put("kms", getDouble("kms", mFldKms));
            payment.put("kms_nopax", getDouble("kms_nopax", mFldKmsNopax));
            payment.put("kms_value_dr", getDouble("kms_value_dr", mFldKmsValue));
            payment.put("kms_value_cl", mKmsValueClient);
            payment.put("ad_kms", getDouble("ad_kms", mFldAdKms));
            payment.put("ad_km_value_dr", getDouble("ad_km_value_dr", mFldAdKmValue));
            payment.put("ad_km_value_cl", mAdKmValueClient);
            payment.put("adjustment_dr", getDouble("adjustment_dr", mFldAdjustment));
            payment.put("adjustment_cl", mAdjustmentClient);
            payment.put("interm_dest", getDouble("interm_dest", mFldIntermDest));
            payment.put("wait_time", getDouble("wait_time", mFldWaitTime));
            payment.put("wait_cost_dr", getDouble("wait_cost_dr", mFldWaitCost));
            payment.put("wait_cost_cl", mWaitCostClient);
            payment.put("tolls", getDouble("tolls", mFldTolls));
            payment.put("passtolls", getDouble("passtolls", mFldPasstolls));
            payment.put("parking", getDouble("parking", mFldParking));
            payment.put("hospitality", getDouble("hospitality", mFldHospitality));
            payment.put("loading", getDouble("loading", mFldLoading));
            payment.put("expenses", getDouble("expenses", mFldExpenses));
            payment.put("invoice", mFldInvoice.getText().toString());
            payment.put("comments", comments);
            // Whichever price calculation ran last decides the commission sent.
            payment.put("commission", mDriverCommission);

            payment.put("srv_ini", mSrvIni);
            payment.put("srv_end", mSrvEnd);

            // onlyForLog only changes the log label; the object is built the same way in both
            // cases.
            LogHelper.getInstance(this).logInfo(TAG, "getClosingObject" + (onlyForLog ? " (only log)" : ""), payment.toString());
        } catch (JSONException e) {
            // A null return is handled by postClose as a failed close.
            payment = null;
            LogHelper.getInstance(this).logError(TAG, "getClosingObject", e);
        }

        return payment;
    }

    /*
     * Builds a closing object with all amounts at zero and the known start and end times of the service.
     */
    private JSONObject getDefaultClosingObject() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SimpleDateFormat dfDb = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // The recorded busy and free times are used when present; the end falls back to the
        // current moment.
        String timeIni = prefs.getString("time_status_busy", "");
        String timeEnd = prefs.getString("time_status_free", "");
        if (timeEnd.equals("")) {
            timeEnd = dfDb.format(new Date());
        }
        if (timeIni.equals("")) {
            if (mTripItem != null) {
                // Without a recorded start, the trip's request date and time are joined with a
                // space as the start.
                timeIni = mTripItem.getRequestDate() + " " + mTripItem.getRequestTime();
            } else {
                // Falls back to the end time
                timeIni = timeEnd;
            }
        }
        JSONObject payment = new JSONObject();
        try {
            // Every amount is zero and the texts are empty, so only the service times carry
            // information.
            payment.put("voucher", "");
            payment.put("disposition", 0);
            payment.put("kms", 0);
            payment.put("kms_nopax", 0);
            payment.put("kms_value_dr", 0);
            payment.put("kms_value_cl", 0);
            payment.put("ad_kms", 0);
            payment.put("ad_km_value_dr", 0);
            payment.put("ad_km_value_cl", 0);
            payment.put("adjustment_dr", 0);
            payment.put("adjustment_cl", 0);
            payment.put("wait_time", 0);
            payment.put("wait_cost_dr", 0);
            payment.put("wait_cost_cl", 0);
            payment.put("interm_dest", 0);
            payment.put("tolls", 0);
            payment.put("passtolls", 0);
            payment.put("parking", 0);
            payment.put("hospitality", 0);
            payment.put("loading", 0);
            payment.put("expenses", 0);
            payment.put("invoice", "");
            payment.put("comments", "");
            payment.put("commission", 0);

            payment.put("srv_ini", timeIni);
            payment.put("srv_end", timeEnd);

            LogHelper.getInstance(this).logInfo(TAG, "getDefaultClosingObject", payment.toString());
        } catch (JSONException e) {
            payment = null;
            LogHelper.getInstance(this).logError(TAG, "getDefaultClosingObject", e);
        }

        return payment;
    }

    /*
     * Builds, as JSON text, the trip data that is stored and sent together with the client's signature.
     */
    private String getAcceptedData() {
        // The JSON is assembled by hand: text values go through normStr and sit inside quotes,
        // numbers and flags are appended bare, so the result depends on each getter producing a
        // valid JSON literal.
        StringBuffer payload = new StringBuffer();
        payload.append("{");
        payload.append("\"trip_id\": ");
        payload.append(mTripItem.getTripId());
        payload.append(",");
        payload.append("\"client_id\": ");
        payload.append(mTripItem.getClientId());
        payload.append(",");
        payload.append("\"passenger\": \"");
        payload.append(normStr(mTripItem.getPassengers()));
        payload.append("\",");
        payload.append("\"requestDate\": \"");
        payload.append(normStr(mTripItem.getRequestDate()));
        payload.append("\",");
        payload.append("\"requestTime\": \"");
        payload.append(normStr(mTripItem.getRequestTime()));
        payload.append("\",");
        payload.append("\"srvtype\": \"");
        payload.append(normStr(mTripItem.getSrvtype()));
        payload.append("\",");
        payload.append("\"frequent\": \"");
        payload.append(normStr(mTripItem.getFrequent()));
        payload.append("\",");
        payload.append("\"fromAddress1\": \"");
        payload.append(normStr(mTripItem.getFromAddress1(this)));
        payload.append("\",");
        payload.append("\"fromAddress2\": \"");
        payload.append(normStr(mTripItem.getFromAddress2(this)));
        payload.append("\",");
        payload.append("\"fromLat\": ");
        payload.append(mTripItem.getFromLat());
        payload.append(",");
        payload.append("\"fromLng\": ");
        payload.append(mTripItem.getFromLng());
        payload.append(",");
        payload.append("\"toAddress1\": \"");
        payload.append(normStr(mTripItem.getToAddress1(this)));
        payload.append("\",");
        payload.append("\"toAddress2\": \"");
        payload.append(normStr(mTripItem.getToAddress2(this)));
        payload.append("\",");
        payload.append("\"toLat\": ");
        payload.append(mTripItem.getToLat());
        payload.append(",");
        payload.append("\"toLng\": ");
        payload.append(mTripItem.getToLng());
        payload.append(",");
        payload.append("\"checks\": \"");
        payload.append(normStr(mTripItem.getChecks()));
        payload.append("\",");
        payload.append("\"curract\": ");
        payload.append(mTripItem.getCurrentAcct());
        payload.append(",");
        payload.append("\"costcenter\": \"");
        payload.append(normStr(mTripItem.getCostCenter()));
        payload.append("\",");
        payload.append("\"fromIntermediate\": \"");
        payload.append(normStr(mTripItem.getFromStops(this)));
        payload.append("\",");
        payload.append("\"toIntermediate\": \"");
        payload.append(normStr(mTripItem.getToStops(this)));
        payload.append("\",");
        payload.append("\"disposition\": ");
        // The closing values are read from the fields when this runs, so the snapshot reflects the
        // form at signing time.
        payload.append(getDouble("disposition", mFldDisposition));
        payload.append(",");
        payload.append("\"kms\": ");
        payload.append(getDouble("kms", mFldKms));
        payload.append(",");
        payload.append("\"ad_kms\": ");
        payload.append(getDouble("ad_kms", mFldAdKms));
        payload.append(",");
        payload.append("\"wait_time\": ");
        payload.append(getDouble("wait_time", mFldWaitTime));
        payload.append(",");
        payload.append("\"interm_dest\": ");
        payload.append(getDouble("interm_dest", mFldIntermDest));
        payload.append(",");
        payload.append("\"tolls\": ");
        payload.append(getDouble("tolls", mFldTolls));
        payload.append(",");
        payload.append("\"passtolls\": ");
        payload.append(getDouble("passtolls", mFldPasstolls));
        payload.append(",");
        payload.append("\"parking\": ");
        payload.append(getDouble("parking", mFldParking));
        payload.append(",");
        payload.append("\"hospitality\": ");
        payload.append(getDouble("hospitality", mFldHospitality));
        payload.append(",");
        payload.append("\"loading\": ");
        payload.append(getDouble("loading", mFldLoading));
        payload.append(",");
        payload.append("\"expenses\": ");
        payload.append(getDouble("expenses", mFldExpenses));
        payload.append(",");
        payload.append("\"srvIni\": \"");
        // The service times are appended without normStr; they come from the fixed timestamp
        // format or are empty.
        payload.append(mSrvIni);
        payload.append("\",");
        payload.append("\"srvEnd\": \"");
        payload.append(mSrvEnd);
        payload.append("\"");
        payload.append("}");

        LogHelper.getInstance(this).logInfo(TAG, "getAcceptedData", payload.toString());
        return payload.toString();
    }

    /**
     * Quotes the text with JSONObject.quote and strips the outer quotes, so a"b becomes a\"b,
     * ready to sit inside the quotes written by getAcceptedData.
     */
    private String normStr(String in) {
        // Escaped as a JSON string value, without its enclosing quotes.
        String quoted = JSONObject.quote(in);
        return quoted.substring(1, quoted.length() - 1);
    }

    /*
     * Shows the closing fields listed in the trip's payment fields and fills their initial values.
     */
    private void displayFields() {

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        String paymentFields = mTripItem.getPaymentFields();
        // Names are split on comma followed by space; a name with no entry in the map below
        // changes nothing, and rows not listed keep their layout visibility.
        String[] fieldArray = paymentFields.split(", ");

        // Maps each payment field name to the row that shows it.
        Map<String, Integer> fieldMap = new HashMap<>();
        fieldMap.put("disposicion", R.id.disposition_row);
        fieldMap.put("kms", R.id.kms_row);
        fieldMap.put("importe_kms_ch", R.id.kms_value_row);
        fieldMap.put("kms_nopax", R.id.kms_nopax_row);
        fieldMap.put("kms_ad", R.id.ad_kms_row);
        fieldMap.put("importe_kms_ad_ch", R.id.ad_km_value_row);
        fieldMap.put("adjustment_ch", R.id.adjustment_row);
        fieldMap.put("interm_dest", R.id.interm_dest_row);
        // For trips flagged as disposition without wait, the wait field name opens a different
        // row.
        fieldMap.put("tiempo_espera", mNoWaitBecauseIsDisposition ? R.id.wait_on_disp_row : R.id.wait_time_row);
        fieldMap.put("costo_espera_ch", R.id.wait_cost_row);
        fieldMap.put("peajes", R.id.tolls_row);
        fieldMap.put("telepeajes", R.id.passtolls_row);
        fieldMap.put("parking", R.id.parking_row);
        fieldMap.put("hoteleria", R.id.hospitality_row);
        fieldMap.put("carga", R.id.loading_row);
        fieldMap.put("gastos", R.id.expenses_row);
        fieldMap.put("total_ch", R.id.total_row);
        fieldMap.put("factura", R.id.invoice_row);

        for (String field : fieldArray) {
            Integer viewId = fieldMap.get(field);
            if (viewId != null) {
                findViewById(viewId).setVisibility(View.VISIBLE);
            }
        }

        // Fields that are not closure fields.
        if (mTripItem.getClosingObs()) {
            findViewById(R.id.comments_row).setVisibility(View.VISIBLE);
        }
        // Runs after the loop, so on current-account trips the invoice row is hidden even when its
        // name is listed, and the voucher row is shown.
        if (mTripItem.getCurrentAcct()) {
            findViewById(R.id.voucher_row).setVisibility(View.VISIBLE);
            findViewById(R.id.invoice_row).setVisibility(View.GONE);
        } else {
            // Cash trips show the voucher row only when getTripCashUseVoucher is 1.
            if (mTripItem.getTripCashUseVoucher() == 1) {
                findViewById(R.id.voucher_row).setVisibility(View.VISIBLE);
            }
        }

        // Set fields
        mFldVoucher = findViewById(R.id.voucher);
        mFldDisposition = findViewById(R.id.disposition);
        mFldKms = findViewById(R.id.kms);
        mFldKmsValue = findViewById(R.id.kms_value);
        mFldKmsNopax = findViewById(R.id.kms_nopax);
        mFldAdKms = findViewById(R.id.ad_kms);
        mFldAdKmValue = findViewById(R.id.ad_km_value);
        mFldAdjustment = findViewById(R.id.adjustment);
        mFldIntermDest = findViewById(R.id.interm_dest);
        mFldWaitTime = findViewById(R.id.wait_time);
        mFldWaitCost = findViewById(R.id.wait_cost);
        mFldTolls = findViewById(R.id.tolls);
        mFldPasstolls = findViewById(R.id.passtolls);
        mFldParking = findViewById(R.id.parking);
        mFldHospitality = findViewById(R.id.hospitality);
        mFldLoading = findViewById(R.id.loading);
        mFldExpenses = findViewById(R.id.expenses);
        mFldTotal = findViewById(R.id.total);
        mFldInvoice = findViewById(R.id.invoice);
        mFldComments = findViewById(R.id.comments);

        // Expense fields, looked up by their payment field name.
        mGastosFields.put("peajes", mFldTolls);
        mGastosFields.put("telepeajes", mFldPasstolls);
        mGastosFields.put("parking", mFldParking);
        mGastosFields.put("hoteleria", mFldHospitality);
        mGastosFields.put("carga", mFldLoading);
        mGastosFields.put("gastos", mFldExpenses);

        // The rounding mode is read from the client list; a parse failure or missing key leaves it
        // empty, which keeps plain truncation below.
        String roundType;
        try {
            JSONObject priceList = new JSONObject(mPriceList);
            roundType = priceList.getString("round_km");
        } catch (JSONException e) {
            roundType = "";
            e.printStackTrace();
        }

        if (mTripItem.getKmsFromLocation()) {
            // The distance stored in preferences is divided by 1000 to get kilometres; 12600 gives
            // 12.6, which stays 12 by default and becomes 13 with UP or COMMON.
            float kmsFloat = prefs.getFloat("trip_distance", 0) / 1000f;
            int kms = (int) kmsFloat;
            if (roundType.equals("UP")) {
                kms = (int) Math.ceil(kmsFloat);
            } else if (roundType.equals("COMMON")) {
                kms = Math.round(kmsFloat);
            }
            mFldKms.setText(kms + "");
            // The watchers are not attached yet, so the amounts are recomputed by hand after
            // setting the kms.
            updateImporte();

            // The total distance is rounded the same way and the passenger kms subtracted; a total
            // of 15.4 truncated to 15 with 12 passenger kms gives 3, written as "3.0" because
            // kmsTotal is a float.
            kmsFloat = prefs.getFloat("trip_distance_total", 0) / 1000f;
            float kmsTotal = (int) kmsFloat;
            if (roundType.equals("UP")) {
                kmsTotal = (int) Math.ceil(kmsFloat);
            } else if (roundType.equals("COMMON")) {
                kmsTotal = Math.round(kmsFloat);
            }
            mFldKmsNopax.setText((kmsTotal - kms) + "");

        } else if (mTripItem.getKmsAsEstimate()) {
            // Without location data, trips priced as estimates start from the trip's own kms text.
            mFldKms.setText(mTripItem.getKms());
            updateImporte();
        }

        // Wait
        int wait = roundWait((int) (prefs.getInt("wait_time", 0) / 60.0));
        // Disposition trips without wait show 0 regardless of the stored count.
        mFldWaitTime.setText(mNoWaitBecauseIsDisposition ? "0" : Integer.toString(wait));
        // The wait watcher is not attached yet, so the wait cost is computed here directly.
        updateEspera();

        // KmsNoPax
        if (mKmsNoPaxCh > 0 && mTripItem.getPaymentFields().contains("kms_0a_b0_ch")) {
            // Llenar placeholder
            TextView kmsTitle = findViewById(R.id.kms_title);
            // The title shows the driver no-passenger kms as a whole number, so 2.7 shows as 2.
            kmsTitle.setText(getString(R.string.kms_no_pax, String.valueOf((int) mKmsNoPaxCh)));
        }

        // Intermediate
        mFldIntermDest.setText(mTripItem.getIntermDest());

        // Disposition
        if (mTripItem.isDisposition()) {
            // The disposition time is the span in milliseconds between the busy and free status
            // timestamps stored in preferences. Without a free stamp the end is now, as timeFields
            // stores it.
            long freeMs = prefs.getLong("time_status_free_ms", 0);
            double diffMs = (freeMs > 0 ? freeMs : System.currentTimeMillis()) - prefs.getLong("time_status_busy_ms", 0);
            // Milliseconds are turned into hours, so 100 minutes gives about 1.667.
            double hours = diffMs / (60.0 * 60 * 1000);

            // The number of rounding steps per hour; a dispRoundOn of 0.5 gives 2.
            double stepsPerHour = 1.0 / mTripItem.getDispRoundOn();

            double hoursRounded;
            if (mTripItem.getDispRoundType().equals("UP")) {
                hoursRounded = Math.ceil(hours * stepsPerHour);
            } else {
                hoursRounded = Math.round(hours * stepsPerHour);
            }

            // With steps of 0.5, 1.667 hours gives 3.33 steps, rounded up to 4 with UP (2.0 hours)
            // or to 3 otherwise (1.5 hours). The text is set before the key filter is attached, so
            // that filter does not judge this value.
            hoursRounded = hoursRounded / stepsPerHour;

            mFldDisposition.setText(hoursRounded + "");
        }

        // Listeners
        TextWatcher importeWatcher = getUpdateImporteTextWatcher();
        TextWatcher importeAdWatcher = getUpdateImporteAdTextWatcher();
        TextWatcher esperaWatcher = getUpdateEsperaTextWatcher();
        TextWatcher totalTextWatcher = getUpdateTotalTextWatcher();

        mFldDisposition.addTextChangedListener(importeWatcher);
        // DisposicionKeyFilter rejects keystrokes that cannot lead to a multiple of the
        // disposition rounding step.
        mFldDisposition.setFilters(new InputFilter[]{new DisposicionKeyFilter()});
        mFldKms.addTextChangedListener(importeWatcher);
        // The kms field also reprices the wait, since the wait price depends on the distance in
        // metres.
        mFldKms.addTextChangedListener(esperaWatcher);
        // Amount fields feed only the total; the no-passenger kms field gets no watcher, so
        // editing it reprices nothing.
        mFldKmsValue.addTextChangedListener(totalTextWatcher);
        mFldAdKms.addTextChangedListener(importeAdWatcher);
        mFldAdKmValue.addTextChangedListener(totalTextWatcher);
        mFldAdjustment.addTextChangedListener(totalTextWatcher);
        mFldIntermDest.addTextChangedListener(totalTextWatcher);

        mFldWaitTime.addTextChangedListener(esperaWatcher);
        mFldWaitCost.addTextChangedListener(totalTextWatcher);

        mFldTolls.addTextChangedListener(totalTextWatcher);
        mFldPasstolls.addTextChangedListener(totalTextWatcher);
        mFldParking.addTextChangedListener(totalTextWatcher);
        mFldHospitality.addTextChangedListener(totalTextWatcher);
        mFldLoading.addTextChangedListener(totalTextWatcher);
        mFldExpenses.addTextChangedListener(totalTextWatcher);

        // If driver cannot change values then disable the fields.
        if (!mTripItem.getDriverChangeKmsWait()) {
            // These fields come from location, estimates or preferences and are locked when the
            // trip does not let the driver change them.
            mFldKms.setEnabled(false);
            mFldKmsNopax.setEnabled(false);
            mFldWaitTime.setEnabled(false);
            mFldDisposition.setEnabled(false);
        }

        // Amounts are calculated from the price lists when there are two prices or the driver cannot change values.
        if (mTwoPrices || !mTripItem.getDriverChangeKmsWait()) {
            mFldKmsValue.setEnabled(false);
            mFldWaitCost.setEnabled(false);
        }

        // With two prices the additional km amount and the adjustment can't be edited.
        if (mTwoPrices) {
            // With two prices, the additional km amount is computed by updateImporteAd and the
            // adjustment field cannot be edited.
            mFldAdKmValue.setEnabled(false);
            mFldAdjustment.setEnabled(false);
        }

        // Cadena de Json para loguear.
        getClosingObject(true);
    }

    /*
     * Waits up to the minutes to ignore count as zero; longer waits get the minutes to add and are rounded
     * to the nearest multiple of the rounding reference.
     */
    private int roundWait(int minutes) {
        int wait = 0;
        // Al minimo del mimutos a ignorar, le sumo los minutos a agregar
        if (minutes > mTripItem.getWaitIgnoreFirst()) {
            // With ignore 5, add 2 and round 5, a 12-minute wait becomes 14 and then 15, since 14
            // / 5 = 2.8 rounds to 3; a 4-minute wait stays 0.
            wait = minutes + mTripItem.getWaitAddMinutes();
            // Lo redondeo matemáticamente a multiplo de la referencia de redondeo
            if (mTripItem.getWaitRoundOn() > 0) {
                // A round reference of 0 or less keeps the wait with the added minutes but without
                // rounding.
                wait = Math.round(wait / (float) mTripItem.getWaitRoundOn()) * mTripItem.getWaitRoundOn();
            }
        }
        return wait;
    }

    private double getGastoValue(String fieldName) {
        // Names with no field in the expense map read as 0 because getDouble accepts a null field.
        return getDouble(fieldName, mGastosFields.get(fieldName));
    }

    private void updateImporte() {
        // The client amount uses the client no-passenger kms and the driver amount the driver's;
        // only the driver amount is shown, and setting it fires updateTotal once the watchers
        // exist.
        mKmsValueClient = getDistancePrice(getDouble("kms", mFldKms), mKmsNoPaxCl, CLIENT_PRLIST, false);
        mFldKmsValue.setText(String.valueOf(
                getDistancePrice(getDouble("kms", mFldKms), mKmsNoPaxCh, DRIVER_PRLIST, false)));
    }

    private void updateImporteAd() {
        double adKms = getDouble("adKms", mFldAdKms);

        // The additional amount is a difference of two prices, with and without the extra kms
        // added to the no-passenger kms; 100 against 80 gives 20. The true flag drops the return
        // check from both calculations.
        mAdKmValueClient = getDistancePrice(
                getDouble("kms", mFldKms), mKmsNoPaxCl + adKms, CLIENT_PRLIST, true) -
                getDistancePrice(
                        getDouble("kms", mFldKms), mKmsNoPaxCl, CLIENT_PRLIST, true);

        mFldAdKmValue.setText(String.valueOf(
                getDistancePrice(getDouble("kms", mFldKms), mKmsNoPaxCh + adKms, DRIVER_PRLIST, true) -
                        getDistancePrice(getDouble("kms", mFldKms), mKmsNoPaxCh, DRIVER_PRLIST, true)
        ));
    }

    private void updateEspera() {
        double waitTime = getDouble("waiting", mFldWaitTime);

        // Trip is Disposition
        if (mNoWaitBecauseIsDisposition) {
            waitTime = 0;
        }

        // The distance is passed in metres: 10 kms plus 2 no-passenger kms gives 12000.
        mWaitCostClient = getWaitingPrice(waitTime, ((getDouble("kms", mFldKms) + mKmsNoPaxCl) * 1000), CLIENT_PRLIST);
        mFldWaitCost.setText(String.valueOf(
                getWaitingPrice(waitTime, ((getDouble("kms", mFldKms) + mKmsNoPaxCh) * 1000), DRIVER_PRLIST)));
    }

    private void updateTotal() {
        // The total is the driver amounts plus the expense fields; the intermediate destinations
        // count reaches it only through the distance price.
        double total = getDouble("kmsValue", mFldKmsValue) + getDouble("adKmValue", mFldAdKmValue) + getDouble("adjustment", mFldAdjustment) + getDouble("waitCost", mFldWaitCost)
                + getDouble("tolls", mFldTolls) + getDouble("passtolls", mFldPasstolls)
                + getDouble("parking", mFldParking) + getDouble("hospitality", mFldHospitality) + getDouble("loading", mFldLoading) + getDouble("expenses", mFldExpenses);

        // With a single price, the client amounts are the driver amounts.
        if (!mTwoPrices) {
            // With one price the client receives what the driver fields show, so the *_cl values
            // match the driver values.
            mKmsValueClient = getDouble("kmsValue", mFldKmsValue);
            mAdKmValueClient = getDouble("adKmValue", mFldAdKmValue);
            mAdjustmentClient = getDouble("adjustment", mFldAdjustment);
            mWaitCostClient = getDouble("waitCost", mFldWaitCost);
        }

        mFldTotal.setText(String.valueOf(total));
    }

    /**
     * Calculates the distance price (or the disposition price, when disposition hours are entered)
     * with the client or driver price list, and keeps the driver commission.
     */
    private double getDistancePrice(double kms, double kmsNoPax, int priceList, boolean onlyAdditional) {
        String priceListString = mPriceList;
        // The driver list is used only when a separate one exists; otherwise both sides price with
        // the client list.
        if (priceList == DRIVER_PRLIST && !mPriceList2.equals("")) {
            priceListString = mPriceList2;
        }
        double disposition = getDouble("disposition", mFldDisposition);
        double intermedio = getDouble("intermDest", mFldIntermDest);
        // The first two characters of the request time give the hour, so "08:30" gives 8.
        int hour = Integer.parseInt(mTripItem.getRequestTime().substring(0, 2));
        String srvtype = mTripItem.getSrvtype();
        String frequent = mTripItem.getFrequent();
        String checks = mTripItem.getChecks();

        if (onlyAdditional) {
            // Removing the return check can leave a doubled comma, which is collapsed;
            // "a,check-RETURN,b" becomes "a,b".
            checks = checks.replace("check-RETURN", "");
            checks = checks.replace(",,", ",");
        }

        PriceResult priceResult;

        // Any positive disposition value switches to disposition pricing, which also receives the
        // kms.
        if (disposition > 0) {
            priceResult = PriceCalc.calcDispositionPrice(priceListString, disposition, (kms * 1000), (kmsNoPax * 1000), hour,
                    srvtype, frequent, intermedio, checks, priceList == DRIVER_PRLIST);
        } else {
            priceResult = PriceCalc.calcDistancePrice(priceListString, (kms * 1000), (kmsNoPax * 1000), hour,
                    srvtype, frequent, intermedio, checks, priceList == DRIVER_PRLIST);
        }

        if (priceResult != null) {
            mDriverCommission = priceResult.choferCommission;
            return priceResult.price;
        } else {
            // Without a result the price is 0 and the previous commission is kept.
            return 0;
        }
    }

    /**
     * Calculates the waiting price with the client or driver price list, and keeps the driver commission.
     */
    private double getWaitingPrice(double waiting, double meters, int priceList) {

        String priceListString = mPriceList;
        if (priceList == DRIVER_PRLIST && !mPriceList2.equals("")) {
            priceListString = mPriceList2;
        }
        int hour = Integer.parseInt(mTripItem.getRequestTime().substring(0, 2));
        // The same hour, service type, frequency and checks as the distance price select the
        // rates.
        PriceResult priceResult = PriceCalc.calcWaitingPrice(priceListString, waiting, meters, hour,
                mTripItem.getSrvtype(), mTripItem.getFrequent(), mTripItem.getChecks(),
                priceList == DRIVER_PRLIST);
        if (priceResult != null) {
            mDriverCommission = priceResult.choferCommission;
            return priceResult.price;
        } else {
            return 0;
        }
    }

    private boolean getTwoPrices() {
        boolean twoPrices = false;
        try {
            JSONObject priceList = new JSONObject(mPriceList);
            // optString gives an empty string for a missing key; that and the literal text "null"
            // count as no discount.
            String discount = priceList.optString("operation_discount");
            if (discount == null || discount.equals("null") || discount.equals("")) {
                discount = "0";
            }
            // Discount != 0 || Two different price lists
            twoPrices = Double.parseDouble(discount) != 0 || !mPriceList2.equals("");
        } catch (JSONException e) {
            // A client list that fails to parse leaves twoPrices false.
            e.printStackTrace();
        }

        return twoPrices;
    }

    private double getDouble(String field, EditText fieldObj) {
        double value = 0;
        // A null field or empty text reads as 0 without logging.
        if (fieldObj == null) {
            return 0;
        }
        String string = fieldObj.getText().toString();
        if (string.equals("")) {
            return 0;
        }
        try {
            // Text that fails to parse, such as "1,5", is logged with the field label and read as
            // 0.
            value = Double.parseDouble(string);
        } catch (NumberFormatException e) {
            LogHelper.getInstance(CloseEnterActivity.this).logError(TAG, "getDouble", "Error parsing field " + field + " (" + string + "): " + e.getMessage());
        }

        return value;
    }

    /**
     * Returning null accepts the keystroke, returning an empty string drops it. Text that is not a
     * number, such as a lone ".", lands in the catch and is dropped, while deleting everything is
     * accepted because empty counts as 0.
     */
    public class DisposicionKeyFilter implements InputFilter {
        @Override
        public CharSequence filter(CharSequence source, int start, int end,
                                   Spanned dest, int dstart, int dend) {

            try {

                // Removes string that is to be replaced from destination and adds the new string in its place in the new string below
                String destFull = dest.subSequence(0, dstart).toString() + source.subSequence(start, end).toString() +
                        dest.subSequence(dend, dest.length()).toString();

                double rounder = 1.0 / mTripItem.getDispRoundOn();
                // An empty result counts as 0, and ceil of a value just below 0 is 0, below 0 + 1,
                // so clearing the field is accepted.
                double destValue = destFull.equals("") ? 0 : Double.parseDouble(destFull);

                // Accepts the edit only when more digits can still make the number a multiple of
                // the disposition rounding step: the next multiple lies below the value plus one
                // unit of its last typed decimal. The step is dispRoundOn and rounder is its
                // inverse. With dispRoundOn 0.5, typing "1.3" gives next multiple 1.5, not below
                // 1.4, so the edit is dropped; with 0.25, "1.2" is kept on the way to 1.25. The
                // tiny offset keeps a product such as 0.3 * 10 = 3.0000000000000004 at 3.
                int dot = destFull.indexOf('.');
                double unit = Math.pow(10, dot < 0 ? 0 : dot + 1 - destFull.length());
                if (Math.ceil(destValue * rounder - 1e-9) / rounder < destValue + unit) {
                    return null;
                }
            } catch (NumberFormatException nfe) { }

            return "";
        }
    }

    /**
     * The four watcher factories differ only in which recompute method onTextChanged calls.
     */
    private TextWatcher getUpdateImporteTextWatcher() {
        return new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                updateImporte();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        };
    }

    private TextWatcher getUpdateImporteAdTextWatcher() {
        return new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                updateImporteAd();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        };
    }

    private TextWatcher getUpdateEsperaTextWatcher() {
        return new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                updateEspera();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        };
    }

    private TextWatcher getUpdateTotalTextWatcher() {
        return new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                updateTotal();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        };
    }

    private void timeFields() {

        SimpleDateFormat dfDb = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date ahora = new Date();
        String nowString = dfDb.format(ahora);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

        // Looked up on each resume; the click listeners set below replace those from earlier
        // resumes.
        mSrvIniText = findViewById(R.id.srv_ini);
        mSrvEndText = findViewById(R.id.srv_end);

        mSrvIniText.setPaintFlags(mSrvIniText.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        mSrvEndText.setPaintFlags(mSrvEndText.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

        // From preferences
        mSrvIni = prefs.getString("time_status_busy", "");
        if (mSrvIni.equals("")) {
            mSrvIniText.setText(R.string.enter_not_informed);
        } else {
            mSrvIniText.setText(mSrvIni.substring(11, 16));
        }

        if (mTripItem.getDriverChangeKmsWait()) {
            mSrvIniText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setIniTime();
                }
            });
        } else {
            // Locked labels cannot be clicked, so the times stay as recorded.
            mSrvIniText.setEnabled(false);
        }

        mSrvEnd = prefs.getString("time_status_free", "");
        // Si no tiene hora, pone la actual
        if (mSrvEnd.equals("")) {
            // A missing end is set to now and saved, so later resumes and the closing payload keep
            // that same end time.
            mSrvEnd = nowString;
            prefs.edit().putString("time_status_free", nowString).apply();
        }
        // Characters 11 to 16 of the stored timestamp give the HH:mm shown.
        mSrvEndText.setText(mSrvEnd.substring(11, 16));

        if (mTripItem.getDriverChangeKmsWait()) {
            mSrvEndText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setEndTime();
                }
            });
        } else {
            mSrvEndText.setEnabled(false);
        }
    }

    private void setIniTime() {
        int hour, minute;
        // Without a start time, the picker opens at the request time; if that fails to parse it
        // opens at 00:00.
        if (mSrvIni.equals("")) {
            SimpleDateFormat dfDb = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Calendar calIni = Calendar.getInstance();
            hour = 0;
            minute = 0;
            try {
                calIni.setTime(dfDb.parse(mTripItem.getRequestDate() + " " + mTripItem.getRequestTime()));
                hour = calIni.get(Calendar.HOUR_OF_DAY);
                minute = calIni.get(Calendar.MINUTE);
            } catch (ParseException e) {
                LogHelper.getInstance(this).logError(TAG, "timeFields", e);
            }
        } else {
            hour = Integer.valueOf(mSrvIni.substring(11, 13));
            minute = Integer.valueOf(mSrvIni.substring(14, 16));
        }
        DialogFragment newFragment = TimePickerFragment.newInstance(TIME_TYPE_INI, hour, minute);
        // An exception thrown while showing is dropped, and then no picker appears.
        try {
            newFragment.show(getFragmentManager(), "timeFieldIni");
        } catch (Exception e) {
        }
    }

    private void setEndTime() {
        // mSrvEnd is set by timeFields before the label can be clicked, so both substrings are
        // present.
        DialogFragment newFragment = TimePickerFragment.newInstance(TIME_TYPE_END,
                Integer.valueOf(mSrvEnd.substring(11, 13)), Integer.valueOf(mSrvEnd.substring(14, 16)));
        newFragment.show(getFragmentManager(), "timeFieldEnd");
    }

    protected void setTimeField(String timeType, int hour, int minute) {
        try {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(CloseEnterActivity.this);
            SimpleDateFormat dfDb = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Calendar calNew = Calendar.getInstance();

            // The leaving date and time are the base; text of 16 characters has no seconds and
            // gets ":00" appended before parsing.
            String leavingDateTimeStr = mTripItem.getLeavingDate() + " " + mTripItem.getLeavingTime();
            if (leavingDateTimeStr.length() == 16) {
                leavingDateTimeStr += ":00";
            }
            calNew.setTime(dfDb.parse(leavingDateTimeStr));
            int leavingMinutes = calNew.get(Calendar.HOUR_OF_DAY) * 60 + calNew.get(Calendar.MINUTE);
            int newMinutes = hour * 60 + minute;
            // A picked time more than 120 minutes before the leaving time is taken as the next
            // day: leaving at 23:30 (1410) and picking 00:40 (40 < 1290) moves a day ahead, while
            // 22:00 (1320) stays on the leaving date.
            if (newMinutes < leavingMinutes - 120) {
                calNew.add(Calendar.DAY_OF_MONTH, 1);
            }
            calNew.set(Calendar.HOUR_OF_DAY, hour);
            calNew.set(Calendar.MINUTE, minute);

            // Hour and minute come from the picker, the date and seconds from the leaving time.
            String newDateTime = dfDb.format(calNew.getTime());
            if (TIME_TYPE_INI.equals(timeType)) {
                mSrvIni = newDateTime;
                mSrvIniText.setText(newDateTime.substring(11, 16));
                // Saved under the same keys timeFields reads, so the edit survives the next resume
                // and is used by getDefaultClosingObject.
                prefs.edit().putString("time_status_busy", mSrvIni).apply();
            } else {
                mSrvEnd = newDateTime;
                mSrvEndText.setText(newDateTime.substring(11, 16));
                prefs.edit().putString("time_status_free", mSrvEnd).apply();
            }
        } catch (ParseException e) {
            // A parse failure changes neither the stored time nor the label.
            LogHelper.getInstance(this).logError(TAG, "setTimeField", e);
        }
    }

    /**
     * The type and initial time travel in the argument bundle, which is kept when the fragment is
     * recreated.
     */
    public static class TimePickerFragment extends DialogFragment
            implements TimePickerDialog.OnTimeSetListener {

        private String type;
        private int hour, minute;

        static TimePickerFragment newInstance(String type, int hour, int minute) {
            TimePickerFragment f = new TimePickerFragment();

            Bundle args = new Bundle();
            args.putString("type", type);
            args.putInt("hour", hour);
            args.putInt("minute", minute);
            f.setArguments(args);

            return f;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Use the time given in the arguments as the initial values for the picker
            type = getArguments().getString("type");
            hour = getArguments().getInt("hour");
            minute = getArguments().getInt("minute");

            return new TimePickerDialog(getActivity(), this, hour, minute,
                    DateFormat.is24HourFormat(getActivity()));
        }

        /**
         * Hands the picked time to the host, which must be a CloseEnterActivity for the cast to
         * hold.
         */
        @Override
        public void onTimeSet(TimePicker view, int hour, int minute) {
            ((CloseEnterActivity) getActivity()).setTimeField(type, hour, minute);
        }
    }

    private int countPhotos() {
        // Counts files in internal storage that CameraActivity.TripPhotoFilter accepts for this
        // trip.
        File appInternalStorage = getFilesDir();
        File[] list = appInternalStorage.listFiles(new CameraActivity.TripPhotoFilter(mTripId));
        return list.length;
    }

    /*
     * The reason for not uploading photos is kept in preferences in the form: mTripId|comment
     */
    private void setNoPhotoComment(String comment) {

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        String oldComment = getNoPhotoComment();

        // A second reason for the same trip is appended on a new line instead of replacing the
        // first.
        if (!oldComment.equals("")) {
            comment = oldComment + "\n" + comment;
        }
        prefs.edit().putString("photo_unable_comment", mTripId + "|" + comment).apply();
    }

    private String getNoPhotoComment() {

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // The default "0|" splits into one part, since split drops the trailing empty piece, so it
        // reads as no comment; "3|no camera" gives "no camera" only when the current trip id is 3.
        String comment = prefs.getString("photo_unable_comment", "0|");
        String[] parts = comment.split("\\|");

        // Only the comment saved for the current trip
        if (parts.length > 1 && parts[0].equals(String.valueOf(mTripId))) {
            comment = parts[1];
        } else {
            comment = "";
        }
        return comment;
    }

    /**
     * Additional comment of the driver, read from preferences.
     */
    private String getDriverAdditionalComment() {

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Same format and check as the no-photo reason: text saved for another trip id reads as
        // empty.
        String comment = prefs.getString("driver_additional_comment", "0|");
        String[] parts = comment.split("\\|");

        if (parts.length > 1 && parts[0].equals(String.valueOf(mTripId))) {
            comment = parts[1];
        } else {
            comment = "";
        }
        return comment;
    }
}
