package com.quaravik.app

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject

private fun readDevice(state: MutableState<JsonObject?>): JsonObject? = state.value

private fun readDeviceSnapshot(state: MutableState<JsonObject?>): JsonObject? = state.value

private fun readTitle(state: MutableState<String>): String = state.value

/**
 * Read and write helpers for the reload counter; patchDevice uses both for its increment.
 */
internal fun readReloadCount(state: MutableIntState): Int = state.intValue

internal fun setReloadCount(state: MutableIntState, value: Int) {
    state.intValue = value
}

private fun readShowStudy(state: MutableState<Boolean>): Boolean = state.value

internal fun setShowStudy(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readShowTemp(state: MutableState<Boolean>): Boolean = state.value

internal fun setShowTemp(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

// Sends a PATCH for the device and bumps the reload counter once it succeeds.
internal fun patchDevice(scope: CoroutineScope, deviceId: String, reloadCount: MutableIntState, body: JsonObject) =
    scope.launch {
        // A failure of the PATCH shows a toast and ends the coroutine, so the reload counter is
        // bumped only after the server call returns without throwing.
        try { Api.call("PATCH", "/devices/$deviceId", body) } catch (e: Exception) { Tx.toast("Failed: ${e.message}"); return@launch }
        // The empty catch keeps a failing counter write from ending in an exception; the PATCH has
        // already succeeded by then.
        try {
            // Read-then-write is not atomic; two patches finishing together on different threads
            // could both read the same value and bump the counter only once.
            setReloadCount(reloadCount, readReloadCount(reloadCount) + 1)
        } catch (e: Exception) { }
    }

private fun readNestedFlag(state: MutableState<Boolean>): Boolean = state.value

private fun writeNestedFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * [value] is the number of minutes picked in the study dialog, passed to studyDeviceOn unchanged.
 */
internal fun setStudyDuration(
    scope: CoroutineScope,
    showStudy: MutableState<Boolean>,
    deviceId: String,
    reloadCount: MutableIntState,
    value: Int,
) {
    // The dialog flag is cleared before the action is launched, so the dialog closes at once and
    // does not wait for the call to finish.
    setShowStudy(showStudy, false); scope.launch { studyDeviceOn(deviceId, value, reloadCount) }
}

internal fun setTempDuration(
    scope: CoroutineScope,
    showTemp: MutableState<Boolean>,
    deviceId: String,
    reloadCount: MutableIntState,
    value: Int,
) {
    // Same order as setStudyDuration: hide the allow dialog first, then run the action in its own
    // coroutine.
    setShowTemp(showTemp, false); scope.launch { tempAllowDevice(deviceId, value, reloadCount) }
}

// Allows the device for [mins] minutes (a timed TEMP_ALLOW override), then reloads; errors are swallowed.
suspend fun tempAllowDevice(id: String, mins: Int, reload: MutableIntState) {
    // mins is sent as duration_minutes unchanged; the screen's temporary-allow dialog already
    // leaves out 0.
    try { Api.call("POST", "/devices/$id/overrides", mapOf("kind" to "TEMP_ALLOW", "duration_minutes" to mins)) } catch (e: Exception) { return }
    // Incrementing the counter restarts the screen's load effect, which refetches the device.
    reload.intValue++
}
