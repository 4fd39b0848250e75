package com.quaravik.app

/**
 * The tone of an alert row, chosen by AlertsScreen from the event type.
 */
internal enum class AlertTone {
    EYE,
    WARN,
    OK,
    BAD
}
