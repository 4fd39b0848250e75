/*
 * Orders JSON objects by the value str reads from each one's label field, using compareValues'
 * natural ordering.
 */
package com.quaravik.app

import kotlinx.serialization.json.JsonObject

public class LabelComparator : Comparator<JsonObject> {
    override fun compare(first: JsonObject, second: JsonObject): Int {
        return compareValues(str(first, "label"), str(second, "label"))
    }
}
