package com.quaravik.app

import kotlinx.serialization.json.buildJsonObject

/** POST /study/member/{id} {action:"ON", duration_minutes} — focus window for one child. */
suspend fun studyOnForMember(id: String, mins: Int) {
    // mins is sent unchecked, so zero or negative values reach the server unchanged.
    val body = buildJsonObject {
        put("action", jstr("ON"))
        put("duration_minutes", jint(mins))
    }
    Api.call("POST", "/study/member/$id", body)
}
