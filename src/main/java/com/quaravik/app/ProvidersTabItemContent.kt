package com.quaravik.app

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.JsonObject

/**
 * Holds one items snapshot per composition; i must index that same list.
 */
internal class ProvidersTabItemContent(
    private val items: List<JsonObject>,
    private val coroutineScope: CoroutineScope,
    private val reload: androidx.compose.runtime.MutableIntState,
) {
    @Composable
    operator fun invoke(scope: androidx.compose.foundation.lazy.LazyItemScope, i: Int) {
        // Each provider renders in its own full-width card with 3dp vertical spacing.
        val p = items[i]
        Card(Modifier.fillMaxWidth().padding(vertical = 3.dp)) {
            // Card content gets reload so its actions can trigger a list refresh.
            ProvidersTabCardContent(p, coroutineScope, reload)
        }
    }
}
