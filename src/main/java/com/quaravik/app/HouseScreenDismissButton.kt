package com.quaravik.app

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

/** Dismiss button of the add-device dialog. */
internal class HouseScreenDismissButton(
    private val showAdd: MutableState<Boolean>
) {
    /** Renders the button; clicking it closes the dialog. */
    @Composable fun invoke() {
        // Remembered with no keys, so this lambda keeps the first showAdd it was given.
        val onClick: () -> Unit = remember { { setHouseScreenShowAdd(showAdd, false) } }
        // Only hides the dialog; the typed field values are left as they are.
        TextButton(onClick = onClick) {
            Text("Later")
        }
    }
}
