package com.quaravik.app

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.serialization.json.JsonObject

/** Loads the child's site entries into [entries]. */
suspend fun loadChildSitesPage(
    entries: SnapshotStateList<JsonObject>,
    loading: MutableState<Boolean>,
    error: MutableState<String>,
    base: String,
    filter: MutableState<String>,
    cursor: MutableState<String>,
) = loadChildSites(entries, loading, error, base, filter, cursor, false)
