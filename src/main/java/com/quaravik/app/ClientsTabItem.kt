/*
 * Renders one row of the clients list as a full-width card. The shared list, coroutine scope and
 * state holders are captured once, so each call needs only the row index. The card body is
 * delegated to ClientsTabCardContent, which receives the same reload counter and the permsFor and
 * enrollment states.
 */
package com.quaravik.app

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

// Class wrapper for the lambda passed to `items(...)` on the CLIENTS tab.
class ClientsTabItem(
    private val items: List<JsonElement>,
    private val coroutineScope: CoroutineScope,
    private val reload: MutableIntState,
    private val permsFor: MutableState<JsonObject?>,
    private val enrollment: MutableState<JsonObject?>
) {
    /**
     * The index i must lie within items, and that element must be a JSON object, or the cast
     * throws.
     */
    @Composable
    operator fun LazyItemScope.invoke(i: Int) = Card(
        modifier = Modifier.fillMaxWidth().padding(vertical = 3.dp),
        content = { ClientsTabCardContent(items[i] as JsonObject, coroutineScope, reload, permsFor, enrollment) },
    )
}
