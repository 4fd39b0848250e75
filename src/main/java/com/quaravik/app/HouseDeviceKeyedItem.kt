/*
 * Draws one lazy-list entry as a DeviceCard that also gets a member path built from the entry's
 * id.
 */
package com.quaravik.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.remember
import androidx.navigation.NavHostController
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.JsonObject

internal class HouseDeviceKeyedItem(private val items: List<*>, private val nav: NavHostController, private val coroutineScope: CoroutineScope, private val reload: MutableIntState) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, i: Int) {
        val d = items[i] as JsonObject
        // For an entry whose id is "42", the path is "housedevice/42".
        val k = "housedevice/${str(d, "id")}"
        // The onChange handler is created once by remember and reused on recomposition.
        DeviceCard(d, nav, coroutineScope, memberPath = k, onChange = remember { houseReloadHandler(reload) })
    }
}
