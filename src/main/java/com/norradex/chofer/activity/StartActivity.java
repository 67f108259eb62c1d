package com.norradex.chofer.activity;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import androidx.appcompat.app.AppCompatActivity;

import com.norradex.chofer.R;
import com.norradex.chofer.helper.LogHelper;
import com.norradex.chofer.helper.Util;

/**
 * The launcher. A driver with a stored login (the prefs LoginActivityKt writes) goes on to the
 * registration, which leads to the permissions and the web app; anyone else goes to the login.
 */
public class StartActivity extends AppCompatActivity {
    private static final String TAG = "StartActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogHelper.getInstance(this).logInfo(TAG, "onCreate", "called");
        setContentView(R.layout.activity_start);

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        boolean loginStored = sharedPreferences.getInt("user", 0) != 0
                && !sharedPreferences.getString(LoginActivityKt.USERNAME, "").equals("")
                && !sharedPreferences.getString(LoginActivityKt.PASSWORD, "").equals("");
        LogHelper.getInstance(this).logInfo(TAG, "onCreate", "loginStored: " + loginStored);

        if (loginStored) {
            Util.startActivity(TAG, this, RegisterActivityKt.class);
        } else {
            Util.startActivity(TAG, this, LoginActivityKt.class);
        }
        finish();
    }
}
