/*
 * Registers and unregisters this device's push token with a server, keeping the token, device id
 * and server-sent settings in the default SharedPreferences. register saves the token and device
 * id, then calls sendToken and records the outcome under "sentTokenToServer". sendToken posts the
 * user, token, device id and package name to the register-token endpoint. When the server accepts
 * a non-empty token, it stores the returned messaging, alive-interval and audio flags and
 * schedules SyncJob. unregister sends an empty token with the stored device id, then clears the
 * app's preferences and WebView cookies, closes WebappActivity and finally wipes all preferences.
 */
package com.norradex.chofer.helper

import android.content.Context
import android.content.ContextWrapper
import android.preference.PreferenceManager
import android.util.Log
import android.webkit.CookieManager
import android.webkit.CookieSyncManager

import com.norradex.chofer.activity.WebappActivity
import com.norradex.chofer.service.SyncJob

import kotlin.jvm.JvmStatic

object RegisterHelperKt {
    const val TAG = "RegisterHelperKt"

    fun register(contextWrapper: ContextWrapper, deviceId: String, token: String, packageName: String) {
        // 1) Guardar el token en SharedPreferences
        val sharedPref = PreferenceManager.getDefaultSharedPreferences(contextWrapper)
        try {
            // Locking on the TAG string serializes concurrent register calls, so the stored token,
            // id and sent flag all come from one call.
            synchronized(TAG) {
                sharedPref.edit().putString("token", token).apply()
                sharedPref.edit().putString("device_id", deviceId).apply()
                val tokenSent = sendToken(contextWrapper, token, deviceId, packageName)
                if (tokenSent) {
                    sharedPref.edit().putBoolean("sentTokenToServer", true).apply()
                } else {
                    sharedPref.edit().putBoolean("sentTokenToServer", false).apply()
                }
            }
        } catch (e: Exception) {
            // Any exception, including one from sendToken, leaves the flag false, so the token
            // counts as not sent.
            Log.d(TAG, "Failed to complete token refresh", e)
            sharedPref.edit().putBoolean("sentTokenToServer", false).apply()
        }
    }

    /**
     * Exposes unregister as a static method to Java callers.
     */
    @JvmStatic
    fun unregister(contextWrapper: ContextWrapper) {
        // device_id is read here, before step 5 empties the preferences.
        val sharedPref = PreferenceManager.getDefaultSharedPreferences(contextWrapper)

        // 1) Avisar al servidor de la baja (token vacío)
        sendToken(
            contextWrapper,
            "",
            sharedPref.getString("device_id", ""),
            ""
        )

        // 2) Limpias preferencias personalizadas antes de borrar todo:
        AppConstant.clearPreferencesOnUnregister(contextWrapper)

        // 3) Borrar cookies de sesión WebView
        CookieSyncManager.createInstance(contextWrapper)
        val cookieManager = CookieManager.getInstance()
        cookieManager.removeSessionCookie()
        cookieManager.removeAllCookie()

        // 4) Cerrar la WebappActivity si está abierta
        WebappActivity.finishIfRunning()

        // 5) Finalmente borrar **todo** el SharedPreferences (dejar vacío)
        sharedPref.edit().let {
            it.clear()
            // commit writes synchronously, so the preferences are empty when unregister returns.
            it.commit()
        }
    }

    fun sendToken(context: Context, token: String?, deviceId: String?, pckgName: String?): Boolean {
        val sharedPref = PreferenceManager.getDefaultSharedPreferences(context)
        val dataPost = HashMap<String, String?>()
        // The user falls back to 1 when none is stored.
        dataPost["user"] = sharedPref.getInt("user", 1).toString()
        dataPost["token"] = token ?: ""
        dataPost["device_id"] = deviceId ?: ""
        dataPost["pckg_name"] = pckgName ?: ""
        // Leemos retorno de performPost y parseamos key "success"
        val result = ServerDirectPost.performPost(AppConstantHost.getHost(context, "home/external-register-token"), dataPost, context)
        // An empty token, as unregister sends, returns false even when the server reports success.
        if (result != null && result.getBoolean("success") && token != "") {
            sharedPref.edit().putBoolean("msg_enabled", result.getBoolean("messaging")).apply()
            sharedPref.edit().putInt("alive_interval", result.getInt("alive_interval")).apply()
            sharedPref.edit().putBoolean("audio_immediate_notification", result.getBoolean("audio_immediate_notification")).apply()
            SyncJob.scheduleJob(context, sharedPref, 10)
            return true
        }
        return false
    }
}
