/*
 * Draws one lazy-list entry as a DeviceCard with the owning member's name in small text under it.
 * The entry's member_id is matched against the id of each JsonObject in the shared members state.
 * memberName returns the first match's name. It returns "" when the state is not a list or when no
 * object matches.
 */
package com.quaravik.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.JsonObject

internal class HouseMemberCardItem(private val items: List<*>, private val nav: NavHostController, private val coroutineScope: CoroutineScope, private val reload: MutableIntState, private val members: MutableState<*>) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, i: Int) {
        // An entry that is not a JsonObject fails this cast.
        val d = items[i] as JsonObject
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            // remember keeps one onChange handler for this entry across recompositions.
            DeviceCard(d, nav, coroutineScope, onChange = remember { houseReloadHandler(reload) })
            // When two members share this id, the earlier one in the list names the card.
            val mid = str(d, "member_id")
            // The 14dp start padding indents the name under the card, and the bottom padding
            // spaces it from the next entry.
            Text(memberName(members, mid),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = Modifier.padding(start = 14.dp, bottom = 6.dp))
        }
    }
}

// Name of the member whose id is [id], from the members state; "" when none matches.
private fun memberName(members: MutableState<*>, id: String): String =
    (members.value as? List<*>)?.filterIsInstance<JsonObject>()?.firstOrNull { str(it, "id") == id }?.let { str(it, "name") } ?: ""
