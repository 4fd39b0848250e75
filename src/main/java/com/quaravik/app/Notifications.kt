/*
 * Shows a screen of notification toggles backed by the server's push preferences. A LaunchedEffect
 * keyed on a reload counter fetches the preferences. While a load has failed the screen shows an
 * error box whose retry bumps the counter, and until data first arrives it shows a loading box.
 * Each toggle sends the whole preference map back with one key changed, then bumps the counter so
 * the switches show what the server returned.
 */
package com.quaravik.app

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject

// Notification preferences screen: GET/PUT /push/prefs.

@Composable
fun NotificationSettingsScreen(nav: NavHostController) {
    // Null only until the first successful load; reloads don't reset it, so old values stay on
    // screen while a new fetch runs.
    val prefs = remember { mutableStateOf<JsonObject?>(null) }
    // An empty string means no error; each load clears it first, so a retry leaves the error box
    // at once.
    val error = remember { mutableStateOf("") }
    // Used only as the effect key, so each increment restarts the fetch.
    val reload = remember { mutableIntStateOf(0) }
    val scope = rememberCoroutineScope()
    val context = LocalContext.current

    LaunchedEffect(reload.intValue) {
        try {
            error.value = ""
            prefs.value = Api.call("GET", "/push/prefs")
        } catch (e: Exception) { error.value = e.message ?: "load failed" }
    }

    if (error.value.isNotEmpty()) {
        ErrorBox(error.value) { reload.intValue++ }; return
    }
    val p = prefs.value ?: run { LoadingBox(); return }
    // A response without a "prefs" object is treated as empty, so every toggle reads an absent
    // key.
    val prefsObj = obj(p, "prefs") ?: buildJsonObject { }

    // Flip the one key and PUT the whole map back, then reload.
    fun set(key: String, on: Boolean): Job = scope.launch {
        try {
            // Every key already in prefsObj is sent again, as bool reads it, and the toggled key
            // is added if absent; for example, toggling device_new off when only tamper exists
            // sends both tamper and device_new=false.
            val body = buildJsonObject {
                putJsonObject("prefs") {
                    for (k in prefsObj.keys) put(k, if (k == key) on else bool(prefsObj, k))
                    if (key !in prefsObj.keys) put(key, on)
                }
            }
            Api.call("PUT", "/push/prefs", body)
            // Reloads only after the PUT succeeds; on failure a toast shows and the switch keeps
            // its old state, since nothing local changed.
            reload.intValue++
        } catch (e: Exception) { Tx.toast("Failed: ${e.message}") }
    }

    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 20.dp)) {
        Spacer(Modifier.height(16.dp))
        EyebrowBack(t("settings.title")) { nav.popBackStack() }
        Spacer(Modifier.height(8.dp))
        PageTitle(t("notify.title"))
        Lead(t("notify.lead"))
        Spacer(Modifier.height(14.dp))

        // Hint when FCM is unavailable or notification permission is missing.
        when {
            // Availability is checked first, so if both checks fail only the unavailable hint
            // appears.
            !Notify.fcmAvailable(context) -> ProtoCard(
                Modifier.padding(bottom = 12.dp),
                18) { ProtoText(t("notify.unavailable")) }
            !Notify.permissionGranted(context) -> ProtoCard(
                Modifier.padding(bottom = 12.dp),
                18) { ProtoText(t("notify.permission")) }
        }

        SectionCard(t("notify.title")) {
            for ((key, label) in listOf(
                "sleep_violation" to t("notify.sleep"),
                "study_app_attempt" to t("notify.study"),
                "budget_exhausted" to t("notify.budget"),
                "tamper" to t("notify.tamper"),
                "app_activity" to t("notify.appactivity"),
                "device_new" to t("notify.devicenew"),
                "app_installed" to t("notify.appinstalled"))) {
                // The switch is drawn from prefsObj, so it moves only after the PUT and the reload
                // finish.
                ToggleRow(label, bool(prefsObj, key)) { on -> set(key, on) }
            }
        }
        Spacer(Modifier.height(24.dp))
    }
}
