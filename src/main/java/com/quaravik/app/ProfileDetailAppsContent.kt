/*
 * Renders one app group card for a profile, with a header row holding the group name and a control
 * that sets one action for every app in the group. Below it, a collapsed card shows a sorted
 * summary of app labels, and an open card shows one row per app with its own control. Every change
 * goes through putProfileApps with the shared scope, id and reloadState, as a map from app key to
 * the chosen action.
 */
package com.quaravik.app

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.JsonObject

/** 分组卡片：头部批量设置；折叠时显示应用名摘要，展开时逐个应用设置。 */
@Composable
internal fun ProfileDetailAppsContent(
    isOpen: Boolean,
    apps: List<JsonObject>?,
    group: String?,
    uniform: String,
    scope: CoroutineScope,
    id: String,
    reloadState: androidx.compose.runtime.MutableIntState,
    currentApps: JsonObject,
    defaultAct: String
) {
    Column(Modifier.padding(6.dp)) {
        // 折叠头：左侧分组名；右侧批量设置按钮。
        Row(Modifier.fillMaxWidth().padding(start = 12.dp, top = 10.dp, end = 10.dp, bottom = 10.dp), verticalAlignment = Alignment.CenterVertically) {
            // The group and apps parameters are force-unwrapped, so a null value throws, and the
            // caller must pass both as non-null.
            Text(group!!, Modifier.weight(1f), fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleMedium)
            // Choosing "MIXED" is ignored, so only a concrete action is written, and it is sent
            // for every app key in the group.
            Seg(uniform, mixed = uniform == "MIXED", onSet = { if (it != "MIXED") putProfileApps(scope, id, reloadState, apps!!.associate { a -> str(a, "key") to it }) })
        }
        if (!isOpen) {
            // Labels are sorted and joined, so for example "Mail" and "Chat" show as "Chat ·
            // Mail".
            Text(
                apps!!.sortedBy { str(it, "label") }.joinToString(" · ") { str(it, "label") },
                Modifier.padding(start = 12.dp, end = 12.dp, bottom = 10.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp, fontWeight = FontWeight.Medium
            )
        } else {
            Column(Modifier.padding(start = 8.dp, end = 8.dp, bottom = 8.dp)) {
                // The same label sort as the summary keeps the open rows in the same order as the
                // collapsed text.
                apps!!.sortedBy { str(it, "label") }.forEach { a ->
                    HorizontalDivider(color = MaterialTheme.colorScheme.outline.copy(alpha = .5f))
                    Row(Modifier.fillMaxWidth().padding(horizontal = 4.dp, vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                        Text(str(a, "label"), Modifier.weight(1f), fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                        val cur = profileActionOf(currentApps, defaultAct, str(a, "key"))
                        // Only this app's key is sent, so the other apps in the group are left out
                        // of this update.
                        Seg(cur, compact = true, onSet = { putProfileApps(scope, id, reloadState, mapOf(str(a, "key") to it)) })
                    }
                }
            }
        }
    }
}
