/*
 * Reads typed JsonObject fields without throwing. A missing, null or non-primitive field gives "",
 * 0, 0L, false, an empty array or null. jstr, jint and jbool wrap values as JSON primitives.
 */
package com.quaravik.app

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.longOrNull

fun JsonObject.str(k: String) = (this[k] as? JsonPrimitive)?.contentOrNull ?: ""
/**
 * intOrNull also parses string content, so "5" gives 5. A value outside Int range gives 0.
 */
fun JsonObject.int(k: String) = (this[k] as? JsonPrimitive)?.intOrNull ?: 0
fun JsonObject.long(k: String) = (this[k] as? JsonPrimitive)?.longOrNull ?: 0L
fun JsonObject.bool(k: String) = (this[k] as? JsonPrimitive)?.let {
    // true or false is read directly. Otherwise only 1 (or "1") counts as true, and any other
    // number or string gives false.
    it.booleanOrNull ?: (it.intOrNull == 1)
} ?: false
fun JsonObject.arr(k: String) = this[k] as? JsonArray ?: JsonArray(emptyList())
fun JsonObject.obj(k: String) = this[k] as? JsonObject
/**
 * Throws ClassCastException when the element is not an object.
 */
fun JsonElement.asObj() = this as JsonObject
fun jstr(v: String) = JsonPrimitive(v)
fun jint(v: Int) = JsonPrimitive(v)
fun jbool(v: Boolean) = JsonPrimitive(v)
