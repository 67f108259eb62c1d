package com.norradex.chofer.activity;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.norradex.chofer.R;
import com.norradex.chofer.helper.LogHelper;
import com.norradex.chofer.helper.Util;

/**
 * Shown instead of the web app after too many logins in a row: the driver starts the web app
 * again when ready.
 */
public class WebappRetryActivity extends AppCompatActivity {
    private static final String TAG = "WebappRetryActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogHelper.getInstance(this).logInfo(TAG, "onCreate", "called");
        setContentView(R.layout.activity_webapp_retry);

        findViewById(R.id.retryButton).setOnClickListener(v -> {
            LogHelper.getInstance(this).logInfo(TAG, "ACTION", "retry");
            Util.startActivity(TAG, this, WebappActivity.class);
            finish();
        });
    }
}
