/*
 * onCreate loads the open trip once, fills the fields from the extras and attaches one shared
 * watcher to all three fields. Each edit reruns calculate, which re-reads every field, so the
 * result always reflects all three. Without an open trip or price list the price stays 0 and the
 * total equals the expenses.
 */
package com.norradex.chofer.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.norradex.chofer.R;
import com.norradex.chofer.db.TripItem;
import com.norradex.chofer.db.TripsDbHelper;
import com.norradex.chofer.helper.LogHelper;
import com.norradex.chofer.helper.PriceCalc;
import com.norradex.chofer.helper.PriceResult;

import java.util.Locale;

/**
 * The price calculator of the closing screen (extras kms, wait, expenses; absent = empty field):
 * prices the kms and the wait minutes with the open trip's price list, the same way
 * CloseEnterActivity prices them, and shows price + expenses = total as the fields change.
 */
public class PriceCalcActivity extends AppCompatActivity {
    private static final String TAG = "PriceCalcActivity";

    /**
     * Null when there is no open trip; calculate checks for this before any pricing.
     */
    private TripItem mTripItem;
    private EditText mKmsText;
    private EditText mWaitText;
    private EditText mExpensesText;
    private TextView mPriceText;
    private TextView mTotalText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogHelper.getInstance(this).logInfo(TAG, "onCreate", "called");
        setContentView(R.layout.activity_price_calc);

        mTripItem = new TripsDbHelper(this).getOpen();

        mKmsText = findViewById(R.id.kms);
        mWaitText = findViewById(R.id.waitTime);
        mExpensesText = findViewById(R.id.expenses);
        mPriceText = findViewById(R.id.price);
        mTotalText = findViewById(R.id.total);

        Intent intent = getIntent();
        // hasExtra leaves the field empty rather than showing 0 when a value was not passed.
        if (intent.hasExtra("kms")) {
            mKmsText.setText(String.valueOf(intent.getDoubleExtra("kms", 0)));
        }
        if (intent.hasExtra("wait")) {
            mWaitText.setText(String.valueOf(intent.getDoubleExtra("wait", 0)));
        }
        if (intent.hasExtra("expenses")) {
            mExpensesText.setText(String.valueOf(intent.getDoubleExtra("expenses", 0)));
        }

        TextWatcher watcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                calculate();
            }
        };
        mKmsText.addTextChangedListener(watcher);
        mWaitText.addTextChangedListener(watcher);
        mExpensesText.addTextChangedListener(watcher);

        // The first calculation shows the result for the prefilled values before any edit.
        calculate();
    }

    private void calculate() {
        double kms = getDouble(mKmsText);
        double wait = getDouble(mWaitText);
        double expenses = getDouble(mExpensesText);

        double price = 0;
        if (mTripItem != null && mTripItem.getPriceList() != null) {
            // The client's price list, its kms without passenger and the hour of the request, as
            // CloseEnterActivity passes them (distances in meters).
            String priceList = mTripItem.getPriceList();
            // A null or malformed stored value becomes 0 through parse.
            double kmsNoPax = parse(mTripItem.getKmsNoPaxCl());
            double intermedio = parse(mTripItem.getIntermDest());
            int hour = 0;
            try {
                // The hour comes from the first two characters: "08:30" gives 8. A shorter or
                // non-numeric time leaves the hour at 0.
                hour = Integer.parseInt(mTripItem.getRequestTime().substring(0, 2));
            } catch (NumberFormatException | StringIndexOutOfBoundsException e) {
                LogHelper.getInstance(this).logError(TAG, "calculate", "requestTime: " + mTripItem.getRequestTime());
            }

            // Kilometres become meters: 12.5 km is passed as 12500.
            PriceResult distance = PriceCalc.calcDistancePrice(priceList, (kms * 1000), (kmsNoPax * 1000), hour,
                    mTripItem.getSrvtype(), mTripItem.getFrequent(), intermedio, mTripItem.getChecks(), false);
            // A null result adds nothing to the price.
            if (distance != null) {
                price += distance.price;
            }
            // For a disposition trip, the wait is not charged at all.
            if (!mTripItem.getNoWaitBecauseIsDisposition()) {
                // The waiting price gets the total distance, with and without passenger: 10 km
                // plus 2 km is passed as 12000 m.
                PriceResult waiting = PriceCalc.calcWaitingPrice(priceList, wait, ((kms + kmsNoPax) * 1000), hour,
                        mTripItem.getSrvtype(), mTripItem.getFrequent(), mTripItem.getChecks(), false);
                if (waiting != null) {
                    price += waiting.price;
                }
            }
        }

        // Locale.US keeps a dot as the decimal mark, rounded to two places: 123.456 shows as
        // "123.46".
        mPriceText.setText(String.format(Locale.US, "%.2f", price));
        mTotalText.setText(String.format(Locale.US, "%.2f", price + expenses));
    }

    private double getDouble(EditText field) {
        return parse(field.getText().toString());
    }

    // Empty or unparseable text counts as 0, as on the closing screen.
    private static double parse(String string) {
        try {
            return Double.parseDouble(string);
        } catch (NumberFormatException | NullPointerException e) {
            return 0;
        }
    }
}
