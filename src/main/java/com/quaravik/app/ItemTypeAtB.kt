/*
 * Applies contentType to items[index], so an index outside the list throws.
 */
package com.quaravik.app

class ItemTypeAtB(private val contentType: (Any?) -> Any?, private val items: List<*>) : (Int) -> Any? { override fun invoke(index: Int): Any? = contentType(items[index]) }
