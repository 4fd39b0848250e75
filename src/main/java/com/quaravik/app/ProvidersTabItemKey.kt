package com.quaravik.app

import kotlinx.serialization.json.JsonElement

// Maps a lazy-list index to the key of the item at that position.
internal class ProvidersTabItemKey(
    private val key: (JsonElement) -> Any,
    private val items: List<JsonElement>,
) : (Int) -> Any {
    /**
     * Throws IndexOutOfBounds if the list has changed size since the lazy list was built.
     */
    override fun invoke(i: Int) = key(items[i])
}
