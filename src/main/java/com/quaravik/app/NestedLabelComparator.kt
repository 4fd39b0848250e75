/*
 * Sorts JSON objects by comparing the value str extracts from each object's top-level label field
 * with compareValues.
 */
package com.quaravik.app

import kotlinx.serialization.json.JsonObject

public class NestedLabelComparator : Comparator<JsonObject> {
    override fun compare(first: JsonObject, second: JsonObject): Int {
        return compareValues(str(first, "label"), str(second, "label"))
    }
}
