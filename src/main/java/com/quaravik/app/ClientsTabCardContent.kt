/*
 * Renders one client's card from a JSON object: a name and role header, an MFA and last-login
 * line, and, for roles other than SUPER_ADMIN, an active toggle and three action buttons. Each
 * action launches an Api.call on the caller's scope. Toggle and reset bump the shared reload
 * counter afterwards. Permissions and enroll write into caller-owned state instead.
 */
package com.quaravik.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject

@Composable
internal fun ColumnScope.ClientsTabCardContent(
    u: JsonObject,
    scope: CoroutineScope,
    reload: MutableIntState,
    permsFor: MutableState<JsonObject?>,
    enrollment: MutableState<JsonObject?>,
) {
    Column(Modifier.padding(12.dp)) {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
            Text(str(u, "username"), fontWeight = FontWeight.SemiBold)
            Text(str(u, "role"), style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.primary)
        }
        // With mfa_enabled true and mfa_type "TOTP", this reads "MFA TOTP · last login …". An
        // empty last_login_at shows as "never".
        Text(
            "${if (bool(u, "mfa_enabled")) "MFA ${str(u, "mfa_type")}" else "no MFA"} · last login ${str(u, "last_login_at").ifEmpty { "never" }}",
            style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        // The super admin account cannot be deactivated or edited from here
        if (str(u, "role") != "SUPER_ADMIN") {
            ToggleRow("Active", bool(u, "is_active")) {
                clientsTabToggleActive(scope, u, reload)
            }
            Row(verticalAlignment = Alignment.Top) {
                TextButton({ clientsTabShowPermissions(u, permsFor) }, content = { PermissionsButton() })
                TextButton({ clientsTabReset(scope, u, reload) }, content = { ResetMfaButton() })
                TextButton({ clientsTabEnroll(scope, u, enrollment) }, content = { EnrollButton() })
            }
        }
    }
}

private fun clientsTabToggleActive(scope: CoroutineScope, u: JsonObject, reload: MutableIntState) {
    // The PATCH sends the negation of the is_active value in this card's copy of u. runCatching
    // discards any failure, and reload is incremented either way, so the list refetches even when
    // the call failed.
    scope.launch { runCatching { Api.call("PATCH", "/admin/clients/${str(u, "id")}", mapOf("is_active" to !bool(u, "is_active"))) }; reload.intValue++ }
}

/**
 * This only records which client was chosen. Whatever observes permsFor decides what to show.
 */
private fun clientsTabShowPermissions(u: JsonObject, permsFor: MutableState<JsonObject?>) { permsFor.value = u }

private fun clientsTabReset(scope: CoroutineScope, u: JsonObject, reload: MutableIntState) {
    // As with the toggle, reload increments whether or not the reset succeeded.
    scope.launch { runCatching { Api.call("POST", "/admin/clients/${str(u, "id")}/reset-mfa") }; reload.intValue++ }
}

// The reply is the enrollment the onboard dialog shows.
private fun clientsTabEnroll(scope: CoroutineScope, u: JsonObject, enrollment: MutableState<JsonObject?>) {
    // The enrollment is set only when the call returns. On failure the previous value stays,
    // nothing is shown, and no reload is triggered.
    scope.launch { runCatching { enrollment.value = Api.call("POST", "/admin/clients/${str(u, "id")}/enroll") } }
}

@Composable private fun PermissionsButton() = Text("Permissions")
@Composable private fun ResetMfaButton() = Text("Reset MFA")
@Composable private fun EnrollButton() = Text("Enroll")
