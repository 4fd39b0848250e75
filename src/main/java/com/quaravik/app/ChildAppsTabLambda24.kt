package com.quaravik.app

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.JsonObject

/**
 * No-argument callback that carries one row's context into handleReset.
 */
class ChildAppsTabLambda24(
    private val obj: JsonObject,

        private val scope: CoroutineScope,

        private val state: MutableState<Any?>,

        private val state1: MutableState<Any?>,

        private val key: String,

        private val reload: MutableIntState
) : Function0<Any?> {
    override operator fun invoke(): Any? {
        // Each call uses the same captured key and reload counter.
        return handleReset(obj, scope, state, state1, key, reload)
    }
}
