/*
 * Opens a screen that reads a trip id from the launching intent, defaulting to -1 when it is
 * absent, and immediately shows a RateTripDialogFragment over it.
 */
package com.norradex.chofer.activity

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.norradex.chofer.R
import com.norradex.chofer.helper.LogHelper

class RateTripActivityKt : AppCompatActivity() {

    var mTripId: Long = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_start)
        LogHelper.getInstance(this).logInfo(LoginActivityKt.TAG, "onCreate", "called")

        // Get details
        mTripId = intent.getLongExtra("trip_id", -1)

        // Show dialog
        val ratePopup = RateTripDialogFragment()
        // The dialog cannot be dismissed with back or an outside touch, so the user must close it
        // through its own controls.
        ratePopup.isCancelable = false
        ratePopup.show(supportFragmentManager, TAG)
    }

    companion object {

        const val TAG = "RateTripActivityKt"
    }
}
