/*
 * Gates the app behind a biometric or device-credential check and keeps the lock state in
 * Compose-observable fields that live as long as the process. canLock reports whether this device
 * can authenticate at all. prompt shows the system prompt and runs its callbacks on the main
 * thread. Only a successful authentication sets locked to false, and a cancelled prompt leaves it
 * locked without reporting a failure.
 */
package com.quaravik.app

import android.content.Context
import android.os.Build
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.compose.runtime.mutableStateOf
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity

// App-launch biometric lock, held as app-lifetime observable state.
object Lock {
    /**
     * Starts true, so the app begins locked until a successful prompt clears it; Compose readers
     * recompose whenever it changes.
     */
    private val lockedState = mutableStateOf(true)
    var locked: Boolean
        get() = lockedState.value
        set(v) { lockedState.value = v }

    private val availableState = mutableStateOf(false)
    var available: Boolean
        get() = availableState.value
        set(v) { availableState.value = v }

    /** Can this device show a biometric prompt, or (API 30+) a device-credential prompt? */
    fun canLock(ctx: Context): Boolean {
        val bm = BiometricManager.from(ctx)
        val weak = bm.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_WEAK) ==
            BiometricManager.BIOMETRIC_SUCCESS
        // Short-circuits below API 30, so device credentials count only where prompt also allows
        // them as an authenticator.
        val dev = Build.VERSION.SDK_INT >= 30 &&
            bm.canAuthenticate(BiometricManager.Authenticators.DEVICE_CREDENTIAL) ==
            BiometricManager.BIOMETRIC_SUCCESS
        return weak || dev
    }

    /** Show the biometric/device-credential prompt; clears [locked] only on success. */
    fun prompt(activity: FragmentActivity, title: String, subtitle: String, onOk: () -> Unit, onFail: () -> Unit) {
        // The main executor makes the callbacks, which write locked and call onOk or onFail, run
        // on the main thread.
        val exec = ContextCompat.getMainExecutor(activity)
        val cb = object : BiometricPrompt.AuthenticationCallback() {
            override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) { locked = false; onOk() }
            // Any other error code, such as a lockout or having no hardware, is reported through
            // onFail, and locked stays true.
            override fun onAuthenticationError(code: Int, msg: CharSequence) {
                // ERROR_USER_CANCELED / CANCELED / NEGATIVE_BUTTON: keep locked, no failure flash.
                if (code != BiometricPrompt.ERROR_USER_CANCELED &&
                    code != BiometricPrompt.ERROR_CANCELED &&
                    code != BiometricPrompt.ERROR_NEGATIVE_BUTTON) onFail()
            }
        }
        val info = BiometricPrompt.PromptInfo.Builder().setTitle(title).setSubtitle(subtitle)
        if (Build.VERSION.SDK_INT >= 30) {
            info.setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_WEAK or
                BiometricManager.Authenticators.DEVICE_CREDENTIAL)
        } else {
            // Below API 30 only biometrics are allowed, and BiometricPrompt requires a negative
            // button text whenever device credentials are not allowed.
            info.setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_WEAK)
                .setNegativeButtonText("Cancel")
        }
        try {
            // If building or showing the prompt throws, this is reported as a failure and locked
            // is left unchanged.
            BiometricPrompt(activity, exec, cb).authenticate(info.build())
        } catch (_: Throwable) { onFail() }
    }
}
