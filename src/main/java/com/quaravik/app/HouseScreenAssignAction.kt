package com.quaravik.app

import androidx.compose.runtime.MutableState
import kotlinx.serialization.json.JsonObject

/** Callback that selects the device [d] for member assignment. */
internal class HouseScreenAssignAction(
    private val d: JsonObject,
    private val assignFor: MutableState<JsonObject?>
) : () -> Unit {
    override fun invoke() {
        // A non-null value selects this device for member assignment; null clears the selection.
        setHouseScreenAssignFor(assignFor, d)
    }
}
