package com.quaravik.app

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.JsonObject

/**
 * No-argument callback forwarding its seven captured values, in order, to
 * childAppsTab13Step4Action1.
 */
class ChildAppsTab13Lambda1( private val obj: JsonObject, private val state: MutableState<Any?>, private val scope: CoroutineScope, private val state1: MutableState<Any?>, private val state2: MutableState<Any?>, private val key: String, private val reload: MutableIntState ) : () -> Any? {
    override operator fun invoke(): Any? {
        return childAppsTab13Step4Action1(obj, state, scope, state1, state2, key, reload)
    }
}
