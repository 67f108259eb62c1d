/*
 * Lets a user request a password reset. The button shows a progress bar and starts a background
 * thread, which posts the trimmed user and email fields to the server. When the call returns, the
 * thread hides the bar on the UI thread and shows a non-cancelable alert. A success alert closes
 * this screen when its OK button is pressed, while the error alert leaves the screen open for
 * another try.
 */
package com.norradex.chofer.activity

import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.ProgressBar
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.norradex.chofer.R
import com.norradex.chofer.helper.AppConstantHost
import com.norradex.chofer.helper.LogHelper
import com.norradex.chofer.helper.ServerDirectPost

class ForgotActivityKt : AppCompatActivity() {

    private var forgotProgressBar: ProgressBar? = null
    private var mUsername: EditText? = null
    private var mEmail: EditText? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        LogHelper.getInstance(this).logInfo(LoginActivityKt.TAG, "onCreate", "called")

        // Render the screen
        setContentView(R.layout.activity_forgot)
        forgotProgressBar = findViewById(R.id.forgotProgressBar)

        // Get references
        mUsername = findViewById(R.id.userText)
        mEmail = findViewById(R.id.emailText)

        // Set forgot button callback
        findViewById<View>(R.id.forgotButton).setOnClickListener {

            forgotProgressBar?.visibility = View.VISIBLE
            // The network post runs off the main thread. The progress bar is shown first, on the
            // main thread, and forgot hides it once the call returns.
            Thread { forgot() }.start()
        }

        // Log
        LogHelper.getInstance(this).logInfo(TAG, "onCreate", "finished")
    }


    private fun forgot() {

        // Put the POST parameters
        val data = HashMap<String, String>()
        // A missing view becomes an empty string, so the post always carries both the user and the
        // email key.
        val username = mUsername?.text ?: ""
        val email = mEmail?.text ?: ""
        data["user"] = username.trim().toString()
        data["email"] = email.trim().toString()

        // Do the POST
        val result = ServerDirectPost.performPost(AppConstantHost.getHost(this, "home/external-request-password-reset-app"), data, this)
        // Views may only be changed on the UI thread, so hiding the bar is posted there. The bar
        // is hidden whatever the result.
        runOnUiThread { forgotProgressBar?.visibility = View.GONE }

        // Check if it was ok
        if (result != null && result.getBoolean("success")) {
            showAlert(R.string.forgot_success_title, getString(R.string.forgot_success_message), true)
        } else {
            showAlert(R.string.forgot_error_title, getString(R.string.forgot_error_message), false)
        }
    }

    /**
     * Can be called from any thread, because the dialog is built inside runOnUiThread. The success
     * flag decides whether OK finishes the activity, returning to the screen beneath it.
     */
    fun showAlert(titleId: Int, message: String, success: Boolean) {
        runOnUiThread {
            val builder = AlertDialog.Builder(this@ForgotActivityKt)
            builder.setTitle(titleId)
            builder.setMessage(message)
                    .setCancelable(false)
                    .setPositiveButton(R.string.button_ok) { _, _ ->
                        // Clear the screen and go again to the login
                        if (success) finish()
                    }
            val alert = builder.create()
            alert.show()
        }
    }

    companion object {

        const val TAG = "ForgotActivityKt"
    }
}
