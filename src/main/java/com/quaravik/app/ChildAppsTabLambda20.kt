package com.quaravik.app

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.JsonObject

/**
 * No-argument callback bound to one row's object, key and states.
 */
class ChildAppsTabLambda20(
    private val obj: JsonObject,

        private val scope: CoroutineScope,

        private val state: MutableState<Any?>,

        private val state1: MutableState<Any?>,

        private val key: String,

        private val reload: MutableIntState
) : Function0<Any?> {
    override operator fun invoke(): Any? {
        // Whatever handleClick returns becomes the callback's result.
        return handleClick(obj, scope, state, state1, key, reload)
    }
}
