package com.quaravik.app

// Per-device status: a translation key for its label and an emoji.
enum class DeviceState(val labelKey: String, val emoji: String) {
    /**
     * labelKey is a lookup key, not display text. The emoji is kept as a literal.
     */
    ALLOWED("status.allowed", "🟢"),
    PAUSED("status.paused", "⏸"),
    STUDY("status.study", "📚"),
    SLEEPING("status.sleeping", "🌙"),
    BLOCKED("status.blocked", "⛔"),
    FULL("status.full", "🔓"),
    NEW("status.new", "✨"),
    /**
     * This emoji carries a variation selector, so the string is two chars long, not one.
     */
    QUARANTINED("status.quarantined", "⚠️"),
    PRAYER("status.prayer", "🕌"),
    TRUSTED("status.trusted", "🤝"),
    LIMITED("status.limited", "⏳"),
}
