package com.quaravik.app

import androidx.compose.runtime.MutableIntState
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject

/**
 * Coroutine body of the assign-to-member handler: sets the device's member, ignoring failures,
 * then bumps the reload counter.
 */
internal class HouseScreenAssignMemberJob(
    private val dev: JsonObject,
    private val member: JsonObject,
    private val reload: MutableIntState
) {
    /** Runs the coroutine body. */
    suspend operator fun invoke() {
        try {
            // Catches Throwable, so cancellation is swallowed too and the reload below still runs.
            Api.call("PATCH", "/devices/${str(dev, "id")}", buildJsonObject { put("member_id", jstr(str(member, "id"))) })
        } catch (e: Throwable) {
        }
        // Runs whether or not the patch succeeded, so the list always refetches and shows the
        // server's actual member.
        setHouseScreenReload(reload, houseScreenReload(reload) + 1)
    }
}
