/*
 * Renders one device's detail controls from its JSON and turns each toggle into a server call. The
 * internet and bypass toggles pass a JSON body to patchDevice along with the shared reload
 * counter. The study toggle either opens the study dialog through shared state or calls studyOff.
 * When owned is false, the screen adds the bypass and study toggles and the Allow and Rules
 * buttons. Allow only raises a dialog flag, while Rules navigates away.
 */
package com.quaravik.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject

// Switching study mode on asks for details first; switching it off is sent right away.
private fun studyToggled(
    scope: kotlinx.coroutines.CoroutineScope,
    studyDialog: MutableState<Boolean>,
    id: String,
    reload: MutableIntState,
    v: Boolean,
) {
    // studyOff is a suspend function, so it is launched in the caller's scope instead of being run
    // from the toggle callback.
    if (v) studyDialog.value = true else scope.launch { studyOff(id, reload) }
}

// Toggles and actions of a single device; the filtering controls only apply to devices not owned by the user.
@Composable
internal fun DeviceDetailContent(
    dev: JsonObject,
    scope: kotlinx.coroutines.CoroutineScope,
    id: String,
    owned: Boolean,
    reload: MutableIntState,
    studyDialog: MutableState<Boolean>,
    nav: NavHostController,
    allowDialog: MutableState<Boolean>,
) {
    val blocked  = bool(dev, "is_blocked")
    val study    = obj(dev, "study")
    ToggleRow(
        t("dev.internet"), !blocked,
        if (blocked) t("device.paused.sub") else "",
        {
            // The switch shows internet as on when the device is not blocked, so the value is
            // inverted: switching on sends is_blocked false.
            v -> patchDevice(scope, id, reload, buildJsonObject { put("is_blocked", jbool(!v)) })
        }
    )
    if (!owned) {
        ToggleRow(
            "Bypass filtering", bool(dev, "bypass"),
            "Exclude this device from categories, rules, schedules and study mode",
            {
                v -> patchDevice(scope, id, reload, buildJsonObject { put("bypass", jbool(v)) })
            }
        )
    }
    if (!owned) {
        // Study counts as on only when study.state is exactly ACTIVE. A missing study object reads
        // as off and shows no subtitle.
        ToggleRow(
            "Study mode",
            study?.let { str(it, "state") } == "ACTIVE",
            study?.let { str(it, "ends_at")?.takeIf(String::isNotEmpty)?.let { d -> "until $d" } } ?: "",
        ) {
            studyToggled(scope, studyDialog, id, reload, it)
        }
    }
    if (!owned) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            TextButton({ allowDialog.value = true }) { Text("Allow") }
            TextButton({ nav.navigate("rules/DEVICE/$id") }) { Text("Rules") }
        }
    }
}
