/*
 * Draws a full-width Add button as a lazy list item; a click sets the shared showAdd flag to true.
 */
package com.quaravik.app

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Add button that opens the add dialog.
class DdnsAddButton(private val showAdd: MutableState<Boolean>) {
    @Composable
    operator fun LazyItemScope.invoke() {
        // The click lambda is remembered, so recomposition keeps the same instance, which captures
        // the showAdd held since construction.
        Button(
            onClick = remember { { showAdd.value = true } },
            modifier = Modifier.fillMaxWidth().padding(bottom = 8.dp),
        ) {
            Text("Add")
        }
    }
}
