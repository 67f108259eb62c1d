/*
 * Signs a driver in. Either the login button or a username and password passed as intent extras
 * start a background thread that posts the trimmed credentials. Only an account flagged as a
 * driver has its details and credentials stored in the default shared preferences, after which the
 * register screen opens and this one finishes. Any other outcome shows an error alert with the
 * server code or a fixed message. Two side buttons pressed alternately open settings, and a text
 * link opens the password reset screen.
 */
package com.norradex.chofer.activity

import android.content.Intent
import android.os.Bundle
import android.preference.PreferenceManager
import android.view.View
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.norradex.chofer.R
import com.norradex.chofer.helper.AppConstantHost
import com.norradex.chofer.helper.LogHelper
import com.norradex.chofer.helper.ServerDirectPost

class LoginActivityKt : AppCompatActivity() {

    private var loginProgressBar: ProgressBar? = null
    /**
     * Counts the presses still needed in the alternating left/right sequence that opens settings.
     */
    private var settingsButtonsRemaining = SETTINGS_BUTTONS_INI
    /**
     * Holds the latest error text, which the dialog reads on the UI thread.
     */
    private var mError: String? = null

    private var mUsername: EditText? = null
    private var mPassword: EditText? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Log
        LogHelper.getInstance(this).logInfo(TAG, "onCreate", "called")

        // Render screen
        setContentView(R.layout.activity_login)

        // Get references
        mUsername = findViewById(R.id.userText)
        mPassword = findViewById(R.id.passText)
        loginProgressBar = findViewById(R.id.loginProgressBar)

        // Set login button callback
        findViewById<View>(R.id.loginButton).setOnClickListener { doLogin() }

        // Set settings button callback
        val leftButton: View = findViewById(R.id.leftButton)
        val rightButton: View = findViewById(R.id.rightButton)
        leftButton.setOnClickListener { settingsButton(true) }
        rightButton.setOnClickListener { settingsButton(false) }

        // Set forgot button callback
        val forgotButton: TextView = findViewById(R.id.forgotText)
        forgotButton.setOnClickListener {
            val forgotIntent = Intent(this@LoginActivityKt, ForgotActivityKt::class.java)
            startActivity(forgotIntent)
        }

        // Populate parameters (if passed as a intent)
        val username = intent.getStringExtra(USERNAME)
        val password = intent.getStringExtra(PASSWORD)
        // Both extras must be present to fill the fields and log in at once. Otherwise the screen
        // waits for the user.
        if (username != null && password != null) {
            mUsername?.setText(username)
            mPassword?.setText(password)
            doLogin()
        }
    }


    /**
     * Starting from 6, a left press makes 5, then a right press makes 4, and so on. The sixth
     * correct press, a right one, reaches 0, resets the counter and opens SettingsActivity. The
     * variable named odd is true when the count is even, which is when a left press is expected.
     * Any press on the wrong side resets the count to 6 and is not counted as the first press of a
     * new sequence.
     */
    internal fun settingsButton(isLeft: Boolean) {

        // Count the buttons pushed allowing the settings pressing left and right
        val odd = settingsButtonsRemaining % 2 == 0
        if (isLeft && odd || !isLeft && !odd) {
            settingsButtonsRemaining--
            if (settingsButtonsRemaining == 0) {
                settingsButtonsRemaining = SETTINGS_BUTTONS_INI
                val settingIntent = Intent(this@LoginActivityKt, SettingsActivity::class.java)
                startActivity(settingIntent)
            }
        } else {
            settingsButtonsRemaining = SETTINGS_BUTTONS_INI
        }
    }


    /**
     * Does the login process
     */
    internal fun doLogin() {

        // Called on the UI thread, from the click listener or from onCreate, so the bar can be
        // shown directly.
        loginProgressBar?.visibility = View.VISIBLE

        Thread {
            // Get params
            val usernameText = mUsername ?: return@Thread
            val passwordText = mPassword ?: return@Thread
            // Trims every character up to and including the space character, so control characters
            // are removed along with spaces.
            val user = usernameText.text.toString().trim { it <= ' ' }
            val pass = passwordText.text.toString().trim { it <= ' ' }

            // Do the login
            val loggedIn = login(user, pass)
            // The bar is hidden whether or not login succeeded.
            runOnUiThread { loginProgressBar?.visibility = View.GONE }

            // Launch the activity
            if (loggedIn) {
                LogHelper.getInstance(this).logInfo(TAG, "login", usernameText.text.toString())
                // On success the register screen opens, and finish removes this screen, so
                // pressing back does not return here.
                val registerIntent = Intent(this@LoginActivityKt, RegisterActivityKt::class.java)
                startActivity(registerIntent)
                finish()
            }
        }.start()
    }

    /**
     * Runs on the background thread. Returns true only when the server reports both success and
     * the driver flag, and every false path has already shown an alert.
     */
    private fun login(username: String, password: String): Boolean {
        // Do the post
        val data = HashMap<String, String>()
        data["user"] = username
        data["pass"] = password
        val result = ServerDirectPost.performPost(AppConstantHost.getHost(this, "home/external-login-app"), data, this)

        // Analyze the result
        if (result != null) {
            if (result.getBoolean("success")) {
                if (result.getBoolean("driver")) {
                    runOnUiThread { Toast.makeText(this@LoginActivityKt, R.string.login_success, Toast.LENGTH_SHORT).show() }
                    // Each value is written with its own edit and apply. The credentials are
                    // stored under the same keys that onCreate reads as intent extras. The two
                    // settings below arrive as integers, with 1 meaning on.
                    val pref = PreferenceManager.getDefaultSharedPreferences(this)
                    pref.edit().putInt("user", result.getInt("userId")).apply()
                    pref.edit().putString("name", result.getString("name")).apply()
                    pref.edit().putString("agency", result.getString("agency")).apply()
                    pref.edit().putInt("agencyId", result.getInt("agencyId")).apply()
                    pref.edit().putString(USERNAME, username).apply()
                    pref.edit().putString(PASSWORD, password).apply()
                    pref.edit().putBoolean("disable_bat_optimiz", result.getInt("disable_bat_optimiz") == 1).apply()
                    pref.edit().putBoolean("location_all_the_time", result.getInt("location_all_the_time") == 1).apply()
                    return true
                }
                showAlert(getString(R.string.login_not_driver))
            } else {
                // When success is false, the server's code string is shown as the message.
                showAlert(result.getString("code"))
            }
        } else {
            showAlert(getString(R.string.login_wrong_data))
        }

        return false
    }

    /**
     * Stores the message in mError before posting, so the dialog reads it on the UI thread. Its
     * only button is OK, which just closes the dialog.
     */
    fun showAlert(error: String) {
        mError = error
        runOnUiThread {
            val builder = AlertDialog.Builder(this@LoginActivityKt)
            builder.setTitle(R.string.login_error_title)
            builder.setMessage(mError).setCancelable(false).setPositiveButton(R.string.button_ok, null)
            val alert = builder.create()
            alert.show()
        }
    }

    companion object {

        const val TAG = "LoginActivityKt"

        // Settings
        const val SETTINGS_BUTTONS_INI = 6

        // Intent extra and preference keys
        const val USERNAME = "username"
        const val PASSWORD = "password"
    }
}
