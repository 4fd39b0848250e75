// Part of the stand-in server (StandInServer.kt): the home, settings hub and the screens they open.
package com.quaravik.stub

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.intOrNull

/** A record kept once: the last one stored under [name], or an empty object. */
private fun StandInServer.single(name: String): JsonObject = list(name).lastOrNull() ?: obj()
private fun StandInServer.store(name: String, o: JsonObject): JsonObject { list(name).apply { clear(); add(o) }; return o }

internal fun StandInServer.homeEndpoints() {
    route("GET", "/members") { obj("members" to list("members")) }
    // Newest first; tests seed list("events") in the order they happened.
    route("GET", "/events") { c -> obj("events" to list("events").reversed().take(c.query("limit")?.toIntOrNull() ?: Int.MAX_VALUE)) }
    // As stored: one record per window, with its "hours".
    route("GET", "/stats") { c -> list("stats").lastOrNull { it["hours"]?.toString() == c.query("hours") } ?: obj() }
    route("GET", "/status/network") { single("network_status") }
    route("GET", "/push/prefs") { obj("prefs" to single("push_prefs")) }
    route("PUT", "/push/prefs") { c -> store("push_prefs", c.body["prefs"] as? JsonObject ?: obj()); null }
    route("GET", "/prayer") { single("prayer") }
    // The body replaces the fields it carries (today's times stay); a target {type, id} is kept,
    // and read back, as {target_type, target_id}.
    route("PUT", "/prayer") { c ->
        val targets = (c.body["targets"] as? JsonArray).orEmpty().map { it as JsonObject }
            .map { obj("target_type" to it["type"], "target_id" to it["id"]) }
        store("prayer", JsonObject(single("prayer") + c.body + ("targets" to json(targets)))); null
    }
    route("POST", "/networks") { c -> obj("id" to newId()).also { list("networks") += obj("id" to it["id"], "name" to c.str("name")) } }
    route("POST", "/networks/{id}/ddns-key") { c ->
        if (list("networks").none { (it["id"] as? JsonPrimitive)?.content == c.param("id") }) throw Fail(404, "HG-4041", "No such network")
        val label = "home-${c.param("id")}"
        obj("server" to "localhost", "port" to web.port, "update_url" to "https://$address/nic/update", "label" to label,
            "username" to label, "password" to StandInServer.token())
    }
    // The family's plan (is_admin, cpe_limit) as stored; routers used are its networks.
    route("GET", "/family/limits") {
        val plan = single("family_plan")
        obj("is_admin" to ((plan["is_admin"] as? JsonPrimitive)?.booleanOrNull ?: false),
            "cpe_limit" to ((plan["cpe_limit"] as? JsonPrimitive)?.intOrNull ?: 3), "cpe_used" to list("networks").size)
    }
}
