// Part of the stand-in server (see StandInServer.kt): the house's devices, their secure addresses,
// the Family Guard app enrollment, and the rules of a scope.
package com.quaravik.stub

import java.time.Instant
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.intOrNull

internal fun StandInServer.houseEndpoints() {
    fun device(id: String): JsonObject = list("devices").firstOrNull { it["id"] == JsonPrimitive(id) }
        ?: throw Fail(404, "HG-4041", "Device not found")
    fun save(d: JsonObject, changes: Map<String, Any?>): JsonObject {
        val new = JsonObject(d + changes.mapValues { json(it.value) })
        list("devices").replaceAll { if (it === d) new else it }
        return new
    }
    fun code() = (100000 + java.security.SecureRandom().nextInt(900000)).toString()

    route("GET", "/devices") { obj("devices" to list("devices")) }
    // A device added by hand is approved at once, with its own secure address.
    route("POST", "/devices") { c ->
        if (c.str("name").isBlank()) throw Fail(400, "HG-4003", "Name the device")
        val id = newId(); val token = StandInServer.token().take(12)
        val d = obj("id" to id, "hostname" to c.str("name"), "ip" to "", "display_icon" to c.str("display_icon"),
            "profile_id" to c.str("profile_id"), "group_id" to c.str("group_id"), "member_id" to "",
            "approved" to true, "is_blocked" to false, "is_appliance" to false,
            "doh_url" to "https://$address/dns-query/$token", "dot_host" to "$token.$address".substringBefore(':'))
        list("devices") += d
        obj("id" to id)
    }
    route("GET", "/devices/{id}") { c -> device(c.param("id")) }
    route("PATCH", "/devices/{id}") { c -> save(device(c.param("id")), c.body) }
    route("DELETE", "/devices/{id}") { c -> list("devices").remove(device(c.param("id"))); null }
    // Revoking the secure address: the DoH URL and the DoT hostname stop working.
    route("POST", "/devices/{id}") { c ->
        if (c.str("action") != "revoke") throw Fail(400, "HG-4004", "Unknown action")
        save(device(c.param("id")), mapOf("doh_url" to "", "dot_host" to ""))
    }
    route("POST", "/devices/{id}/enroll-code") { c ->
        val d = device(c.param("id")); val code = code()
        save(d, mapOf("enroll_code" to code)); obj("code" to code)
    }
    route("POST", "/devices/{id}/unenroll-code") { c ->
        val d = device(c.param("id"))
        if (d["child_agent"] !is JsonObject) throw Fail(409, "HG-4091", "The app is not enrolled on this device")
        val code = code(); save(d, mapOf("unenroll_code" to code)); obj("code" to code)
    }
    route("POST", "/devices/{id}/overrides") { c ->
        device(c.param("id"))
        val mins = (c.body["duration_minutes"] as? JsonPrimitive)?.intOrNull ?: 30
        val o = obj("id" to newId(), "device_id" to c.param("id"), "kind" to c.str("kind"),
            "ends_at" to Instant.now().plusSeconds(mins * 60L).toString())
        list("overrides") += o
        o
    }
    // The device's own Today / Time / Safety data is served as a member's (MembersEndpoints, kind "devices").

    route("GET", "/rules") { c ->
        obj("rules" to list("rules").filter {
            it["scope_type"] == JsonPrimitive(c.query("scope_type") ?: "") && it["scope_id"] == JsonPrimitive(c.query("scope_id") ?: "")
        })
    }
    route("POST", "/rules") { c ->
        val id = newId()
        val r = JsonObject(c.body + mapOf("rule_id" to JsonPrimitive(id), "id" to JsonPrimitive(id)))
        list("rules") += r
        r
    }
    route("DELETE", "/rules/{id}") { c ->
        if (!list("rules").removeIf { it["rule_id"] == JsonPrimitive(c.param("id")) }) throw Fail(404, "HG-4042", "Rule not found")
        null
    }
    // Domains the devices asked for, one record a domain and device.
    route("GET", "/catalogs/domains/observed") { c ->
        val dev = c.query("device_id")
        obj("domains" to list("observed").filter { dev == null || it["device_id"] == JsonPrimitive(dev) })
    }
}
