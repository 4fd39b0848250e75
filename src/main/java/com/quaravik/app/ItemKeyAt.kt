/*
 * Applies key to items[index], so an index outside the list throws.
 */
package com.quaravik.app

class ItemKeyAt(private val key: (Any?) -> Any?, private val items: List<*>) : (Int) -> Any? { override fun invoke(index: Int): Any? = key(items[index]) }
