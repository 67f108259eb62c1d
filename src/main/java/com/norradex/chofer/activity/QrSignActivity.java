package com.norradex.chofer.activity;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.norradex.chofer.R;
import com.norradex.chofer.db.TripItem;
import com.norradex.chofer.db.TripsDbHelper;
import com.norradex.chofer.helper.LogHelper;

/**
 * Shows the code the client signs the open trip with (TripItem.getQrSignId: trip id and check id).
 * The signature comes back as a push (CloseEnterActivity.processSignedNotification).
 */
public class QrSignActivity extends AppCompatActivity {
    private static final String TAG = "QrSignActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qr_sign);

        TripItem tripItem = new TripsDbHelper(this).getOpen();
        String code = tripItem != null ? tripItem.getQrSignId() : "";
        LogHelper.getInstance(this).logInfo(TAG, "onCreate", "code: " + code);

        ((TextView) findViewById(R.id.qrCode)).setText(code);
        findViewById(R.id.closeButton).setOnClickListener(v -> finish());
    }
}
