package com.quaravik.app

import androidx.compose.runtime.MutableIntState
import kotlinx.serialization.json.JsonObject

/**
 * Coroutine body of the group delete handler: deletes the group, then bumps the reload counter.
 */
internal class GroupsScreenDeleteJob(
    private val g: JsonObject,
    private val reload: MutableIntState
) {
    /** Runs the coroutine body. */
    suspend operator fun invoke() {
        try {
            Api.call("DELETE", "/groups/${str(g, "id")}")
        } catch (e: Exception) {
            // A failed delete returns before the counter bump, so the list is not reloaded and the
            // group stays shown.
            return
        }
        setGroupsScreenReload(reload, groupsScreenReload(reload) + 1)
    }
}

internal fun groupsScreenReload(s: MutableIntState): Int = s.intValue
internal fun setGroupsScreenReload(s: MutableIntState, v: Int) { s.intValue = v }
