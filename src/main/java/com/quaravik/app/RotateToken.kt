package com.quaravik.app

import androidx.compose.runtime.MutableIntState

suspend fun rotateToken(id: String, reload: MutableIntState) {
    // On failure a toast tells so and the reload counter is untouched, so nothing refreshes.
    try { Api.call("POST", "/devices/$id/rotate-token") } catch (e: Exception) { Tx.toast("Failed: ${e.message}"); return }
    try { reload.intValue++ } catch (e: Exception) {}
}
