/*
 * Registers the device with the server when the screen resumes, showing a progress bar meanwhile.
 * The registration runs on a background thread that reads the Firebase token and installation id,
 * calls RegisterHelperKt.register, then waits three seconds. Back on the UI thread it hides the
 * bar, shows a success toast, starts PermissionsActivity, runs the upgrade hook and finishes this
 * activity.
 */
package com.norradex.chofer.activity

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.ProgressBar
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.norradex.chofer.R
import com.norradex.chofer.helper.InstallationIdHelper
import com.norradex.chofer.helper.LogHelper
import com.norradex.chofer.helper.RegisterHelperKt
import com.norradex.chofer.helper.UpgradeHelper
import com.google.firebase.iid.FirebaseInstanceId

class RegisterActivityKt : AppCompatActivity() {

    private var registerProgressBar: ProgressBar? = null
    /**
     * Set once and never cleared, so later onResume calls do not start a second registration
     * thread.
     */
    private var registering = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        LogHelper.getInstance(this).logInfo("LoginActivityKt", "onCreate", "called")
        setContentView(R.layout.activity_register)
        registerProgressBar = findViewById(R.id.registerProgressBar)
    }

    override fun onResume() {
        super.onResume()
        registrationComplete()
    }

    //registers the device with the server on a new thread, then after a 3 sec delay moves on to the permissions screen
    private fun registrationComplete() {
        if (registering) return
        registering = true
        registerProgressBar?.visibility = View.VISIBLE
        val thread = Thread(Runnable {
            // A token that is not yet available is sent as an empty string instead of null.
            val token = FirebaseInstanceId.getInstance().token ?: ""
            val deviceId = InstallationIdHelper.id(this)
            RegisterHelperKt.register(this, deviceId, token, packageName)
            try {
                Thread.sleep(3000)
            } catch (e: InterruptedException) {
                Log.e(TAG, e.toString())
            }
            // The view, toast and activity changes must run on the main thread, not the worker
            // thread.
            runOnUiThread {
                registerProgressBar?.visibility = View.GONE
                Toast.makeText(this, R.string.register_success, Toast.LENGTH_SHORT).show()
                startActivity(Intent(this, PermissionsActivity::class.java))
                // Runs after the permissions screen is started and before this activity finishes.
                UpgradeHelper.onStartOrUpgrade(this)
                finish()
            }
        })
        thread.start()
    }

    companion object {
        const val TAG = "RegisterActivityKt"
    }

}
