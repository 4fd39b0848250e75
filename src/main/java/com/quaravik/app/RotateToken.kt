package com.quaravik.app

import androidx.compose.runtime.MutableIntState

suspend fun rotateToken(id: String, reload: MutableIntState) {
    // On failure the reload counter is untouched, so nothing refreshes.
    try { Api.call("POST", "/devices/$id/rotate-token") } catch (e: Exception) { return }
    try { reload.intValue++ } catch (e: Exception) {}
}
