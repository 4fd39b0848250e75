package com.quaravik.app

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.navigation.NavHostController
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.buildJsonObject

/** Confirm button of the add-device dialog: creates the device, then opens it by id. */
internal class HouseScreenAddButton(
    private val scope: CoroutineScope,
    private val nav: NavHostController,
    private val name: MutableState<String>,
    private val showAdd: MutableState<Boolean>,
    private val icon: MutableState<String>,
    private val profileId: MutableState<String>,
    private val groupId: MutableState<String>,
    private val reload: MutableIntState
) {
    /** Renders the button; it is enabled only while the name is not blank. */
    @Composable fun invoke() {
        // Keyed only on scope and nav; the state holders are read when clicked, so it sees current
        // field values.
        val onClick: () -> Unit = remember(scope, nav) {
            {
                // The dialog closes before the request starts; a failed create shows a toast.
                setHouseScreenShowAdd(showAdd, false)
                scope.launch {
                    try {
                        // On any failure nothing navigates.
                        val res = Api.call("POST", "/devices", buildJsonObject {
                            put("name", jstr(houseScreenName(name).trim()))
                            put("display_icon", jstr(houseScreenIcon(icon)))
                            put("profile_id", jstr(houseScreenProfileId(profileId)))
                            put("group_id", jstr(houseScreenGroupId(groupId)))
                        })
                        // The counter is bumped before navigating so the house list refetches and
                        // includes the new device on return.
                        setHouseScreenReload(reload, houseScreenReload(reload) + 1)
                        nav.navigate("device/${str(res, "id")}")
                    } catch (e: Exception) { Tx.toast("Failed: ${e.message}") }
                }
            }
        }
        // A whitespace-only name keeps the button disabled, matching the trim applied to the sent
        // name.
        TextButton(onClick = onClick, enabled = houseScreenName(name).isNotBlank()) {
            Text("Add")
        }
    }
}
