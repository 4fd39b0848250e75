/*
 * Passes the MEMBER kind, id and wanted state to togglePrayerTarget, then bumps reload; exceptions
 * are silently dropped.
 */
package com.quaravik.app

import androidx.compose.runtime.MutableIntState

suspend fun togglePrayerTargetAndReload(
    id: String,
    want: Boolean,
    reload: MutableIntState
) {
    try {
        togglePrayerTarget("MEMBER", id, want)
        reload.intValue = reload.intValue + 1
    } catch (e: Exception) {
    }
}
