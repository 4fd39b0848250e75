/*
 * Label for a row that switches between two texts as the shared showPicker flag changes.
 */
package com.quaravik.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class RulesPickerLabel(private val showPicker: MutableState<Boolean>) {
    @Composable
    operator fun invoke(scope: RowScope) {
        // Reading showPicker.value here recomposes the label whenever the flag flips.
        Text(if (showPicker.value) "Close picker" else "Add from observed")
    }
}
