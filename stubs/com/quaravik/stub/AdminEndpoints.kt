// Part of the stand-in server (StandInServer.kt): co-parent accounts, DDNS hostnames, the query log and the system tab.
package com.quaravik.stub

import java.time.Instant
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull

/** Replaces record [id] of [name] with [change] applied to it; unknown ids answer 404. */
private fun StandInServer.update(name: String, id: String, change: (MutableMap<String, JsonElement>) -> Unit): JsonObject {
    val l = list(name)
    val i = l.indexOfFirst { (it["id"] as? JsonPrimitive)?.contentOrNull == id }
    if (i < 0) throw Fail(404, "HG-4040", "Not found: $id")
    l[i] = JsonObject(l[i].toMutableMap().also(change))
    return l[i]
}

private val started = System.currentTimeMillis()

private fun JsonObject.s(k: String) = (this[k] as? JsonPrimitive)?.contentOrNull ?: ""

/** A new one-time password and authenticator key for [id]; the answer is what the enrollment dialog shows. */
private fun StandInServer.enroll(id: String): JsonObject {
    val pass = StandInServer.token().take(12); val secret = StandInServer.token().take(16).uppercase()
    val u = update("clients", id) { it["temp_password"] = json(pass); it["totp_secret"] = json(secret)
        it["mfa_enabled"] = json(true); it["mfa_type"] = json("TOTP"); it["totp_enrolled"] = json(false) }
    return obj("username" to u.s("username"), "temp_password" to pass, "totp_secret" to secret)
}

internal fun StandInServer.adminEndpoints() {
    route("GET", "/admin/clients") { obj("clients" to list("clients")) }
    route("POST", "/admin/clients") { c ->
        if (list("clients").any { it.s("username") == c.str("username") }) throw Fail(409, "HG-4090", "Username already taken")
        val id = newId()
        list("clients") += obj("id" to id, "username" to c.str("username"), "name" to c.str("name"), "role" to c.str("role"),
            "is_active" to true, "features" to emptyList<String>())
        enroll(id)
    }
    route("PATCH", "/admin/clients/{id}") { c -> update("clients", c.param("id")) { it["is_active"] = c.body["is_active"] ?: json(true) } }
    route("PUT", "/admin/clients/{id}/permissions") { c ->
        update("clients", c.param("id")) { it["features"] = c.body["features"] as? JsonArray ?: throw Fail(400, "HG-4000", "features must be a list") }
    }
    route("POST", "/admin/clients/{id}/reset-mfa") { c ->
        update("clients", c.param("id")) { it["mfa_enabled"] = json(false); it["mfa_type"] = json(""); it["totp_enrolled"] = json(false); it.remove("totp_secret") }
    }
    route("POST", "/admin/clients/{id}/enroll") { c -> enroll(c.param("id")) }

    route("GET", "/admin/ddns") { obj("entries" to list("ddns")) }
    route("POST", "/admin/ddns") { c ->
        if (list("ddns").any { it.s("hostname") == c.str("hostname") }) throw Fail(409, "HG-4091", "Hostname already registered")
        list("ddns") += JsonObject(c.body + obj("id" to newId(), "enabled" to true, "lastResult" to false, "lastCheck" to null, "lastIp" to null))
        null
    }
    route("PATCH", "/admin/ddns/{id}") { c -> update("ddns", c.param("id")) { it["enabled"] = c.body["enabled"] ?: json(true) } }
    route("DELETE", "/admin/ddns/{id}") { c ->
        if (c.query("hard") == "true") { if (!list("ddns").removeAll { it.s("id") == c.param("id") }) throw Fail(404, "HG-4040", "Not found") }
        else update("ddns", c.param("id")) { it["enabled"] = json(false) }
        null
    }
    // No name can be resolved here: a hostname checks out when it is enabled and points at a known
    // network or device, whose address (a device's ip) is the one recorded.
    route("POST", "/admin/ddns/{id}/verify") { c ->
        update("ddns", c.param("id")) { e ->
            val ref = (e["scopeRef"] as? JsonPrimitive)?.contentOrNull
            val target = (if ((e["scope"] as? JsonPrimitive)?.contentOrNull == "DEVICE") list("devices") else list("networks")).firstOrNull { it.s("id") == ref }
            e["lastResult"] = json(target != null && (e["enabled"] as? JsonPrimitive)?.booleanOrNull == true)
            e["lastCheck"] = json(Instant.now().toString())
            e["lastIp"] = target?.get("ip") ?: json(null)
        }
    }

    route("GET", "/logs/queries") { c ->
        val v = c.query("verdict")
        obj("entries" to list("query_log").filter { v == null || it.s("verdict") == v }.take(c.query("limit")?.toIntOrNull() ?: 100))
    }

    // Feeds: one record a category with its url ("" = built-in seed list) and when it was last fetched.
    route("GET", "/admin/system") {
        obj("version" to "stand-in", "uptime_seconds" to (System.currentTimeMillis() - started) / 1000,
            "db_size_bytes" to json(lists).toString().length, "log_retention_hours" to 24, "ws_clients" to 0,
            "lists_freshness" to list("feeds").filter { it.s("fetched_at").isNotEmpty() }.associate { it.s("category") to it.s("fetched_at") })
    }
    route("GET", "/admin/feeds") {
        obj("feeds" to list("feeds").filter { it.s("url").isNotEmpty() }.associate { it.s("category") to it.s("url") },
            "categories" to (catalog["feed_categories"] ?: JsonArray(emptyList())))
    }
    route("PUT", "/admin/feeds") { c ->
        val cat = c.str("category")
        if ((catalog["feed_categories"] as? JsonArray)?.any { (it as JsonPrimitive).content == cat } != true) throw Fail(400, "HG-4003", "Unknown category: $cat")
        list("feeds").removeAll { it.s("category") == cat }
        list("feeds") += obj("id" to cat, "category" to cat, "url" to c.str("url"), "fetched_at" to Instant.now().toString())
        null
    }
    route("POST", "/admin/system/lists/refresh") {
        (catalog["feed_categories"] as? JsonArray)?.forEach { cat ->
            val k = (cat as JsonPrimitive).content
            if (list("feeds").none { it.s("category") == k }) list("feeds") += obj("id" to k, "category" to k, "url" to "")
            update("feeds", k) { it["fetched_at"] = json(Instant.now().toString()) }
        }
        null
    }
}
