// STAND-IN: not the real home-network guard server. That server commands the network's other
// machines and is not rebuilt here; this small in-memory replacement answers the app's REST calls
// (https://localhost:<port>/api/v1/...) from the state that the app itself sends it, so that the
// app's own code runs under tests and the start command. It is named in the README.
package com.quaravik.stub

import java.security.SecureRandom
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import okhttp3.HttpUrl
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate

/** An error answer: `{"error":{"code":..,"message":..}}` with a non-2xx status. */
class Fail(val status: Int, val code: String, message: String) : Exception(message)

/** One request as a handler sees it. */
class Call(val method: String, val params: Map<String, String>, val url: HttpUrl, val body: JsonObject) {
    fun query(k: String): String? = url.queryParameter(k)
    fun str(k: String): String = (body[k] as? JsonPrimitive)?.contentOrNull ?: ""
    fun param(k: String): String = params.getValue(k)
}

/**
 * The stand-in server, started with one account: [username] / [password], its MFA mode
 * ("NONE", "TOTP" accepting [totpCode], or "PUSH", pending until [approvePush] or [denyPush]) and
 * whether it must set its password first.
 */
class StandInServer(
    val username: String,
    var password: String,
    val mfa: String = "NONE",
    val totpCode: String = "",
    var mustSetPassword: Boolean = false,
    val role: String = "SUPER_ADMIN",
) {
    val web = MockWebServer()
    val address: String get() = "localhost:${web.port}"

    /** Named lists of records (members, devices, profiles ...), as the app created them. */
    val lists = mutableMapOf<String, MutableList<JsonObject>>()
    fun list(name: String): MutableList<JsonObject> = lists.getOrPut(name) { mutableListOf() }

    /** What GET /catalogs answers: these lists, plus the fixed vocabularies in [catalog]. */
    val catalogLists = mutableSetOf("members", "profiles", "schedules", "groups", "networks")
    val catalog = mutableMapOf<String, JsonElement>()

    val accessTokens = mutableSetOf<String>()
    val refreshTokens = mutableSetOf<String>()
    val apiKey = token()
    val pushTokens = mutableSetOf<String>()
    private val loginTokens = mutableMapOf<String, String>()  // login token -> "pending" | "approved" | "denied"
    private var seq = 0

    private class Route(val method: String, val pattern: Regex, val names: List<String>, val auth: Boolean, val handler: (Call) -> Any?)
    private val routes = mutableListOf<Route>()

    /** Serves [method] [path] (under /api/v1; `{name}` matches one segment); [handler] answers a JSON object, map or null. */
    fun route(method: String, path: String, auth: Boolean = true, handler: (Call) -> Any?) {
        val names = Regex("\\{(\\w+)}").findAll(path).map { it.groupValues[1] }.toList()
        routes += Route(method, Regex(path.split(Regex("\\{\\w+}")).joinToString("([^/]+)") { Regex.escape(it) }), names, auth, handler)
    }

    init {
        authEndpoints()
        homeEndpoints()
        membersEndpoints()
        houseEndpoints()
        accessEndpoints()
        adminEndpoints()
    }

    fun start(): StandInServer {
        val cert = HeldCertificate.Builder().addSubjectAlternativeName("localhost").build()
        web.useHttps(HandshakeCertificates.Builder().heldCertificate(cert).build().sslSocketFactory(), false)
        web.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = synchronized(this@StandInServer) { answer(request) }
        }
        web.start()
        return this
    }

    fun stop() = web.shutdown()

    /** Makes every access token unknown, as when they expire. */
    fun expireAccessTokens() = accessTokens.clear()
    fun approvePush() = synchronized(this) { loginTokens.replaceAll { _, _ -> "approved" } }
    fun denyPush() = synchronized(this) { loginTokens.replaceAll { _, _ -> "denied" } }

    fun newId(): String = (++seq).toString()

    private fun answer(r: RecordedRequest): MockResponse = try {
        val url = r.requestUrl ?: throw Fail(400, "HG-4000", "Bad request")
        val path = url.encodedPath.removePrefix("/api/v1")
        val text = r.body.readUtf8()
        val body = if (text.isBlank()) JsonObject(emptyMap()) else Json.parseToJsonElement(text) as? JsonObject
            ?: throw Fail(400, "HG-4000", "Body must be a JSON object")
        val candidates = routes.filter { it.pattern.matches(path) }
        if (candidates.isEmpty()) throw Fail(404, "HG-4040", "Not found: $path")
        val route = candidates.firstOrNull { it.method == r.method } ?: throw Fail(405, "HG-4050", "Method not allowed")
        if (route.auth) {
            val bearer = r.getHeader("Authorization")?.removePrefix("Bearer ") ?: ""
            if (bearer !in accessTokens) throw Fail(401, "HG-4010", "Access token expired")
            if (r.getHeader("X-Api-Key") != apiKey) throw Fail(403, "HG-4030", "Unknown API key")
        }
        val values = route.pattern.matchEntire(path)!!.groupValues.drop(1).map { java.net.URLDecoder.decode(it, "UTF-8") }
        ok(route.handler(Call(r.method ?: "GET", route.names.zip(values).toMap(), url, body)))
    } catch (f: Fail) {
        MockResponse().setResponseCode(f.status).setBody(
            obj("error" to obj("code" to f.code, "message" to f.message)).toString())
    }

    private fun ok(v: Any?) = MockResponse().setResponseCode(200)
        .setHeader("Content-Type", "application/json").setBody(json(v ?: emptyMap<String, Any?>()).toString())

    /** A signed-in session's tokens, as a successful sign-in answers them. */
    fun tokens(): JsonObject {
        val access = token(); val refresh = token()
        accessTokens += access; refreshTokens += refresh
        return obj("access_token" to access, "refresh_token" to refresh, "role" to role,
            "must_set_password" to mustSetPassword, "api_key" to apiKey)
    }

    private fun authEndpoints() {
        route("POST", "/auth/login", auth = false) { c ->
            if (c.str("username") != username || c.str("password") != password)
                throw Fail(401, "HG-4001", "Wrong username or password")
            if (mfa == "NONE") tokens()
            else token().let { lt ->
                loginTokens[lt] = "pending"
                obj("status" to "MFA_REQUIRED", "mfa_required" to true, "login_token" to lt, "mfa_type" to mfa)
            }
        }
        route("POST", "/auth/mfa/push-poll", auth = false) { c ->
            obj("status" to (loginTokens[c.str("login_token")] ?: throw Fail(401, "HG-4013", "Sign-in expired")))
        }
        route("POST", "/auth/mfa/verify", auth = false) { c ->
            val state = loginTokens[c.str("login_token")] ?: throw Fail(401, "HG-4013", "Sign-in expired")
            val passed = if (mfa == "PUSH") state == "approved" else c.str("code") == totpCode
            if (!passed) throw Fail(401, "HG-4014", if (mfa == "PUSH") "Sign-in was not approved" else "Wrong code")
            loginTokens.remove(c.str("login_token"))
            tokens()
        }
        route("POST", "/auth/refresh", auth = false) { c ->
            if (!refreshTokens.remove(c.str("refresh_token"))) throw Fail(401, "HG-4012", "Session expired")
            tokens()
        }
        route("POST", "/auth/change-password") { c ->
            if (c.str("new_password").length < 8) throw Fail(400, "HG-4002", "Password too short")
            password = c.str("new_password"); mustSetPassword = false
            null
        }
        route("POST", "/auth/logout", auth = false) { c -> refreshTokens.remove(c.str("refresh_token")); null }
        route("POST", "/push/register") { c -> pushTokens += c.str("token"); null }
        route("DELETE", "/push/register") { c -> pushTokens -= c.str("token"); null }
        route("GET", "/catalogs") {
            catalog + catalogLists.associateWith { list(it) }
        }
    }

    companion object {
        private val random = SecureRandom()
        /** URL-safe: login tokens travel inside the app's route paths. */
        fun token(): String = ByteArray(16).also(random::nextBytes).joinToString("") { "%02x".format(it) }
    }
}

/** JSON from maps, lists and plain values; a JsonElement passes through. */
fun json(v: Any?): JsonElement = when (v) {
    null -> JsonNull
    is JsonElement -> v
    is String -> JsonPrimitive(v)
    is Number -> JsonPrimitive(v)
    is Boolean -> JsonPrimitive(v)
    is Map<*, *> -> JsonObject(v.entries.associate { (k, x) -> k.toString() to json(x) })
    is Iterable<*> -> JsonArray(v.map(::json))
    else -> JsonPrimitive(v.toString())
}

fun obj(vararg pairs: Pair<String, Any?>): JsonObject = json(mapOf(*pairs)) as JsonObject
