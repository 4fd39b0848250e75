/*
 * Shows a dialog that adds a new member, or edits one when an existing JSON object is given, with
 * fields for name, icon and birth year. Each field lives in remembered state seeded from that
 * object. Pressing OK launches saveMemberJob in the dialog's coroutine scope and passes it the
 * state holders, so it can read the values and set an error shown under the fields.
 */
package com.quaravik.app

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject

@Composable
fun MemberEditDialog(existing: JsonObject?, onDone: () -> Unit, onDismiss: () -> Unit) {
    val name = remember { mutableStateOf(existing?.str("name") ?: "") }
    // A missing or empty stored icon falls back to "boy".
    val icon = remember { mutableStateOf(existing?.str("icon")?.ifEmpty { null } ?: "boy") }
    // Birth year is shown only when it is a positive number
    val birthYear = remember {
        mutableStateOf(existing?.int("birth_year")?.takeIf { it > 0 }?.toString() ?: "")
    }
    // Starts empty, so the error text below the fields stays hidden until saveMemberJob sets a
    // message.
    val error = remember { mutableStateOf("") }
    // Coroutines launched here are cancelled when the dialog leaves composition, which includes
    // any save still running.
    val scope = rememberCoroutineScope()
    // A null existing object picks the "members.add" title, and any other value picks
    // "access.rename".
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(t(if (existing == null) "members.add" else "access.rename")) },
        text  = {
            Column {
                OutlinedTextField(
                    value = name.value, onValueChange = { name.value = it; },
                    label = { Text(t("member.name")) }, singleLine = true,
                    modifier = Modifier.fillMaxWidth()
                )
                Spacer(Modifier.height(8.dp))
                // Each option pairs the stored key with a label of emoji plus key. A key missing
                // from deviceIconEmoji gets an empty emoji, giving " boy".
                DropdownField(
                    label = t("member.icon"), value = icon.value,
                    options = listOf("boy","girl","man","woman").map { it to "${deviceIconEmoji[it] ?: ""} $it" },
                    onChange = { icon.value = it }
                )
                Spacer(Modifier.height(8.dp))
                // Input keeps only digits and is cut to four, so "19a85x7" becomes "1985".
                OutlinedTextField(
                    value = birthYear.value, onValueChange = { birthYear.value = it.filter(Char::isDigit).take(4) },
                    label = { Text(t("member.birthyear")) }, singleLine = true,
                    modifier = Modifier.fillMaxWidth()
                )
                if (error.value.isNotEmpty()) Text(error.value, color = MaterialTheme.colorScheme.error, fontSize = 13.sp)
            }
        },
        confirmButton = {
            TextButton(
                onClick = {
                    scope.launch {
                        // OK is enabled only while the name has non-blank text.
                        saveMemberJob(existing, onDone, error, name, icon, birthYear)
                    }
                },
                enabled = name.value.isNotBlank()
            ) { Text("OK") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text(t("common.cancel")) } }
    )
}
