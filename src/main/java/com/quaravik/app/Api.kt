/*
 * Sends JSON requests to the server's /api/v1 endpoints over HTTPS through one lazily built OkHttp
 * client whose trust manager pins the server key on first connection. call turns a map body into
 * JSON and runs execute on the IO dispatcher. On HG-4010 it calls tryRefresh once and repeats the
 * request. execute reads server, API key and access token from Session on each request, so the
 * retry uses the refreshed token. Non-2xx responses become ApiException.
 */
package com.quaravik.app

import java.util.concurrent.TimeUnit
import javax.net.ssl.SSLContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.security.MessageDigest
import java.security.cert.CertificateException
import java.security.cert.X509Certificate
import javax.net.ssl.X509TrustManager
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/** Минимальный HTTP-клиент: TLS с TOFU-пином, авто-refresh при 4010. */
object Api {
    private val json = Json { ignoreUnknownKeys = true }
    private val mediaJson = "application/json; charset=utf-8".toMediaType()
    private var client: OkHttpClient? = null

    /**
     * Builds the client once and reuses it. resetClient drops it, so the next request builds a new
     * client with a new trust manager.
     */
    private fun http(): OkHttpClient {
        client?.let { return it }
        val tm = TofuTrustManager()
        val ctx = SSLContext.getInstance("TLS").apply { init(null, arrayOf(tm), null) }
        val c = OkHttpClient.Builder()
            .sslSocketFactory(ctx.socketFactory, tm)
            .hostnameVerifier { host, _ -> host == Session.host }
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(20, TimeUnit.SECONDS)
            .build()
        client = c
        return c
    }

    fun resetClient() { client = null }

    /** body == null на GET не отправляется; всегда отдаёт объект (возможно пустой). */
    internal fun execute(method: String, path: String, body: JsonObject?, auth: Boolean): JsonObject {
        val reqB = Request.Builder().url("https://${Session.server}/api/v1$path")
        if (Session.apiKey.isNotEmpty()) reqB.header("X-Api-Key", Session.apiKey)
        if (auth && Session.access.isNotEmpty()) reqB.header("Authorization", "Bearer ${Session.access}")
        when (method) {
            "GET" -> reqB.get()
            "DELETE" -> reqB.delete((body ?: buildJsonObject {}).toString().toRequestBody(mediaJson))
            else -> reqB.method(method, (body ?: buildJsonObject {}).toString().toRequestBody(mediaJson))
        }
        http().newCall(reqB.build()).execute().use { resp ->
            val text = resp.body?.string().orEmpty()
            // A body that is empty, not JSON, or a JSON array gives null here.
            val obj = runCatching { json.parseToJsonElement(text) }.getOrNull() as? JsonObject
            if (!resp.isSuccessful) {
                val err = obj?.obj("error")
                // If the body has no error object, the exception falls back to the status. A 502
                // with no JSON gives code HTTP-502.
                throw ApiException(err?.str("code") ?: "HTTP-${resp.code}",
                    err?.str("message") ?: "HTTP ${resp.code}")
            }
            return obj ?: buildJsonObject {}
        }
    }

    /** Вызов API с одним авто-refresh при аутентификационной ошибке. */
    suspend fun call(
        method: String, path: String, bodyMap: Map<String, Any?>? = null, auth: Boolean = true,
    ): JsonObject = withContext(Dispatchers.IO) {
        val body = bodyMap?.let { toJson(it) as JsonObject }
        try {
            execute(method, path, body, auth)
        } catch (e: ApiException) {
            // Only authenticated calls are refreshed. The retry runs at most once, and its error
            // propagates without another refresh.
            if (auth && e.code == "HG-4010" && Session.refresh.isNotEmpty()) {
                if (tryRefresh()) execute(method, path, body, auth) else throw e
            } else throw e
        }
    }

    /** POST with a map body; callers pass paths that already start with /api/v1. */
    suspend fun post(path: String, body: Map<String, Any?>): JsonObject = call("POST", path.removePrefix("/api/v1"), body)

    /** Encodes one path segment. */
    fun enc(s: String): String = android.net.Uri.encode(s)

    fun base(): String = "https://${Session.server}"

    /** Request bodies: maps, lists and plain values become JSON; a JsonElement passes through. */
    private fun toJson(v: Any?): JsonElement = when (v) {
        null -> JsonNull
        is JsonElement -> v
        is String -> JsonPrimitive(v)
        is Number -> JsonPrimitive(v)
        is Boolean -> JsonPrimitive(v)
        is Map<*, *> -> JsonObject(v.entries.associate { (k, x) -> k.toString() to toJson(x) })
        is Iterable<*> -> JsonArray(v.map(::toJson))
        else -> JsonPrimitive(v.toString())
    }

    /**
     * Sends the refresh token without an Authorization header. On success it stores both new
     * tokens. On any failure it calls Session.clearTokens, so call rethrows the original error.
     */
    internal fun tryRefresh(): Boolean = try {
        val r = execute("POST", "/auth/refresh", buildJsonObject {
            put("refresh_token", JsonPrimitive(Session.refresh))
        }, false)
        Session.access = r.str("access_token")
        Session.refresh = r.str("refresh_token")
        true
    } catch (_: Exception) {
        Session.clearTokens(); false
    }

    // --- Каталоги (кэш списков) ---
    var catalogsCache: JsonObject? = null

    suspend fun catalogs(force: Boolean = false): JsonObject {
        // Returns the cached response without a request unless force is true. Only a successful
        // fetch replaces the cache.
        if (!force && catalogsCache != null) return catalogsCache!!
        val c = call("GET", "/catalogs")
        catalogsCache = c
        return c
    }
}

/**
 * code holds the server's error code or HTTP-status.
 */
class ApiException(val code: String, message: String) : Exception(message)

/** Trust on first use: pins the server's public key in Session.certPin, then refuses any other. */
class TofuTrustManager : X509TrustManager {
    override fun checkClientTrusted(chain: Array<X509Certificate>, authType: String) {}
    /**
     * The pin is the lowercase hex SHA-256 of the leaf certificate's encoded public key, so a
     * reissued certificate with the same key still matches.
     */
    override fun checkServerTrusted(chain: Array<X509Certificate>, authType: String) {
        val leaf = chain.firstOrNull() ?: throw CertificateException("no server certificate")
        val pin = MessageDigest.getInstance("SHA-256").digest(leaf.publicKey.encoded).joinToString("") { "%02x".format(it) }
        val saved = Session.certPin
        // While the stored pin is empty, this pin is saved. After that, every handshake must match
        // it.
        if (saved.isEmpty()) Session.certPin = pin
        else if (saved != pin) throw CertificateException("Server certificate changed")
    }
    override fun getAcceptedIssuers(): Array<X509Certificate> = emptyArray()
}
