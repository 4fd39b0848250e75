package com.quaravik.app

/** Default content type for list items: none. */
object ClientsTabItemDefaultContentType : Function1<Any?, Any?> {

    /**
     * Returning null for every item gives all items the same content type.
     */
    override fun invoke(item: Any?) = null
}
