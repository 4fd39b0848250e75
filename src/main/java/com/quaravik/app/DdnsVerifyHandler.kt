package com.quaravik.app

import androidx.compose.runtime.MutableIntState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject

// Verify handler that launches the verify request for a DDNS entry.
class DdnsVerifyHandler(
    private val scope: CoroutineScope,
    private val entry: JsonObject,
    private val reload: MutableIntState
) : () -> Unit {
    /**
     * Starts the request in the given scope and returns at once; cancelling that scope drops an
     * unfinished verify.
     */
    override operator fun invoke() {
        scope.launch { verifyDdns(entry, reload) }
    }
}
