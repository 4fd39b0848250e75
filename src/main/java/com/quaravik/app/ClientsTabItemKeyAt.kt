package com.quaravik.app

/** Maps a list index to the key of the item at that index. */
class ClientsTabItemKeyAt(
    private val key: Function1<Any, Any>,
    private val items: List<Any>,
) : Function1<Int, Any?> {

    /**
     * Throws when index is outside items; the key comes from the item there.
     */
    override fun invoke(index: Int) = key(items[index])
}
