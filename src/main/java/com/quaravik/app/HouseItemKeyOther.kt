/*
 * Turns an item-based key function into an index-based lookup over items.
 */
package com.quaravik.app

internal class HouseItemKeyOther(private val key: (Any?) -> Any, private val items: List<*>) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
