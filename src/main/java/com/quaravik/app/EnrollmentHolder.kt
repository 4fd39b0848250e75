package com.quaravik.app

// Holds enrollment credentials in memory for the running process.
object EnrollmentHolder {
    /**
     * These are plain mutable fields with no locking, and nothing here persists them.
     */
    var username: String = ""
    var password: String = ""
    var totpSecret: String = ""

    fun clear() { username = ""; password = ""; totpSecret = "" }
}
