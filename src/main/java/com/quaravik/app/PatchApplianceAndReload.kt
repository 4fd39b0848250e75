package com.quaravik.app

import androidx.compose.runtime.MutableIntState
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject

/**
 * Marks the device as an appliance, then bumps the reload counter so any state keyed on it reloads
 * the device list.
 */
suspend fun patchApplianceAndReload(dev: JsonObject, reload: MutableIntState) {
    // A failed PATCH is ignored; the list is reloaded either way
    try { Api.call("PATCH", "/devices/" + str(dev, "id"), buildJsonObject { put("is_appliance", jbool(true)) }) } catch (e: Throwable) {}
    // Runs after the try, so the reload happens whether the PATCH succeeded or threw.
    reload.intValue++
}
