package com.quaravik.app

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.JsonObject

/**
 * Holds one row's captured values so a Boolean? change can be routed to handleSwitch.
 */
class ChildAppsTabLambda23(
    private val obj: JsonObject,

        private val scope: CoroutineScope,

        private val state: MutableState<Any?>,

        private val state1: MutableState<Any?>,

        private val key: String,

        private val reload: MutableIntState
) : Function1<Boolean?, Any?> {
    override operator fun invoke(p1: Boolean?): Any? {
        // The nullable argument reaches handleSwitch as given; any null handling is left to it.
        return handleSwitch(obj, scope, state, state1, key, reload, p1)
    }
}
