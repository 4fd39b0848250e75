package com.quaravik.app

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull

// Two-argument forms of the JsonFields.kt JSON extensions: str(o, "k") means o.str("k").
fun str(o: JsonObject, k: String) = o.str(k)
fun int(o: JsonObject, k: String) = o.int(k)
fun long(o: JsonObject, k: String) = o.long(k)
fun bool(o: JsonObject, k: String) = o.bool(k)
fun arr(o: JsonObject, k: String) = o.arr(k)
fun obj(o: JsonObject, k: String) = o.obj(k)
fun asObj(e: JsonElement) = e.asObj()

/** Like int, but a decimal number is truncated instead of reading as 0. */
fun JsonObject.int_(k: String): Int = (this[k] as? JsonPrimitive)?.let { it.intOrNull ?: it.doubleOrNull?.toInt() } ?: 0
/**
 * Without this JvmName, this function would compile to the same JVM signature as the int_
 * extension above, int_(JsonObject, String), and the two would clash.
 */
@JvmName("int2_") fun int_(o: JsonObject, k: String) = o.int_(k)
