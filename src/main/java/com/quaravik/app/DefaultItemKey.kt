/*
 * Maps every item, null included, to a null key.
 */
package com.quaravik.app

object DefaultItemKey : (Any?) -> Void? { override fun invoke(item: Any?): Void? = null }
