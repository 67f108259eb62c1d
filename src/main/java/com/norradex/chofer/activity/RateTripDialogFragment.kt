/*
 * Shows the trip-rating dialog, where the driver taps ok or ko, sets an availability switch and,
 * for ko, picks a numbered reason and writes comments. Both answers go through sendRateAndFinish.
 * It starts the server post in a coroutine, then opens either the alert screen or the web app and
 * finishes the host activity. The fields reason and available are set by the widgets and read
 * later by sendRate when it builds the post, so their values at send time are what the server
 * receives.
 */
package com.norradex.chofer.activity

import android.app.Dialog
import android.content.Context
import android.os.Build
import android.os.Bundle
import android.preference.PreferenceManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.Button
import android.widget.EditText
import android.widget.RadioButton
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.norradex.chofer.R
import com.norradex.chofer.helper.AppConstantHost
import com.norradex.chofer.helper.LogHelper
import com.norradex.chofer.helper.ServerPost
import com.norradex.chofer.helper.ServerPostQueue
import com.norradex.chofer.helper.Util
import java.text.SimpleDateFormat
import java.util.Date
import java.util.HashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Must be hosted by RateTripActivityKt, because the trip id is read by casting the activity, and a
 * different host throws ClassCastException.
 */
class RateTripDialogFragment: DialogFragment() {

    /**
     * 0 means no ko reason chosen yet; the four radio buttons set 1 to 4, and the value stays
     * between openings of the details dialog.
     */
    private var reason = 0
    /**
     * Starts true, so an untouched switch reports "true" to the server.
     */
    private var available = true;

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        dialog.window?.requestFeature(Window.FEATURE_NO_TITLE)
        val view = inflater.inflate(R.layout.fragment_rate_trip, container, false)
        val tripId = (activity as RateTripActivityKt).mTripId

        view.findViewById<Button>(R.id.rate_trip_ko).setOnClickListener {
            showDetailsDialog()
        }

        view.findViewById<Button>(R.id.rate_trip_ok).setOnClickListener {
            sendRateAndFinish()
        }

        view.findViewById<Switch>(R.id.available_switch).setOnCheckedChangeListener { view, isChecked ->
            available = isChecked
        }

        // Trip id 1 gets the rate_trip_title_test text; any other id is formatted into
        // rate_trip_title.
        if (tripId == 1L) {
            view.findViewById<TextView>(R.id.rate_title).text = getString(R.string.rate_trip_title_test)
        } else {
            view.findViewById<TextView>(R.id.rate_title).text = getString(R.string.rate_trip_title, tripId)
        }

        return view
    }


    /**
     * Builds the ko dialog; only its positive button can lead to sending the rating.
     */
    private fun showDetailsDialog() {
        val builder = AlertDialog.Builder(context!!)

        val view = layoutInflater.inflate(R.layout.confirm_rate_trip_ko_reason, null)

        view.findViewById<RadioButton>(R.id.rate_trip_ko_info).setOnClickListener {
            reason = 1
        }
        view.findViewById<RadioButton>(R.id.rate_trip_ko_pax).setOnClickListener {
            reason = 2
        }
        view.findViewById<RadioButton>(R.id.rate_trip_ko_app).setOnClickListener {
            reason = 3
        }
        view.findViewById<RadioButton>(R.id.rate_trip_ko_other).setOnClickListener {
            reason = 4
        }

        builder.setView(view)
                .setCancelable(false)
                .setPositiveButton(R.string.button_ok) { dialog, _ ->
                    val comments = (dialog as Dialog).findViewById<EditText>(R.id.comments)
                    val text = comments.text.toString()
                    LogHelper.getInstance(context!!).logInfo("RateTripActivityKt", "ACTION", "askRateComments - Comments: $text")
                    // A ko rating is sent only with both non-empty comments and a chosen reason.
                    // Otherwise a message names the missing part, for example reason 0 gives
                    // missing_rate_ko_problem and reason 3 with empty text gives
                    // missing_rate_ko_reason. The details dialog has closed by then, so the driver
                    // taps ko again to retry.
                    if (text != "" && reason > 0) {
                        sendRateAndFinish(text)
                    }
                    else {
                        if (reason == 0) {
                            val builder = AlertDialog.Builder(context!!)
                            builder.setMessage(R.string.missing_rate_ko_problem)
                                    .setCancelable(false)
                                    .setPositiveButton(R.string.button_ok, null)
                            builder.show()
                        }
                        else {
                            val builder = AlertDialog.Builder(context!!)
                            builder.setMessage(R.string.missing_rate_ko_reason)
                                    .setCancelable(false)
                                    .setPositiveButton(R.string.button_ok, null)
                            builder.show()
                        }
                    }
                }
                .setNegativeButton(R.string.button_cancel, null)

        // Create the AlertDialog
        val dialog = builder.create()
        dialog.show()
    }


    /**
     * An empty comments string marks an ok rating; the ko path always passes non-empty text.
     */
    private fun sendRateAndFinish(comments: String = "") {
        // Read once here and handed to sendRate, so the screen chosen below and the post_delayed
        // value sent match.
        val postDelayed = ServerPostQueue.getInstance().isPostDelayed
        // The post is launched and not awaited; the toast, navigation and finish below run at
        // once, so sendRate may execute after the activity has finished, with the application
        // context and trip id taken here.
        val appContext = context!!.applicationContext
        val tripId = (activity as RateTripActivityKt).mTripId
        CoroutineScope(Dispatchers.Main).launch {
            sendRate(comments, postDelayed, appContext, tripId)
        }
        Toast.makeText(context!!, R.string.rate_trip_thankyou, Toast.LENGTH_LONG).show()
        // When posts are delayed, the title, message and forward code are stored in preferences
        // before AlertActivity starts, so that activity can read them at launch.
        if (postDelayed) {
            val defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context!!)
            defaultSharedPreferences.edit().putString("alert_title", getString(R.string.app_name)).apply()
            defaultSharedPreferences.edit().putString("alert_message", getString(R.string.post_highly_delayed)).apply()
            defaultSharedPreferences.edit().putInt("alert_forward", AlertActivity.FORWARD_POST_DELAYED).apply()
            Util.startActivity("RateTripActivityKt", context!!, AlertActivity::class.java)
        }
        else {
            Util.startActivity("RateTripActivityKt", context!!, WebappActivity::class.java)
        }
        // Runs right after starting the next screen, so the rating screen is never returned to.
        activity?.finish()
    }


    // Posts the trip rating to the server on the IO dispatcher
    suspend fun sendRate(comments: String = "", postDelayed: Boolean, context: Context, tripId: Long): Unit = withContext(Dispatchers.IO) {
        // Missing preferences fall back to user 0, an empty device_id and version 0 rather than
        // failing.
        val defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
        val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
        val postData = HashMap<String, String>()
        postData["user"] = defaultSharedPreferences.getInt("user", 0).toString()
        postData["device_id"] = defaultSharedPreferences.getString("device_id", "").toString()
        postData["trip_id"] = tripId.toString()
        postData["android_version"] = Build.VERSION.SDK_INT.toString()
        postData["app_version_code"] = defaultSharedPreferences.getInt("current_version", 0).toString()
        postData["datetime"] = dateFormat.format(Date())
        // For example, ok sends result "ok" with empty reason and comments, and ko with reason 2
        // sends "ko", "2" and the typed text.
        postData["result"] = if (comments == "") "ok" else "ko"
        postData["reason"] = if (comments != "") reason.toString() else ""
        postData["comments"] = comments
        postData["post_delayed"] = if (postDelayed) "true" else "false"
        postData["available"] = if (available == false) "false" else "true"
        ServerPost.post(
            context,
            AppConstantHost.getHost(context, "location/save-rate-trip"),
            postData
        )
    }

}
