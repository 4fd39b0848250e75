package com.quaravik.app

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.ContextCompat
import kotlinx.coroutines.launch
import kotlinx.serialization.json.buildJsonObject

/** Notification permission (POST_NOTIFICATIONS on Android 13+), channels, and the
 *  push half: when the Firebase SDK is present, get the FCM token and upload it to
 *  /push/register. Without the SDK everything here is a safe no-op. */
object Notify {
    const val CH_VIOLATIONS = "violations"
    const val CH_BUDGET = "budget"
    const val CH_TAMPER = "tamper"
    const val CH_GENERAL = "general"

    fun ensureChannels(ctx: Context) {
        val nm = ctx.getSystemService(NotificationManager::class.java) ?: return
        fun ch(id: String, name: String, imp: Int) {
            // Channels are created only if missing, so calling this again keeps the user's own
            // importance changes.
            if (nm.getNotificationChannel(id) == null) {
                nm.createNotificationChannel(NotificationChannel(id, name, imp))
            }
        }
        ch(CH_VIOLATIONS, "Sleep & study violations", NotificationManager.IMPORTANCE_HIGH)
        ch(CH_BUDGET, "Daily limits", NotificationManager.IMPORTANCE_DEFAULT)
        ch(CH_TAMPER, "Family Guard tampering", NotificationManager.IMPORTANCE_HIGH)
        ch(CH_GENERAL, "General", NotificationManager.IMPORTANCE_DEFAULT)
    }

    /**
     * Below API 33 the permission does not exist and notifications are allowed by default.
     */
    fun permissionGranted(ctx: Context): Boolean =
        Build.VERSION.SDK_INT < 33 ||
            ContextCompat.checkSelfPermission(ctx, Manifest.permission.POST_NOTIFICATIONS) ==
            PackageManager.PERMISSION_GRANTED

    /**
     * Class.forName probes for the messaging SDK before any Firebase type is touched; when it is
     * absent the NoClassDefFoundError is a Throwable, not an Exception, so catching Throwable is
     * needed.
     */
    fun fcmAvailable(ctx: Context): Boolean = try {
        Class.forName("com.google.firebase.messaging.FirebaseMessaging")
        com.google.firebase.FirebaseApp.getApps(ctx).isNotEmpty()
    } catch (_: Throwable) {
        false
    }

    /** Fetch the FCM token and upload it. Silent no-op if Firebase is absent or the
     *  user is not logged in. */
    fun registerToken(ctx: Context) {
        if (!fcmAvailable(ctx) || !Session.loggedIn) return
        try {
            com.google.firebase.messaging.FirebaseMessaging.getInstance().token.addOnSuccessListener { token ->
                Session.fcmToken = token
                // The success listener is not a coroutine, so a fresh MainScope launches the
                // suspend upload; nothing cancels it, and it outlives the caller.
                kotlinx.coroutines.MainScope().launch {
                    try {
                        Api.call(
                            "POST", "/push/register",
                            buildJsonObject { put("token", jstr(token)); put("platform", jstr("android")) },
                        )
                        Session.fcmUploaded = true
                    } catch (_: Exception) {
                        // A failed upload leaves the token stored but marks it unsent, so a later
                        // registerToken call will retry.
                        Session.fcmUploaded = false
                    }
                }
            }
        } catch (_: Throwable) {
            // SDK present but not initialised.
        }
    }

    /** Best-effort token removal. */
    suspend fun unregisterToken() {
        val t = Session.fcmToken
        // An empty token means none was ever received, so there is nothing to delete on the
        // server.
        if (t.isEmpty()) return
        try {
            Api.call("DELETE", "/push/register", buildJsonObject { put("token", jstr(t)) })
        } catch (_: Throwable) { }
        // The flag is cleared even when the DELETE fails, since the removal is best-effort.
        Session.fcmUploaded = false
    }
}
