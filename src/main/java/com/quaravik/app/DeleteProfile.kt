package com.quaravik.app

import androidx.compose.runtime.MutableState
import androidx.navigation.NavHostController

/**
 * Order matters: the catalog refresh runs only after the delete succeeds, and the screen is popped
 * last. Any failure leaves the user here with the error shown.
 */
internal suspend fun deleteProfile(
    id: String,
    nav: NavHostController,
    deleteError: MutableState<String>
) {
    try {
        Api.call("DELETE", "/profiles/$id")
        // Refresh the cached catalogs so the deleted profile disappears from lists
        Api.catalogs(true)
        // If the catalog refresh throws after a successful delete, the profile is already gone but
        // the screen stays and shows the error.
        nav.popBackStack()
    } catch (e: Exception) {
        // Falls back to fixed text when the exception carries no message.
        deleteError.value = e.message ?: "delete failed"
    }
}
