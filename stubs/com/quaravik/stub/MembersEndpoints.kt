// Part of the stand-in server (see StandInServer.kt): family members, their apps, usage, sites,
// time rules, safety, phone setup, and the device and prayer records those screens edit.
package com.quaravik.stub

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject

private fun JsonObject.s(k: String) = (this[k] as? JsonPrimitive)?.contentOrNull ?: ""
private fun JsonObject.i(k: String) = (this[k] as? JsonPrimitive)?.intOrNull ?: 0

internal fun StandInServer.membersEndpoints() {
    fun member(id: String) = list("members").indexOfFirst { it.s("id") == id }.takeIf { it >= 0 }
        ?: throw Fail(404, "HG-4041", "No such member")
    fun patch(name: String, i: Int, body: Map<String, Any?>) { list(name)[i] = JsonObject(list(name)[i] + json(body).jsonObject) }
    // The records of one member or one device ("/members/{id}/..." or "/devices/{id}/...").
    fun owned(name: String, c: Call) = list(name).filter {
        if (c.url.encodedPath.contains("/members/")) it.s("member_id") == c.param("id") else it.s("device_id") == c.param("id")
    }

    route("POST", "/members") { c ->
        if (c.str("name").isBlank()) throw Fail(400, "HG-4004", "Name is required")
        val m = obj("id" to newId(), "trusted" to false, "is_blocked" to false, "status" to "")
        list("members") += JsonObject(m + c.body)
        obj("id" to m.s("id"))
    }
    route("GET", "/members/{id}") { c ->
        val m = list("members")[member(c.param("id"))]
        JsonObject(m + obj("devices" to list("devices").filter { it.s("member_id") == m.s("id") }))
    }
    route("PATCH", "/members/{id}") { c -> patch("members", member(c.param("id")), c.body); null }
    route("DELETE", "/members/{id}") { c ->
        list("members").removeAt(member(c.param("id")))
        list("devices").indices.filter { list("devices")[it].s("member_id") == c.param("id") }
            .forEach { patch("devices", it, mapOf("member_id" to "")) }
        null
    }
    route("POST", "/members/{id}/overrides") { c ->
        val o = obj("id" to newId(), "member_id" to c.param("id"), "kind" to c.str("kind"), "duration_minutes" to c.body["duration_minutes"])
        list("overrides") += o
        patch("members", member(c.param("id")), mapOf("extra_override_id" to o.s("id"), "extra_minutes" to o.i("duration_minutes")))
        obj("id" to o.s("id"))
    }
    route("DELETE", "/overrides/{id}") { c ->
        val o = list("overrides").firstOrNull { it.s("id") == c.param("id") } ?: throw Fail(404, "HG-4042", "No such override")
        list("overrides").remove(o)
        patch("members", member(o.s("member_id")), mapOf("extra_override_id" to "", "extra_minutes" to 0))
        null
    }
    route("POST", "/study/member/{id}") { c ->
        patch("members", member(c.param("id")), mapOf("status" to if (c.str("action") == "ON") "STUDY" else ""))
        null
    }

    route("GET", "/members/{id}/app-controls") { c ->
        member(c.param("id"))
        obj("agents" to list("devices").count { it.s("member_id") == c.param("id") && it.s("protection") != "no_agent" },
            "limit_options" to listOf(15, 30, 60, 120), "apps" to list("apps").filter { it.s("member_id") == c.param("id") })
    }
    route("PUT", "/members/{id}/app-controls/{key}") { c ->
        val i = list("apps").indexOfFirst { it.s("member_id") == c.param("id") && it.s("key") == c.param("key") }
        if (i < 0) throw Fail(404, "HG-4044", "No such app")
        patch("apps", i, c.body); null
    }

    // Usage records: {member_id, device_id, device_name, device_icon, label, source, minutes, blocked, days_ago}.
    for (kind in listOf("members", "devices")) {
        route("GET", "/$kind/{id}/usage") { c ->
            val days = c.query("days")?.toIntOrNull() ?: 1
            val rs = owned("usage", c).filter { it.i("days_ago") < days }
            obj("total_minutes" to rs.sumOf { it.i("minutes") },
                "apps" to rs.groupBy { it.s("label") }.map { (label, g) ->
                    obj("label" to label, "source" to g[0].s("source"), "minutes" to g.sumOf { it.i("minutes") },
                        "blocked" to g.any { it.s("blocked") == "true" })
                },
                "devices" to rs.groupBy { it.s("device_name") }.map { (name, g) ->
                    obj("name" to name, "icon" to g[0].s("device_icon"), "minutes" to g.sumOf { it.i("minutes") })
                })
        }
        route("GET", "/$kind/{id}/windows") { c -> obj("windows" to owned("windows", c)) }
        // Query log records: {member_id, device_id, qname, app_label, verdict, ts}, newest first.
        route("GET", "/$kind/{id}/sites") { c ->
            val all = owned("queries", c).filter { c.query("verdict") == null || it.s("verdict") == c.query("verdict") }.sortedByDescending { it.s("ts") }
            val from = c.query("cursor")?.toInt() ?: 0
            val to = minOf(all.size, from + (c.query("limit")?.toInt() ?: 50))
            obj("entries" to all.subList(from, to), "next_cursor" to if (to < all.size) to.toString() else "")
        }
        route("GET", "/$kind/{id}/safety") { c -> list("safety").firstOrNull { it.s("scope") == "$kind/${c.param("id")}" } ?: obj() }
        route("PATCH", "/$kind/{id}/safety") { c ->
            val i = list("safety").indexOfFirst { it.s("scope") == "$kind/${c.param("id")}" }
            if (i < 0) list("safety") += JsonObject(c.body + obj("scope" to "$kind/${c.param("id")}")) else patch("safety", i, c.body)
            null
        }
    }

    route("POST", "/members/{id}/setup-phone") { c ->
        member(c.param("id"))
        if (c.body.containsKey("wifi_password") && c.str("wifi_password").length !in 8..63)
            throw Fail(400, "HG-4006", "A Wi-Fi password has 8 to 63 characters")
        val code = StandInServer.token()
        list("setup_codes") += JsonObject(c.body + obj("code" to code, "member_id" to c.param("id")))
        obj("qr" to obj("code" to code, "server" to address, "wifi_ssid" to c.str("wifi_ssid")).toString(), "expires_in" to 900)
    }
}
