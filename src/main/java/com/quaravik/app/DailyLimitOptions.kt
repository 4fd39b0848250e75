/*
 * Renders a column with one tappable row per entry in limitOptions. A row gets a leading bullet
 * and bold weight when the app's "state" is "LIMIT" and its "limit_minutes" equals that row's
 * value. Tapping a row calls clearLimitFor and then saveSettings with the app's "key" and the
 * chosen minutes.
 */
package com.quaravik.app

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject

// Daily limit choices; tapping one saves a LIMIT rule for the app.
@Composable
internal fun DailyLimitOptions(limitOptions: List<Int>, app: JsonObject, scope: CoroutineScope, id: String, limitFor: MutableState<JsonObject?>, saving: MutableState<String?>, saveError: MutableState<String>, reload: MutableIntState) {
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Text(t("apps.limit.sub"), color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.5.sp)
        Spacer(Modifier.height(8.dp))
        for (minutes in limitOptions) {
            // With options 15, 30 and 60 and an app at LIMIT with limit_minutes 30, only the 30
            // row is marked. Any state other than LIMIT marks no row, and duplicate values in
            // limitOptions would mark more than one row.
            val selected = str(app, "state") == "LIMIT" && int(app, "limit_minutes") == minutes
            val label = (if (selected) "\u25CF " else "") + minutesLabel(minutes) + " " + t("apps.limit.perday")
            Text(
                label,
                modifier = Modifier.fillMaxWidth().clickable {
                    // This runs first in the click handler, so limitFor is reset with null before
                    // the save is started.
                    clearLimitFor(limitFor, null)
                    saveSettings(
                        scope, saving, saveError, id, reload, str(app, "key"),
                        buildJsonObject {
                            put("state", jstr("LIMIT"))
                            put("limit_minutes", jint(minutes))
                        },
                    )
                }.padding(vertical = 11.dp),
                fontSize = 15.sp, fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal,
            )
        }
    }
}
