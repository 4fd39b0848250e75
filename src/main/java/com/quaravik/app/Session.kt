package com.quaravik.app

import android.content.Context
import android.content.SharedPreferences

object Session {
    /**
     * Reading any property before init throws, since prefs is set only there.
     */
    private lateinit var prefs: SharedPreferences

    fun init(ctx: Context) {
        prefs = ctx.getSharedPreferences("quaravik", Context.MODE_PRIVATE)
    }

    /**
     * Missing keys read as an empty string, never null.
     */
    private fun get(k: String) = prefs.getString(k, "") ?: ""
    /**
     * apply writes asynchronously; a value read back straight away still comes from the in-memory
     * copy.
     */
    private fun put(k: String, v: String) = prefs.edit().putString(k, v).apply()

    var server: String
        get() = get("server"); set(v) = put("server", v)
    var apiKey: String
        get() = get("api_key"); set(v) = put("api_key", v)
    var access: String
        get() = get("access"); set(v) = put("access", v)
    var refresh: String
        get() = get("refresh"); set(v) = put("refresh", v)
    // Server certificate pin.
    var certPin: String
        get() = get("cert_pin"); set(v) = put("cert_pin", v)
    var role: String
        get() = get("role"); set(v) = put("role", v)
    var username: String
        get() = get("username"); set(v) = put("username", v)
    // UI language, "en" by default.
    var lang: String
        get() = prefs.getString("lang", "en") ?: "en"
        set(v) = prefs.edit().putString("lang", v).apply()
    // Gate the app behind biometric/device-credential; on by default.
    var biometricEnabled: Boolean
        get() = prefs.getBoolean("biometric", true)
        set(v) = prefs.edit().putBoolean("biometric", v).apply()
    // True when the account must choose its own password.
    var mustSetPassword: Boolean
        get() = prefs.getBoolean("must_set_password", false)
        set(v) = prefs.edit().putBoolean("must_set_password", v).apply()
    // FCM registration token.
    var fcmToken: String
        get() = get("fcm_token"); set(v) = put("fcm_token", v)
    // Whether the current FCM token has been uploaded to the backend.
    var fcmUploaded: Boolean
        get() = prefs.getBoolean("fcm_uploaded", false)
        set(v) = prefs.edit().putBoolean("fcm_uploaded", v).apply()
    // Whether the member welcome wizard has been shown.
    var memberWizardSeen: Boolean
        get() = prefs.getBoolean("member_wizard_seen", false)
        set(v) = prefs.edit().putBoolean("member_wizard_seen", v).apply()

    /**
     * Both server and API key are required; an empty string counts as unset.
     */
    val configured get() = server.isNotEmpty() && apiKey.isNotEmpty()
    val loggedIn get() = access.isNotEmpty()
    /**
     * Everything before the first colon, so "host:8443" gives "host" and a value with no colon is
     * returned whole.
     */
    val host get() = server.substringBefore(":")

    /**
     * Server, API key and certificate pin survive logout, so signing in again needs no
     * reconfiguration.
     */
    fun clearTokens() { access = ""; refresh = ""; role = "" }
}
