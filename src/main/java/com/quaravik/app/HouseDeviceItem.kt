/*
 * Draws one lazy-list entry as a DeviceCard, picking the entry by index from the items list
 * captured at construction.
 */
package com.quaravik.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.remember
import androidx.navigation.NavHostController
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.JsonObject

internal class HouseDeviceItem(private val items: List<*>, private val nav: NavHostController, private val coroutineScope: CoroutineScope, private val reload: MutableIntState) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, i: Int) {
        // The entry must be a JsonObject or the cast throws; remember keeps one handler across
        // recompositions.
        DeviceCard(items[i] as JsonObject, nav, coroutineScope, onChange = remember { houseReloadHandler(reload) })
    }
}
