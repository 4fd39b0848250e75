/*
 * Admin screen that loads the prayer configuration with a GET to /prayer, fills the form from the
 * first response, and sends the whole form back with a PUT after each edit. The tick counter
 * drives reloads: changing it reruns the loading effect, and both a successful save and the error
 * box's retry bump it. After the first load only cfg is refreshed, so the form keeps its local
 * values while today's times and target counts follow the latest response. Lead minutes and
 * targets are not edited here; they are copied from the loaded config.
 */
package com.quaravik.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonPrimitive

// admin: prayer prefs + which members/devices they apply to. Prefs save via PUT.
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun PrayerScreen(nav: NavHostController) {
    // Last GET response; it stays null until the first load succeeds, and LoadingBox is shown
    // meanwhile.
    var cfg by remember { mutableStateOf<JsonObject?>(null) }
    var err by remember { mutableStateOf("") }
    // Key of the LaunchedEffect below; each increment starts a fresh load.
    var tick by remember { mutableIntStateOf(0) }
    val scope = rememberCoroutineScope()
    // Guards the one-time copy of server values into the form fields, so reloads after a save
    // don't overwrite what the admin is editing.
    var seeded by remember { mutableStateOf(false) }
    var enabled by remember { mutableStateOf(false) }
    var lat by remember { mutableStateOf("") }
    var lon by remember { mutableStateOf("") }
    var method by remember { mutableStateOf("UMM_AL_QURA") }
    var mode by remember { mutableStateOf("ENTERTAINMENT") }
    var dur by remember { mutableStateOf("15") }
    var prayers by remember { mutableStateOf(setOf("fajr", "dhuhr", "asr", "maghrib", "isha")) }

    // Sends the full form state, not just the changed field. Example: dur "abc" and lat "" go out
    // as duration_minutes 15 and latitude 0.0. Lead minutes and targets come from p, the config
    // the screen was composed with.
    fun save(p: JsonObject) = scope.launch {
        try {
            // Loaded targets carry target_type and target_id, and the request renames them to type
            // and id.
            val targets = arr(p, "targets").map { asObj(it) }
            Api.call(
                "PUT", "/prayer",
                buildJsonObject {
                    put("enabled", jbool(enabled))
                    put("latitude", JsonPrimitive(lat.toDoubleOrNull() ?: 0.0))
                    put("longitude", JsonPrimitive(lon.toDoubleOrNull() ?: 0.0))
                    put("method", jstr(method))
                    put("prayers", JsonArray(prayers.map { jstr(it) }))
                    put("duration_minutes", jint(dur.toIntOrNull() ?: 15))
                    // lead_minutes is passed back unchanged from the loaded config.
                    put("lead_minutes", jint(int_(p, "lead_minutes")))
                    put("mode", jstr(mode))
                    put("targets", JsonArray(targets.map { j ->
                        buildJsonObject {
                            put("type", jstr(str(j, "target_type")))
                            put("id", jstr(str(j, "target_id")))
                        }
                    }))
                },
            )
        } catch (e: Exception) {
            // A failed PUT shows a toast and skips tick++, so no reload happens and the form keeps
            // showing the unsaved values.
            Tx.toast("Failed: ${e.message}")
            return@launch
        }
        // Reached only on success; the reload refreshes cfg and therefore today's times and target
        // counts.
        tick++
    }

    // Runs on entry and again whenever tick changes; a change during a load cancels the running
    // one.
    LaunchedEffect(tick) {
        try {
            // Clearing err first takes the screen out of ErrorBox when a retry starts.
            err = ""
            val p = Api.call("GET", "/prayer")
            cfg = p
            if (!seeded) {
                seeded = true
                enabled = bool(p, "enabled")
                // Keeps the primitive's text, so 24.7 becomes "24.7" in the field; a missing or
                // non-primitive value gives "0".
                lat = (p["latitude"] as? JsonPrimitive)?.content ?: "0"
                lon = (p["longitude"] as? JsonPrimitive)?.content ?: "0"
                method = str(p, "method").ifEmpty { "UMM_AL_QURA" }
                mode = str(p, "mode").ifEmpty { "ENTERTAINMENT" }
                val d = int_(p, "duration_minutes")
                // A zero or negative duration shows as "15"; for example 0 gives "15" and 20 gives
                // "20".
                dur = if (d > 0) d.toString() else "15"
                val loadedPrayers = arr(p, "prayers").map { it.jsonPrimitive.content }
                // An empty or missing list keeps the default of all five prayers selected.
                if (loadedPrayers.isNotEmpty()) prayers = loadedPrayers.toSet()
            }
        } catch (e: Exception) {
            err = e.message ?: "load failed"
        }
    }

    // The retry callback bumps tick, which reruns the load.
    if (err.isNotEmpty()) return ErrorBox(err) { tick++ }
    // From here p is non-null, and every save below reads lead minutes and targets from this
    // snapshot.
    val p = cfg ?: return LoadingBox()

    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 20.dp),
    ) {
        Spacer(Modifier.height(16.dp))
        EyebrowBack(t("settings.title")) { nav.popBackStack() }
        Spacer(Modifier.height(8.dp))
        PageTitle(t("prayer.title"))
        Lead(t("prayer.lead"))
        Spacer(Modifier.height(14.dp))
    // enable + prayers + duration + mode
    SectionCard(t("prayer.title")) {
        ToggleRow(t("prayer.enable"), enabled) {
            // State is set before save so that the coroutine's body sends the new value.
            enabled = it
            save(p)
        }
        Spacer(Modifier.height(6.dp))
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            for (s in listOf("fajr", "dhuhr", "asr", "maghrib", "isha")) {
                val label = t("prayer.$s")
                val checked = s in prayers
                ProtoChip(label, checked) {
                    // Toggles membership of this prayer; unchecking every chip sends an empty
                    // prayers array.
                    prayers = if (s in prayers) prayers - s else prayers + s
                    save(p)
                }
            }
        }
        Spacer(Modifier.height(10.dp))
        // The current dur is passed as the selected key, so a loaded value outside this list, such
        // as "25", is still sent unchanged.
        val durations = listOf("10", "15", "20", "30")
        val durOpts = durations.map { it to "$it min" }
        DropdownField(t("prayer.duration"), dur, durOpts) {
            dur = it
            save(p)
        }
        Spacer(Modifier.height(8.dp))
        DropdownField(
            t("prayer.mode"),
            mode,
            listOf("ENTERTAINMENT" to t("prayer.mode.entertainment"), "FULL" to t("prayer.mode.full")),
        ) {
            mode = it
            save(p)
        }
    }

    // location + method
    SectionCard(t("prayer.location")) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Typing only updates local state with whitespace trimmed; nothing is sent until Save
            // or another edit triggers save, since every save includes both coordinates.
            OutlinedTextField(
                lat, { lat = it.trim() }, modifier = Modifier.weight(1f),
                label = { Text("Latitude") }, singleLine = true,
            )
            OutlinedTextField(
                lon, { lon = it.trim() }, modifier = Modifier.weight(1f),
                label = { Text("Longitude") }, singleLine = true,
            )
        }
        TextButton(onClick = { save(p) }) { Text("Save") }
        Spacer(Modifier.height(4.dp))
        val methods = listOf(
            "UMM_AL_QURA" to "Umm al-Qura (KSA)",
            "MWL" to "Muslim World League",
            "ISNA" to "ISNA",
        )
        // The selected method is sent as its key, such as "MWL", not the display label.
        DropdownField(t("prayer.method"), method, methods) {
            method = it
            save(p)
        }
    }

    // today's times
    val today = obj(p, "today")
    // The section appears only when the response has a today object, and each prayer row only when
    // its time string is non-empty.
    if (today != null) {
        SectionCard(t("prayer.today")) {
            for (s in listOf("fajr", "dhuhr", "asr", "maghrib", "isha")) {
                val tm = str(today, s)
                if (tm.isNotEmpty()) {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.Top,
                    ) {
                        Text(t("prayer.$s"))
                        Text(tm, fontWeight = FontWeight.SemiBold)
                    }
                    Spacer(Modifier.height(4.dp))
                }
            }
        }
    }

    // which members/devices it applies to
    SectionCard(t("prayer.applies")) {
        // Counts come from the last loaded config, so they update only after a reload.
        val targets = arr(p, "targets").map { asObj(it) }
        if (targets.isEmpty()) {
            Text("—", color = MaterialTheme.colorScheme.onSurfaceVariant)
        } else {
            // Targets whose type is neither MEMBER nor DEVICE are counted in neither total.
            val members = targets.count { str(it, "target_type") == "MEMBER" }
            val devices = targets.count { str(it, "target_type") == "DEVICE" }
            Text(
                "$members ${t("members.title")} · $devices ${t("devices.title")}",
                style = MaterialTheme.typography.bodyMedium,
            )
        }
        Text(
            t("member.prayer.sub"),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
    }
        Spacer(Modifier.height(24.dp))
    }
}
