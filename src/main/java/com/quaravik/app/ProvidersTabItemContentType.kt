/*
 * Turns a content-type function over elements into an index lookup over items.
 */
package com.quaravik.app

import kotlinx.serialization.json.JsonElement

internal class ProvidersTabItemContentType(
    private val contentType: (JsonElement) -> Any?,
    private val items: List<JsonElement>,
) : (Int) -> Any? {
    override fun invoke(i: Int) = contentType(items[i])
}
