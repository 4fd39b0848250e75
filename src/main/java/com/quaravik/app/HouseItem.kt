/*
 * Draws one entry of a JSON list as a device card, with an assign button for approved entries.
 * Card changes and assignment picks go back to the caller through shared state rather than
 * callbacks.
 */
package com.quaravik.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.JsonObject

/**
 * index must be within items. Incrementing reload tells the caller that DeviceCard changed
 * something. assignFor receives the entry whose button was pressed.
 */
@Composable fun LazyItemScope.HouseItem(index: Int, items: List<JsonObject>, nav: NavHostController, scope: CoroutineScope, reload: MutableIntState, assignFor: MutableState<JsonObject?>) {
    val d = items[index]
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // The button shows only when bool(d, "approved") is true, and pressing it puts this entry
        // into assignFor.
        DeviceCard(d, nav, scope, onChange = { reload.intValue++ }); if (bool(d, "approved")) { TextButton(onClick = { assignFor.value = d }, modifier = Modifier.padding(start = 6.dp)) { Text("Assign to Application") } }
    }
}
