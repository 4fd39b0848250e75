package com.quaravik.app

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject

/** Options for turning an app entry off: for today or always. */
class ChildAppsTabOffOptions(private val scope: CoroutineScope, private val id: String, private val app: JsonObject,
    private val offFor: MutableState<JsonObject?>, private val saving: MutableState<String?>, private val saveError: MutableState<String?>, private val reload: MutableIntState) {
    /**
     * Calling the instance like a function draws two full-width rows, and a tap on either runs one
     * shared sequence.
     */
    @Composable operator fun invoke() {
        Column {
            // Padding follows clickable in the modifier chain, so the 12dp of vertical space
            // counts as part of the tap area.
            Text(t("apps.off.today"), modifier = Modifier.fillMaxWidth()
                .clickable { offFor.value = null
                    // A tap sets offFor to null, then hands saveSettings the shared saving,
                    // saveError and reload states, the app's "key" string and the body {"state":
                    // "OFF_TODAY"}.
                    saveSettings(scope, saving, saveError, id, reload, app.str("key"), buildJsonObject { put("state", jstr("OFF_TODAY")) }) }
                .padding(vertical = 12.dp), fontSize = 15.sp)
            Text(t("apps.off.always"), modifier = Modifier.fillMaxWidth()
                .clickable { offFor.value = null
                    // Same as the row above, but sending the state "OFF".
                    saveSettings(scope, saving, saveError, id, reload, app.str("key"), buildJsonObject { put("state", jstr("OFF")) }) }
                .padding(vertical = 12.dp), fontSize = 15.sp)
            // The flag is read through app.bool, so the note is added below the rows only when
            // that call returns false.
            if (!app.bool("web")) {
                // Note shown for apps without the "web" flag.
                Text(t("apps.off.phoneonly"), modifier = Modifier.padding(top = 6.dp), fontSize = 12.5.sp,
                    color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        }
    }
}
