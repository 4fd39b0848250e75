package com.quaravik.app

/**
 * File-private, so these tones are usable only within this file.
 */
private enum class AlertTone {
    EYE,
    WARN,
    OK,
    BAD
}
