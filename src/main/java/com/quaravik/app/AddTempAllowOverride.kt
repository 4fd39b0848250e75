package com.quaravik.app

import kotlinx.serialization.json.buildJsonObject

/** POST /members/{id}/overrides — open a timed exception (30 min). */
suspend fun addTempAllowOverride(id: String) {
    // The duration is fixed at 30 minutes here, so callers cannot choose it.
    val body = buildJsonObject {
        put("kind", jstr("TEMP_ALLOW"))
        put("duration_minutes", jint(30))
    }
    Api.call("POST", "/members/$id/overrides", body)
}
