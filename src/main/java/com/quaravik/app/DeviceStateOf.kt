package com.quaravik.app

import kotlinx.serialization.json.JsonObject

// The first matching condition wins: approval, failed auth, pause, bypass, then study.
fun deviceStateOf(d: JsonObject): DeviceState = when {
    // An unapproved device is NEW even if its auth failed or it is blocked, since this check runs
    // first.
    !bool(d, "approved") -> DeviceState.NEW
    str(d, "auth_state") == "FAILED" -> DeviceState.QUARANTINED
    bool(d, "is_blocked") -> DeviceState.PAUSED
    // Bypass only yields FULL for approved, unblocked devices, so a paused device stays PAUSED.
    bool(d, "bypass") -> DeviceState.FULL
    str(d, "study_state") == "ACTIVE" -> DeviceState.STUDY
    else -> DeviceState.ALLOWED
}
