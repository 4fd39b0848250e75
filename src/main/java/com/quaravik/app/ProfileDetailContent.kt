/*
 * Renders three profile settings as controls whose callbacks each send a one-field PATCH for the
 * profile id, refresh the catalogs and then bump the shared reload counter. The controls show
 * values read from the passed profile object, so a change appears only once the reload supplies a
 * new one.
 */
package com.quaravik.app

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonPrimitive

// Default action, blocked answer and SafeSearch settings of a profile; each change is saved at once.
@Composable
fun ProfileDetailContent(prof: JsonObject, scope: CoroutineScope, id: String, catalogs: JsonObject, reload: androidx.compose.runtime.MutableIntState) {
    run {
        val defaultAction = prof.str("default_action")
        val actionOptions = listOf("BLOCK" to "Block everything else", "ALLOW" to "Allow everything else")
        // Saves the change, then reloads whether or not the save succeeded.
        fun patch(body: JsonObject) { scope.launch {
            // Errors are swallowed here, and if the PATCH throws, the catalog refresh is skipped.
            try { Api.call("PATCH", "/profiles/$id", body); Api.catalogs(true) } catch (_: Exception) {}
            try { reload.intValue = reload.intValue + 1 } catch (_: Exception) {}
        } }
        DropdownField("Default action", defaultAction, actionOptions) { patch(buildJsonObject { put("default_action", jstr(it)) }) }
        Spacer(Modifier.height(8.dp))
        val blockAnswer = prof.str("block_answer_mode")
        // Each catalog mode string serves as both the saved value and its label.
        val blockAnswerOptions = catalogs.arr("block_answer_modes").map { it.jsonPrimitive.content }.map { it to it }
        DropdownField("Blocked answer", blockAnswer, blockAnswerOptions) { patch(buildJsonObject { put("block_answer_mode", jstr(it)) }) }
        ToggleRow("SafeSearch", prof.bool("safe_search")) { patch(buildJsonObject { put("safe_search", jbool(it)) }) }
    }
}
