/*
 * Creates a group when isNew is true and otherwise updates the group whose id is read from g. It
 * increments reload only on success and swallows every exception.
 */
package com.quaravik.app

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject

suspend fun saveGroup(isNew: Boolean, g: JsonObject, networkId: MutableState<String>, nameKey: MutableState<String>, profileId: MutableState<String>, reload: MutableIntState) {
    try {
        if (isNew) {
            Api.call("POST", "/groups", buildJsonObject {
                put("network_id", jstr(networkId.value))
                put("name_key", jstr(nameKey.value))
                put("profile_id", jstr(profileId.value))
            })
        } else {
            // An update sends only the name and profile, so networkId is read only on the create
            // path.
            Api.call("PATCH", "/groups/${str(g, "id")}", buildJsonObject {
                put("name_key", jstr(nameKey.value))
                put("profile_id", jstr(profileId.value))
            })
        }
        reload.intValue++
    } catch (e: Exception) {
        // silent
    }
}
