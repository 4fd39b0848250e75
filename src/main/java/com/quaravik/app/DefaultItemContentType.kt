/*
 * Maps every item, null included, to a null content type.
 */
package com.quaravik.app

object DefaultItemContentType : (Any?) -> Void? { override fun invoke(item: Any?): Void? = null }
