package com.quaravik.app

// Emoji shown for each device icon key.
val deviceIconEmoji: Map<String, String> = mapOf(
    "phone" to "📱", "tablet" to "📱", "laptop" to "💻", "desktop" to "🖥️",
    "tv" to "📺", "console" to "🎮", "camera" to "📷", "speaker" to "🔊",
    "sensor" to "🌡️", "printer" to "🖨️", "home" to "🏠", "work" to "💼",
    "boy" to "👦", "girl" to "👧", "man" to "👨", "woman" to "👩",
    "generic" to "❔",
)
