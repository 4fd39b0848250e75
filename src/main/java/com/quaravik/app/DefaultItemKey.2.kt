package com.quaravik.app

// Default content type for list items: always null
val DefaultItemContentType = object : (Any?) -> Any? {
    // Every item gets the same null content type.
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
