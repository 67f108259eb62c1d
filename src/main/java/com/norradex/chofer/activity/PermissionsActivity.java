/*
 * Gate screen that runs before WebappActivity: it asks a server whether this build is current and
 * allowed for the stored agency, then checks Play services, other app packages, location
 * permissions and battery optimization in that order. Control passes by callbacks: StartAsync's
 * result opens a dialog or calls startCheckPermissions, permission results re-enter
 * startCheckPermissions, and the battery step ends in SleepThenContinueAsync, which opens
 * WebappActivity. Blocking failures write alert_title, alert_message, alert_forward (and sometimes
 * alert_argument) to default SharedPreferences, start AlertActivity and finish. The nested tasks
 * hold only weak references and skip their work once the activity is gone or finishing.
 */
package com.norradex.chofer.activity;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.norradex.chofer.R;
import com.norradex.chofer.helper.AppConstantHost;
import com.norradex.chofer.helper.LogHelper;
import com.norradex.chofer.helper.ServerGet;
import com.norradex.chofer.helper.ServerPost;
import com.norradex.chofer.helper.Util;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.lang.ref.WeakReference;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class PermissionsActivity extends AppCompatActivity {
    private static final String TAG = "PermissionsActivity";

    /**
     * In milliseconds; measured from mStartTime as the shortest time this screen stays up, and
     * also passed as the second argument of ServerGet.getJSON.
     */
    private static final int ACTIVITY_MINIMUM_DURATION = 3000;

    /**
     * CheckBatOptimizationAsync polls up to this many times, sleeping BATTERY_OPTIMIZATION_WAIT ms
     * each time, so it gives the user about 10 s in the system settings screen.
     */
    private static final int BATTERY_OPTIMIZATION_TRIES = 10;
    private static final int BATTERY_OPTIMIZATION_WAIT = 1000;

    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    /**
     * Every permission request made by requestLocationPermission uses this code, so all results
     * arrive in the first case of onRequestPermissionsResult.
     */
    private static final int MY_PERMISSIONS_REQUEST_FINE_LOCATION = 1;
    private static final int MY_PERMISSIONS_REQUEST_BACK_LOCATION = 2;

    /**
     * Read by SleepThenContinueAsync to work out how much of the minimum duration is left.
     */
    private long mStartTime;

    /**
     * Stays hidden until StartAsync gets no usable answer; clicking it hides it again and repeats
     * the version request.
     */
    @SuppressWarnings("FieldCanBeLocal")
    private Button mRetryButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogHelper.getInstance(this).logInfo(TAG, "onCreate", "called");

        setContentView(R.layout.activity_permission);

        mStartTime = System.currentTimeMillis();

        mRetryButton = findViewById(R.id.retryButton);
        mRetryButton.setVisibility(View.GONE);
        mRetryButton.setOnClickListener(v -> {
            mRetryButton.setVisibility(View.GONE);
            new StartAsync(this).execute();
        });

        // Check if an update is available
        new StartAsync(this).execute();
    }

    /**
     * A mandatory update gets only the store button, so this dialog does not start the permission
     * checks; an optional one adds "remind later", which does.
     */
    private void updateDialog(PermissionsActivity permissionsActivity, boolean mandatoryUpdate, String mandatoryDate) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(permissionsActivity);

        String newVersionString = getString(R.string.new_version_no_date);

        // The date is added only for optional updates whose date is not the literal 9999-99-99; a
        // yyyy-MM-dd value is rewritten as day, short month name and year in the default locale.
        if(!mandatoryUpdate && !mandatoryDate.equals("9999-99-99")) {
            SimpleDateFormat inputDateFormat = new SimpleDateFormat("yyyy-MM-dd");
            SimpleDateFormat outputDateFormat = new SimpleDateFormat("dd MMM yyyy");
            String formattedDate = null;
            // A date that does not parse leaves formattedDate null, so the message without a date
            // is kept.
            try {
                formattedDate = outputDateFormat.format(inputDateFormat.parse(mandatoryDate));
            } catch (ParseException e) {
                //No log here
            }

            if (formattedDate != null) {
                newVersionString = getString(R.string.new_version_with_date, formattedDate);
            }

        }

        builder.setMessage(newVersionString)
                .setPositiveButton(R.string.common_ok, (dialog, which) -> {
                            final String appPackageName = permissionsActivity.getPackageName(); // getPackageName() from Context or Activity object
                            // Opens the store listing for this app's own package through the
                            // market: URI scheme.
                            permissionsActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                        }
                )
                .setCancelable(false);

        if (!mandatoryUpdate) {
            builder.setNegativeButton(R.string.remind_later, (dialog, which) -> {
                // "Remind later" goes on to the permission checks.
                permissionsActivity.startCheckPermissions();
            });
        }

        // Create the AlertDialog
        AlertDialog dialog = builder.create();

        // show it
        dialog.show();
    }


    /**
     * Same flow as updateDialog, but the message names the agency stored under "agency" (an empty
     * string if none is stored) and tells the user the app is not meant for it.
     */
    private void enforceAgencyAppDialog(PermissionsActivity permissionsActivity, boolean mandatoryUpdate, String mandatoryDate) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(permissionsActivity);

        SharedPreferences sharedPreferences = android.preference.PreferenceManager.getDefaultSharedPreferences(permissionsActivity);
        String agencyNameString = sharedPreferences.getString("agency", "");

        String newVersionString = getString(R.string.not_for_this_agency, agencyNameString);

        if(!mandatoryUpdate && !mandatoryDate.equals("9999-99-99")) {

            SimpleDateFormat inputDateFormat = new SimpleDateFormat("yyyy-MM-dd");
            SimpleDateFormat outputDateFormat = new SimpleDateFormat("dd MMM yyyy");
            String formattedDate = null;
            try {
                formattedDate = outputDateFormat.format(inputDateFormat.parse(mandatoryDate));
            } catch (ParseException e) {
                //No log here
            }

            if (formattedDate != null) {
                newVersionString = getString(R.string.not_for_this_agency_date, agencyNameString, formattedDate);
            }

        }

        builder.setMessage(newVersionString)
                .setPositiveButton(R.string.common_ok, (dialog, which) -> {
                            final String appPackageName = permissionsActivity.getPackageName(); // getPackageName() from Context or Activity object
                            permissionsActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                        }
                )
                .setCancelable(false);

        if (!mandatoryUpdate) {
            builder.setNegativeButton(R.string.remind_later, (dialog, which) -> {
                permissionsActivity.startCheckPermissions();
            });
        }

        // Create the AlertDialog
        AlertDialog dialog = builder.create();

        // show it
        dialog.show();
    }


    /**
     * Each failing check ends the chain here: checkPlayServices shows an error dialog or finishes,
     * and the package check runs only after Play services pass and forwards to AlertActivity
     * itself.
     */
    private void startCheckPermissions() {
        if (checkPlayServices() && checkOtherAppVersionsNotInstalled()) {
            // Check for location permissions and batopt
            int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);

            if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
                // From Android 10 (Q), background location is a separate permission, so it is
                // checked only after fine location is granted.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    int permissionCheckBack = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
                    if (permissionCheckBack == PackageManager.PERMISSION_GRANTED) {
                        checkBatOptimization();
                    } else if (permissionCheckBack == PackageManager.PERMISSION_DENIED && !isFirstRun()) {
                        locationPermissionDenied();
                    } else {
                        String[] permissions = {Manifest.permission.ACCESS_BACKGROUND_LOCATION};
                        requestLocationPermission(permissions);
                    }
                } else {
                    checkBatOptimization();
                }
            } else if (permissionCheck == PackageManager.PERMISSION_DENIED && !isFirstRun()) {
                locationPermissionDenied();
            } else {
                // Reached when fine location is denied on the first run; both permissions are
                // asked for together.
                String[] permissions = new String[] {
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_BACKGROUND_LOCATION
                };
                requestLocationPermission(permissions);
            }
        }
    }

    /**
     * Returns false in both failure cases: a recoverable error shows the Play services resolution
     * dialog, while an unsupported device closes this activity.
     */
    private boolean checkPlayServices() {
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                GooglePlayServicesUtil.getErrorDialog(resultCode, this, PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else {
                Log.e(TAG, "This device is not supported.");
                finish();
            }
            return false;
        }
        return true;
    }

    /**
     * An explanation dialog comes before the system request; above Android 10 a second dialog with
     * the app name inserted is shown first, before the system prompt opens.
     */
    public void requestLocationPermission(final String[] permissions) {
        new AlertDialog.Builder(PermissionsActivity.this)
                .setCancelable(false)
                .setTitle(R.string.title_location_background)
                .setMessage(R.string.request_location_background)
                .setPositiveButton(R.string.button_ok, (dialog, which) -> {
                    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q) {
                        ActivityCompat.requestPermissions(PermissionsActivity.this, permissions, MY_PERMISSIONS_REQUEST_FINE_LOCATION );
                    } else {
                        new AlertDialog.Builder(PermissionsActivity.this)
                                .setCancelable(false)
                                .setTitle(R.string.title_location_background)
                                .setMessage(getString(R.string.request_location_background_11, getString(R.string.app_name)))
                                .setPositiveButton(R.string.button_ok, (dialog_q, which_q) -> {
                                    ActivityCompat.requestPermissions(PermissionsActivity.this, permissions, MY_PERMISSIONS_REQUEST_FINE_LOCATION );
                                }).create().show();
                    }
                }).create().show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_FINE_LOCATION: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startCheckPermissions();
                } else {
                    locationPermissionDenied();
                }
                break;
            }
            case MY_PERMISSIONS_REQUEST_BACK_LOCATION: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    checkBatOptimization();
                } else {
                    locationPermissionDenied();
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Location is required only when the "location_all_the_time" preference is true; otherwise a
     * denial still moves on to the battery step.
     */
    private void locationPermissionDenied() {
        SharedPreferences sharedPreferences = android.preference.PreferenceManager.getDefaultSharedPreferences(this);
        boolean isLocationAllTheTime = sharedPreferences.getBoolean("location_all_the_time", false);

        if (isLocationAllTheTime) {
            // The alert text and forward target go to AlertActivity through these preference keys,
            // which are written before it starts.
            sharedPreferences.edit().putString("alert_title", getString(R.string.app_name)).apply();
            sharedPreferences.edit().putString("alert_message", getString(R.string.not_allowed_location)).apply();
            sharedPreferences.edit().putInt("alert_forward", AlertActivity.FORWARD_LOCATION).apply();
            Util.startActivity(TAG, this, AlertActivity.class);
            finish();
        } else {
            checkBatOptimization();
        }
    }

    /**
     * Returns true only until the first call stores false under "is_first_run", so fine and
     * background checks share one first-run answer.
     */
    private boolean isFirstRun() {
        SharedPreferences sharedPreferences = android.preference.PreferenceManager.getDefaultSharedPreferences(this);
        boolean firstRun = sharedPreferences.getBoolean("is_first_run", true);
        LogHelper.getInstance(this).logInfo(TAG, "isFirstRun", Boolean.toString(firstRun));
        if (firstRun) {
            sharedPreferences.edit().putBoolean("is_first_run", false).apply();
        }
        return firstRun;
    }

    /**
     * getPackageInfo throws NameNotFoundException for a package that is not installed, so
     * installedPackage stays empty unless another listed package is present; if several are, the
     * last one in APP_PACKAGES is reported.
     */
    private boolean checkOtherAppVersionsNotInstalled() {
        PackageManager pm = this.getPackageManager();
        String ownPackage = this.getPackageName();
        String installedPackage = "";

        for (String p : AppConstantHost.APP_PACKAGES) {
            if (!p.equals(ownPackage)) {
                try {
                    PackageInfo packageInfo = pm.getPackageInfo(p, 0);
                    if (packageInfo != null) {
                        //Other package installed
                        installedPackage = p;
                    }
                } catch (PackageManager.NameNotFoundException nameNotFoundException) {
                    // Package not installed
                }
            }
        }

        if (!installedPackage.equals("")) {
            SharedPreferences sharedPreferences = android.preference.PreferenceManager.getDefaultSharedPreferences(this);
            sharedPreferences.edit().putString("alert_title", getString(R.string.app_name)).apply();
            sharedPreferences.edit().putString("alert_message", getString(R.string.other_version_installed, getString(R.string.app_name))).apply();
            sharedPreferences.edit().putInt("alert_forward", AlertActivity.FORWARD_OTHER_APP).apply();
            // The found package name goes with the alert as its argument.
            sharedPreferences.edit().putString("alert_argument", installedPackage).apply();
            Util.startActivity(TAG, this, AlertActivity.class);
            finish();
            return false;
        }
        return true;
    }

    /**
     * isIgnoringBatteryOptimizations exists only from Android 6 (M); below that, and when the app
     * is already exempt, the flow goes straight to the minimum-duration wait.
     */
    private void checkBatOptimization() {
        LogHelper.getInstance(this).logInfo(TAG, "checkBatOptimization", "called");
        // Check PM for battery optimization
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            String pack = this.getPackageName();
            PowerManager pm = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
            if (!pm.isIgnoringBatteryOptimizations(pack)) {
                new AlertDialog.Builder(PermissionsActivity.this)
                        .setCancelable(false)
                        .setTitle(R.string.title_disable_bat_optimiz)
                        .setMessage(R.string.request_disable_bat_optimiz)
                        .setPositiveButton(R.string.button_ok, (dialog, which) -> new CheckBatOptimizationAsync(this).execute()).create().show();
            } else {
                new SleepThenContinueAsync(this).execute();
            }
        } else {
            new SleepThenContinueAsync(this).execute();
        }
    }

    /**
     * Finishing here takes this screen off the back stack.
     */
    protected void startNextActivity() {
        Intent webappIntent = new Intent(this, WebappActivity.class);
        startActivity(webappIntent);
        finish();
    }

    /**
     * Fetches the version record off the main thread; it returns null when the activity is gone or
     * finishing, or when ServerPost.isNetworkAvailable does not return 1.
     */
    private static class StartAsync extends AsyncTask<Void, Void, JSONObject> {

        private WeakReference<PermissionsActivity> activityReference;

        // only retain a weak reference to the activity
        StartAsync(PermissionsActivity context) {
            activityReference = new WeakReference<>(context);
        }

        @Override
        protected JSONObject doInBackground(Void... params) {
            PermissionsActivity activity = activityReference.get();
            if(activity != null && !activity.isFinishing()) {
                SharedPreferences sharedPreferences = android.preference.PreferenceManager.getDefaultSharedPreferences(activity);
                if (ServerPost.isNetworkAvailable(activity) == 1) {
                    // agencyId falls back to 0 when none is stored.
                    int agencyId = sharedPreferences.getInt("agencyId", 0);
                    String packageName = activity.getPackageName();
                    return ServerGet.getJSON(AppConstantHost.getHost(activity, "app/chofer-version") + "?id_societe=" + agencyId + "&app_pckg=" + packageName, ACTIVITY_MINIMUM_DURATION);
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            PermissionsActivity activity = activityReference.get();
            if(activity != null && !activity.isFinishing()) {
                if (result != null) {
                    try {
                        PackageInfo pInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
                        int currentVersion = result.getInt("currentVersion");
                        // A newer server version opens the update dialog. It is mandatory when
                        // minimumVersion is above the installed versionCode, or when today's
                        // yyyy-MM-dd string sorts at or after currentMandatory. Zero-padded dates
                        // compare correctly as strings, and 9999-99-99 sorts after any such date.
                        if (currentVersion > pInfo.versionCode) {
                            SimpleDateFormat outputDateFormat = new SimpleDateFormat("yyyy-MM-dd");
                            String currentMandatoryString = result.getString("currentMandatory");
                            boolean mandatory = (result.getInt("minimumVersion") > pInfo.versionCode || outputDateFormat.format(new Date()).compareTo(currentMandatoryString) >= 0);
                            activity.updateDialog(activity, mandatory, currentMandatoryString);
                        } else if (result.getBoolean("appForAgency")) {
                            activity.startCheckPermissions();
                        } else{
                            SimpleDateFormat outputDateFormat = new SimpleDateFormat("yyyy-MM-dd");
                            String appForAgencyDateString = result.getString("appForAgencyDate");
                            // Same string comparison as above, applied to appForAgencyDate.
                            boolean mandatory = outputDateFormat.format(new Date()).compareTo(appForAgencyDateString) >= 0;
                            activity.enforceAgencyAppDialog(activity, mandatory, appForAgencyDateString);
                        }
                    } catch (PackageManager.NameNotFoundException e) {
                        LogHelper.getInstance(activity).logError(TAG, "onPostExecute", e);
                    } catch (JSONException e) {
                        LogHelper.getInstance(activity).logError(TAG, "onPostExecute", e);
                        activity.mRetryButton.setVisibility(View.VISIBLE);
                    }
                } else {
                    // A null result covers both no network and a failed request; an answer that
                    // lacks a field is treated the same above. The user must retry manually.
                    activity.mRetryButton.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Opens the system prompt asking to exempt this app from battery optimization, then polls the
     * exemption in the background. It yields true once exempt, false after all tries, and null if
     * the activity went away.
     */
    private static class CheckBatOptimizationAsync extends AsyncTask<Void, Void, Boolean> {

        private WeakReference<PermissionsActivity> activityReference;

        // only retain a weak reference to the activity
        CheckBatOptimizationAsync(PermissionsActivity context) {
            activityReference = new WeakReference<>(context);
        }

        /**
         * Runs on the main thread before doInBackground, so the prompt opens before polling
         * starts.
         */
        @Override
        protected void onPreExecute() {
            PermissionsActivity activity = activityReference.get();
            if(activity != null && !activity.isFinishing()) {
                String pack = activity.getPackageName();
                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                intent.setData(Uri.parse("package:" + pack));
                activity.startActivity(intent);
            }
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            for (int i = 0; i < BATTERY_OPTIMIZATION_TRIES; i++) {
                PermissionsActivity activity = activityReference.get();
                if(activity != null && !activity.isFinishing()) {
                    // Defaults to true below Android 6, so the first pass returns true after one
                    // wait.
                    boolean isIgnoreOptimization = true;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        String pack = activity.getPackageName();
                        PowerManager pm = (PowerManager) activity.getSystemService(Context.POWER_SERVICE);
                        isIgnoreOptimization = pm.isIgnoringBatteryOptimizations(pack);
                    }

                    try {
                        // The sleep comes before the result is checked, so even an immediate
                        // exemption waits one interval.
                        Thread.sleep(BATTERY_OPTIMIZATION_WAIT);
                    } catch (InterruptedException e) {
                        Log.e(TAG, e.toString());
                    }

                    if (isIgnoreOptimization) {
                        return true;
                    }
                } else {
                    // The null result is never unboxed, because onPostExecute runs its code only
                    // under the same activity guard.
                    return null;
                }
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean isIgnoreOptimization) {
            PermissionsActivity activity = activityReference.get();
            if(activity != null && !activity.isFinishing()) {
                SharedPreferences sharedPreferences = android.preference.PreferenceManager.getDefaultSharedPreferences(activity);
                // The alert is shown only when still not exempt and "disable_bat_optimiz" is true;
                // otherwise a refusal still continues to the next screen.
                boolean mustDisableBatOptimiz = sharedPreferences.getBoolean("disable_bat_optimiz", false);
                if (!isIgnoreOptimization && mustDisableBatOptimiz) {
                    sharedPreferences.edit().putString("alert_title", activity.getString(R.string.app_name)).apply();
                    sharedPreferences.edit().putString("alert_message", activity.getString(R.string.not_ignores_bat_optimization)).apply();
                    sharedPreferences.edit().putInt("alert_forward", AlertActivity.FORWARD_BATTERY).apply();
                    Util.startActivity(TAG, activity, AlertActivity.class);
                    activity.finish();
                } else {
                    new SleepThenContinueAsync(activity).execute();
                }
            }
        }
    }

    /**
     * Keeps this screen up for at least ACTIVITY_MINIMUM_DURATION from onCreate, then opens
     * WebappActivity.
     */
    private static class SleepThenContinueAsync extends AsyncTask<Void, Void, JSONObject> {

        private WeakReference<PermissionsActivity> activityReference;

        // only retain a weak reference to the activity
        SleepThenContinueAsync(PermissionsActivity context) {
            activityReference = new WeakReference<>(context);
        }

        @Override
        protected JSONObject doInBackground(Void... params) {
            PermissionsActivity activity = activityReference.get();
            if(activity != null && !activity.isFinishing()) {
                // For example, 1200 ms after onCreate the task sleeps 1800 ms; after 5000 ms the
                // value is negative and it does not sleep.
                long duration = ACTIVITY_MINIMUM_DURATION - (System.currentTimeMillis() - activity.mStartTime);
                try {
                    if (duration > 0) {
                        Thread.sleep(duration);
                    }
                } catch (InterruptedException e) {
                    Log.e(TAG, e.toString());
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            PermissionsActivity activity = activityReference.get();
            if(activity != null && !activity.isFinishing()) {
                activity.startNextActivity();
            }
        }
    }
}
