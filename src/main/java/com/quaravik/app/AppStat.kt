/*
 * Holds an app's identifier, label, total count and blocked count.
 */
package com.quaravik.app

data class AppStat(
    val app: String,
    val label: String,
    val count: Int,
    val blocked: Int,
)
