/*
 * Runs member-related network calls on a caller-supplied coroutine scope, and each launcher
 * returns its Job so the caller can track or cancel it. The small read and set helpers only unwrap
 * or assign Compose state holders, so a write through a setter is seen by composables that read
 * that state. togglePrayerTarget does a read-modify-write of the prayer config: it GETs the
 * config, rebuilds the target list and PUTs every field back.
 */
package com.quaravik.app

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.navigation.NavHostController
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject

// Sends the member patch and calls onDone once it succeeds; a failure shows a toast.
fun memberPatch(scope: CoroutineScope, id: String, onDone: () -> Unit, body: JsonObject): Job {
    return scope.launch {
        try {
            Api.call("PATCH", "/members/" + id, body)
            // onDone runs only after the PATCH returns without throwing, so a failed patch never
            // triggers a reload.
            onDone()
        } catch (e: Exception) {
            // If the exception has no message, the text reads "Failed: null".
            Tx.toast("Failed: ${e.message}")
        }
    }
}

// Attaches the device to the member (PATCH /devices/{id} {member_id}), then calls onDone.
fun memberDeviceAssign(scope: CoroutineScope, memberId: String, device: JsonObject, onDone: () -> Unit): Job = scope.launch {
    // Unlike memberPatch, a failure here is swallowed with no toast, and onDone is skipped.
    runCatching { Api.call("PATCH", "/devices/${str(device, "id")}", mapOf("member_id" to memberId)) }.onSuccess { onDone() }
}

/**
 * The NavHostController is handed on unchanged to deleteMemberAndGoBack, which does all the work
 * inside the launched Job.
 */
fun memberDelete(scope: CoroutineScope, id: String, nav: NavHostController): Job = scope.launch { deleteMemberAndGoBack(id, nav) }

private fun readMember(state: MutableState<JsonObject>): JsonObject {
    return state.value
}

private fun readCatalogs(state: MutableState<JsonObject>): JsonObject {
    return state.value
}

private fun readUnassigned(state: MutableState<List<JsonObject>>): List<JsonObject> {
    return state.value
}

private fun readPrayerOn(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun readError(state: MutableState<String>): String {
    return state.value
}

/**
 * Uses intValue, so the int is read without boxing; this is the only public reader here.
 */
fun readReload(state: MutableIntState): Int {
    return state.intValue
}

private fun readAttachOpen(state: MutableState<Boolean>): Boolean {
    return state.value
}

/**
 * Assigning value notifies every composable that read this state.
 */
private fun setAttachOpen(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readEditOpen(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setEditOpen(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readDeleteOpen(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setDeleteOpen(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readTab(state: MutableIntState): Int {
    return state.intValue
}

private fun openSetupPhoneForDevice(controller: NavHostController, id: String, device: JsonObject) {
    // Builds the route setupphone/<member id>/<device id> by plain string concatenation.
    controller.navigate("setupphone/" + id + "/" + str(device, "id"))
}

// Adds or removes one prayer target: reads the current prayer config, edits its target list
// and PUTs the whole config back.
suspend fun togglePrayerTarget(type: String, targetId: String, want: Boolean) {
    val obj = Api.call("GET", "/prayer")
    val targetElements = arr(obj, "targets")
    val targetObjects = ArrayList<JsonObject>()
    for (element in targetElements) {
        targetObjects.add(asObj(element))
    }

    // Targets are read with the keys target_type and target_id, but they are written back below
    // with the keys type and id.
    val targetPairs = ArrayList<Pair<String, String>>()
    for (target in targetObjects) {
        targetPairs.add(Pair(str(target, "target_type"), str(target, "target_id")))
    }
    // Every matching pair is dropped, so duplicates collapse. For example,
    // [(room,7),(room,7),(hall,2)] toggled on for (room,7) becomes [(hall,2),(room,7)], and
    // toggled off it becomes [(hall,2)].
    val kept = ArrayList<Pair<String, String>>()
    for (pair in targetPairs) {
        if (pair.first == type && pair.second == targetId) {
            continue
        } else {
            kept.add(pair)
        }
    }
    val list = kept.toMutableList()
    if (want) {
        list.add(Pair(type, targetId))
    }
    // Every field is sent back, with defaults where the current config has none.
    val body = buildJsonObject {
        // Enabled is false only when the config was disabled and a target is being removed. Adding
        // a target always enables the config.
        put(
            "enabled",
            jbool(if (!bool(obj, "enabled") && !want) false else true)
        )
        // A missing or non-numeric latitude becomes 0.0.
        val latitude = (obj.get("latitude") as? JsonPrimitive)?.content?.toDoubleOrNull() ?: 0.0
        put("latitude", JsonPrimitive(latitude))
        // This applies the same rule as latitude, written out step by step. A JSON null has
        // content "null", which fails to parse, so it also gives 0.0.
        val longitudePrimitive = obj.get("longitude") as? JsonPrimitive
        var longitude = 0.0
        if (longitudePrimitive != null) {
            val longitudeContent = longitudePrimitive.content
            if (longitudeContent != null) {
                val parsedLongitude = longitudeContent.toDoubleOrNull()
                if (parsedLongitude != null) {
                    longitude = parsedLongitude
                }
            }
        }
        put("longitude", JsonPrimitive(longitude))
        val methodValue = str(obj, "method")
        // An empty method string falls back to UMM_AL_QURA.
        val method = if (methodValue.isEmpty()) "UMM_AL_QURA" else methodValue
        put("method", jstr(method))
        put("prayers", arr(obj, "prayers"))
        val duration = int_(obj, "duration_minutes")
        // A duration of zero or less becomes 15. For example, -5 gives 15, and 20 stays 20.
        val positiveDuration = if (duration <= 0) null else duration
        val durationMinutes = positiveDuration ?: 15
        put("duration_minutes", jint(durationMinutes))
        // lead_minutes is copied unchanged, including zero or negative values.
        put("lead_minutes", jint(int_(obj, "lead_minutes")))
        val modeValue = str(obj, "mode")
        val mode = if (modeValue.isEmpty()) "ENTERTAINMENT" else modeValue
        put("mode", jstr(mode))
        val targets = ArrayList<JsonObject>()
        for (pair in list) {
            val targetType = pair.first
            val id = pair.second
            targets.add(buildJsonObject {
                put("type", jstr(targetType))
                put("id", jstr(id))
            })
        }
        put("targets", JsonArray(targets))
    }
    // The PUT replaces the whole config with the body built above.
    Api.call("PUT", "/prayer", body)
}
