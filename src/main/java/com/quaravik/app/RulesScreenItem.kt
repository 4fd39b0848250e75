package com.quaravik.app

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.JsonObject

/**
 * Renders one entry of items as a card, passing the shared reload counter so card actions can
 * refresh the list.
 */
class RulesScreenItem(
    private val items: List<Any?>,
    private val scope: CoroutineScope,
    private val reload: MutableIntState
) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        // Each entry must be a JsonObject; any other element, including null, throws a
        // ClassCastException while composing this row.
        val r = items[index] as JsonObject
        Card(Modifier.fillMaxWidth().padding(vertical = 3.dp)) {
            RulesScreenCardContent(scope, r, reload).invoke(this)
        }
    }
}
