package com.quaravik.app

/** Maps a list index to the content type of the item at that index. */
class ClientsTabItemContentTypeAt(
    private val contentType: Function1<Any, Any>,
    private val items: List<Any>,
) : Function1<Int, Any?> {

    /**
     * Throws when index is outside items; the type comes from the item there.
     */
    override fun invoke(index: Int) = contentType(items[index])
}
