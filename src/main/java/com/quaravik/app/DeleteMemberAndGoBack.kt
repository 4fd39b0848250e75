/*
 * Deletes the member, then pops the back stack; on failure it stays put and toasts the exception
 * message.
 */
package com.quaravik.app

import androidx.navigation.NavHostController

suspend fun deleteMemberAndGoBack(id: String, nav: NavHostController) {
    try {
        Api.call("DELETE", "/members/$id")
        nav.popBackStack()
    } catch (e: Exception) {
        Tx.toast("Failed: ${e.message}")
    }
}
