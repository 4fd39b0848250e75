package com.quaravik.app

import androidx.compose.runtime.MutableIntState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject

// Toggle handler that launches the enable/disable request for a DDNS entry.
class DdnsToggleHandler(
    private val scope: CoroutineScope,
    private val entry: JsonObject,
    private val reload: MutableIntState
) : (Boolean) -> Unit {
    /**
     * Each toggle starts its own request, so rapid toggles can finish out of order.
     */
    override operator fun invoke(on: Boolean) {
        scope.launch { patchDdnsEnabled(entry, on, reload) }
    }
}
