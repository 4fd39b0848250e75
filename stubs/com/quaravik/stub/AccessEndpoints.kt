// Part of the stand-in server (StandInServer.kt): access plans, study packs, screen-time schedules and groups.
package com.quaravik.stub

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

private fun JsonObject.s(k: String) = (this[k] as? JsonPrimitive)?.contentOrNull ?: ""

internal fun StandInServer.accessEndpoints() {
    fun at(name: String, id: String) = list(name).indexOfFirst { it.s("id") == id }
        .also { if (it < 0) throw Fail(404, "HG-4040", "Not found") }
    fun update(name: String, id: String, change: Map<String, Any?>) =
        at(name, id).let { list(name)[it] = JsonObject(list(name)[it] + change.mapValues { (_, v) -> json(v) }) }
    fun remove(name: String, id: String) { list(name).removeAt(at(name, id)) }
    fun count(name: String, k: String, id: String) = list(name).count { it.s(k) == id }

    // Access plans: GET /catalogs lists them. A new plan copies its template plan, if any.
    route("POST", "/profiles") { c ->
        val from = list("profiles").firstOrNull { it.s("id") == c.str("template") }
            ?: obj("default_action" to "ALLOW", "block_answer_mode" to "", "safe_search" to false, "apps" to emptyMap<String, Any>())
        list("profiles") += JsonObject(from + obj("id" to newId(), "name" to c.str("name")))
        null
    }
    route("PATCH", "/profiles/{id}") { c -> update("profiles", c.param("id"), c.body); null }
    route("PUT", "/profiles/{id}/apps") { c ->
        val p = list("profiles")[at("profiles", c.param("id"))]
        update("profiles", c.param("id"), mapOf("apps" to JsonObject((p["apps"] as? JsonObject).orEmpty() + (c.body["apps"] as JsonObject))))
        null
    }
    route("DELETE", "/profiles/{id}") { c ->
        val id = c.param("id")
        val users = listOf("members", "devices", "groups").sumOf { count(it, "profile_id", id) } + count("networks", "default_profile_id", id)
        if (users > 0) throw Fail(409, "HG-4090", "This plan is in use")
        remove("profiles", id); null
    }

    route("GET", "/packages") { obj("packages" to list("packages")) }
    route("POST", "/packages") { c -> list("packages") += obj("id" to newId(), "name" to c.str("name"), "apps" to emptyList<String>(), "domains" to emptyList<String>()); null }
    route("PUT", "/packages/{id}") { c -> update("packages", c.param("id"), mapOf("apps" to c.body["apps"], "domains" to c.body["domains"])); null }
    route("DELETE", "/packages/{id}") { c -> remove("packages", c.param("id")); null }

    // Schedules answer with their windows, kept in the "windows" list by schedule_id.
    route("GET", "/schedules") {
        obj("schedules" to list("schedules").map { s ->
            val ws = list("windows").filter { it.s("schedule_id") == s.s("id") }
            JsonObject(s + obj("windows" to ws, "window_count" to ws.size))
        })
    }
    route("POST", "/schedules") { c -> list("schedules") += obj("id" to newId(), "name" to c.str("name_key")); null }
    route("POST", "/schedules/{id}/windows") { c ->
        at("schedules", c.param("id"))
        list("windows") += JsonObject(c.body + obj("id" to newId(), "schedule_id" to c.param("id"))); null
    }
    route("PATCH", "/windows/{id}") { c -> update("windows", c.param("id"), c.body); null }
    route("DELETE", "/windows/{id}") { c -> remove("windows", c.param("id")); null }
    route("POST", "/schedules/{id}/apply") { c -> update("schedules", c.param("id"), mapOf("applied" to true)); null }

    // Groups and networks, with the number of devices in each.
    route("GET", "/groups") { obj("groups" to list("groups").map { JsonObject(it + obj("device_count" to count("devices", "group_id", it.s("id")))) }) }
    route("GET", "/networks") { obj("networks" to list("networks").map { JsonObject(it + obj("device_count" to count("devices", "network_id", it.s("id")))) }) }
    route("POST", "/groups") { c ->
        list("groups") += obj("id" to newId(), "name" to c.str("name").ifEmpty { c.str("name_key") },
            "profile_id" to c.str("profile_id"), "network_id" to c.str("network_id")); null
    }
    route("PATCH", "/groups/{id}") { c ->
        update("groups", c.param("id"), mapOf("name" to c.str("name").ifEmpty { c.str("name_key") }, "profile_id" to c.str("profile_id"))); null
    }
    route("DELETE", "/groups/{id}") { c -> remove("groups", c.param("id")); null }
    route("POST", "/networks/{id}/protection") { c -> update("networks", c.param("id"), mapOf("default_profile_id" to c.body["default_profile_id"])); null }
}
