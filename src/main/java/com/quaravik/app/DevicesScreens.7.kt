package com.quaravik.app

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.internal.composableLambdaInstance
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.JsonObject

private fun rulesScreenLambda194(
    devices: List<JsonObject>,
    showObservations: MutableState<Boolean>,
    observations: MutableState<List<JsonObject>>,
    query: MutableState<String>,
    scope: CoroutineScope,
    text: String,
    otherText: String,
    selectedIndex: MutableIntState,
    lazyListScope: LazyListScope
) {
    // Only one list is emitted per pass: observations filtered by qname, or devices filtered by
    // domain, against the same query.
    if (showObservations.value) {
        val list = observations.value.filter {
            rulesScreenMatches(query, it, "qname")
        }
        val key = { it: JsonObject -> "obs-" + it.str("qname") }
        // A null content type puts every row in one reuse pool.
        val contentType = { _: JsonObject -> null }
        // Keys must be unique within the list, so each observation key is prefixed with "obs-";
        // two observations sharing a qname would collide.
        lazyListScope.items(
            count = list.size,
            key = rulesScreenItemsDefault2(key, list),
            contentType = rulesScreenItemsDefault3(contentType, list),
            itemContent = composableLambdaInstance(-632812321, true, rulesScreenItemsDefault4(
                list,
                scope,
                text,
                otherText,
                selectedIndex
            ))
        )
    } else {
        val list2 = devices.filter {
            rulesScreenMatches(query, it, "domain")
        }
        // Device keys use the raw id, which must be unique among the filtered devices.
        val key = { it: JsonObject -> it.str("id") }
        val contentType = { _: JsonObject -> null }
        lazyListScope.items(
            count = list2.size,
            key = rulesScreenItemsDefault6(key, list2),
            contentType = rulesScreenItemsDefault7(contentType, list2),
            itemContent = composableLambdaInstance(-632812321, true, rulesScreenItemsDefault8(
                list2,
                scope,
                selectedIndex
            ))
        )
    }
}
