package com.quaravik.app

import kotlinx.serialization.json.buildJsonObject

/** PATCH /members/{id} {is_blocked} — pause/allow one child's whole profile. */
suspend fun setMemberBlocked(id: String, paused: Boolean) {
    val body = buildJsonObject { put("is_blocked", jbool(paused)) }
    // The body carries only is_blocked, so the PATCH leaves other member fields as they are.
    Api.call("PATCH", "/members/$id", body)
}
