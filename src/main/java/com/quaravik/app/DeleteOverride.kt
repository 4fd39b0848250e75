package com.quaravik.app

import kotlinx.serialization.json.JsonObject

/** DELETE /overrides/{id} — remove an exception. */
suspend fun deleteOverride(m: JsonObject) {
    // The id comes from the extra_override_id field and is placed into the path as-is.
    Api.call("DELETE", "/overrides/${m.str("extra_override_id")}")
}
