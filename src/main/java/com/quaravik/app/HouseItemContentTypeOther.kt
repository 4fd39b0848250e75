package com.quaravik.app

/**
 * Same index-to-content-type mapping, used for a second list.
 */
internal class HouseItemContentTypeOther(private val contentType: (Any?) -> Any?, private val items: List<*>) : (Int) -> Any? {
    override fun invoke(p1: Int): Any? = contentType(items[p1])
}
