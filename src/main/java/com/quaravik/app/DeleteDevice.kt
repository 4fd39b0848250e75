/*
 * Sends a DELETE for the device and pops the back stack only if the request succeeds.
 */
package com.quaravik.app

import androidx.navigation.NavHostController

suspend fun deleteDevice(id: String, nav: NavHostController) {
    try { Api.call("DELETE", "/devices/$id") } catch (e: Exception) { return }
    try { nav.popBackStack() } catch (e: Exception) {}
}
