package com.quaravik.app

import kotlinx.serialization.json.buildJsonObject

/** POST /study/member/{id} {action:"OFF", until_end:true} — silence one child. */
suspend fun studyOffForMember(id: String) {
    // Only the action and the until_end flag are sent. No duration field goes with them.
    val body = buildJsonObject {
        put("action", jstr("OFF"))
        put("until_end", jbool(true))
    }
    Api.call("POST", "/study/member/$id", body)
}
