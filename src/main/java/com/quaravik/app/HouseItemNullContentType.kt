/*
 * A content-type function that gives null for every item, whatever it holds.
 */
package com.quaravik.app

internal object HouseItemNullContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?) = null
}
