package com.quaravik.app

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.JsonObject

/**
 * Callback object for a Boolean? event; it holds the captured row context so the handler sees the
 * same key and reload counter each time it fires.
 */
class ChildAppsTabLambda1(
    private val obj: JsonObject,

        private val scope: CoroutineScope,

        private val state: MutableState<Any?>,

        private val state1: MutableState<Any?>,

        private val key: String,

        private val reload: MutableIntState
) : Function1<Boolean?, Any?> {
    override operator fun invoke(p1: Boolean?): Any? {
        // The Boolean? argument is passed through unchanged, including null.
        return handleToggle(obj, scope, state, state1, key, reload, p1)
    }
}
