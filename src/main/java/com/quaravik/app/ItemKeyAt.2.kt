package com.quaravik.app

/**
 * Adapts a per-item key function to a per-index lookup over items.
 */
class ItemKeyAt(
    val key: (Any?) -> Any?,
    val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return key(items[index])
    }
}
