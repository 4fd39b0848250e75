/*
 * Sends a DELETE for the package id and pops the back stack only if that call succeeds; failures
 * are silently dropped.
 */
package com.quaravik.app

import androidx.navigation.NavHostController

suspend fun deletePackageAndGoBack(id: String, nav: NavHostController) {
    try {
        Api.call("DELETE", "/packages/$id")
    } catch (e: Exception) {
        return
    }
    try {
        nav.popBackStack()
    } catch (e: Exception) {
        // ignore
    }
}
