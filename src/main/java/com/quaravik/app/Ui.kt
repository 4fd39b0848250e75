/*
 * Holds the shared building blocks of the screens: load and error boxes, headings, cards and rows,
 * status pills, budget bars, input controls and dialogs. Most pieces read
 * MaterialTheme.colorScheme or spruceAccents() at composition time, so the same code works in the
 * light and dark themes. The pieces hold no state between each other. The callbacks only report a
 * picked or toggled value to the caller, who owns the state. The exception is DropdownField, which
 * keeps its own menu-open flag. Tx lets non-composable code, such as coroutines, show toasts once
 * an application context has been stored in it.
 */
package com.quaravik.app

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.automirrored.outlined.KeyboardArrowLeft
import androidx.compose.material.icons.automirrored.outlined.KeyboardArrowRight
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.ArrowDropDown
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.FilterList
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.serialization.json.JsonObject

// Shared composables and helpers of the screens (the Spruce look: pine primary, leaf/ochre/coral accents).

private val PillShape = RoundedCornerShape(999.dp)

/** Short toasts from coroutines; AppRoot sets the application context. */
object Tx {
    // Volatile, so a context written on one thread is seen by coroutines on other threads. While
    // it is null, every toast is silently dropped.
    @Volatile var app: Context? = null
    fun toast(msg: String) {
        val c = app ?: return
        // Toasts must be shown from a Looper thread, so the call is posted to the main looper. The
        // local c keeps the context even if app is cleared before the post runs.
        Handler(Looper.getMainLooper()).post { Toast.makeText(c, msg, Toast.LENGTH_SHORT).show() }
    }
}

fun toastOk(msg: String) = Tx.toast(msg)

/** 45 -> "45m", 120 -> "2h", 135 -> "2h 15m"; below 0 reads as 0. */
fun Int.minutesLabel(): String {
    // Negative input is clamped first. For example, -5 gives "0m", 59 gives "59m" and 60 gives
    // "1h".
    val m = coerceAtLeast(0)
    return when { m < 60 -> "${m}m"; m % 60 == 0 -> "${m / 60}h"; else -> "${m / 60}h ${m % 60}m" }
}
/**
 * The extension and this plain function would both compile to minutesLabel(int) on the JVM.
 * JvmName gives this one a distinct name so both can exist.
 */
@JvmName("minutesLabelOf") fun minutesLabel(m: Int): String = m.minutesLabel()

// ── Load, error and headings ──

@Composable
fun ErrorBox(message: String, onRetry: () -> Unit) {
    // Centers the message and a retry button in the whole space. The caller decides what retry
    // does, usually bumping a reload counter.
    Column(Modifier.fillMaxSize().padding(24.dp), verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally) {
        Text(message, color = MaterialTheme.colorScheme.error, textAlign = TextAlign.Center)
        Spacer(Modifier.height(12.dp))
        OutlinedButton(onRetry) { Text(t("common.retry")) }
    }
}

@Composable
fun LoadingBox() {
    Box(Modifier.fillMaxSize().padding(32.dp), contentAlignment = Alignment.Center) {
        CircularProgressIndicator(color = MaterialTheme.colorScheme.primary)
    }
}

@Composable
fun PageTitle(text: String, small: Boolean = false) {
    // Serif, like the theme's headlines. The small flag drops the size from 28 sp to 22 sp.
    Text(text, fontFamily = FontFamily.Serif, fontWeight = FontWeight.Medium, fontSize = if (small) 22.sp else 28.sp,
        color = MaterialTheme.colorScheme.onBackground)
}

@Composable
fun Lead(text: String) {
    Text(text, Modifier.padding(top = 4.dp), fontSize = 14.sp, lineHeight = 20.sp,
        color = MaterialTheme.colorScheme.onSurfaceVariant)
}

@Composable
fun EyebrowBack(label: String, onBack: () -> Unit) {
    val c = MaterialTheme.colorScheme.primary
    // Clipping before clickable keeps the press ripple inside the pill. Padding applied after
    // clickable keeps the padded area inside the touch target. There is no start padding, so the
    // arrow sits flush with the page margin.
    Row(Modifier.clip(PillShape).clickable(onClick = onBack).padding(end = 8.dp, top = 4.dp, bottom = 4.dp),
        verticalAlignment = Alignment.CenterVertically) {
        Icon(Icons.AutoMirrored.Outlined.KeyboardArrowLeft, null, Modifier.size(18.dp), tint = c)
        Text(label, fontSize = 13.5.sp, fontWeight = FontWeight.SemiBold, color = c)
    }
}

@Composable
fun SecLabel(text: String, modifier: Modifier = Modifier) {
    // Uses the fixed grey HgInk3 rather than a scheme color, so the label looks the same in light
    // and dark.
    Text(text.uppercase(), modifier, fontSize = 12.sp, fontWeight = FontWeight.SemiBold, letterSpacing = 1.2.sp, color = HgInk3)
}

/** Back arrow, title and optional actions. Two overloads: a trailing lambda alone means onBack. */
@Composable
fun ScreenHeader(title: String, onBack: () -> Unit, actions: @Composable RowScope.() -> Unit) {
    // The title's weight takes all leftover width, which pushes the actions to the right edge. A
    // long title is cut to one line with an ellipsis.
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        IconButton(onBack) { Icon(Icons.AutoMirrored.Outlined.ArrowBack, t("common.back")) }
        Text(title, Modifier.weight(1f), style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.SemiBold,
            maxLines = 1, overflow = TextOverflow.Ellipsis)
        actions()
    }
}

@Composable
fun ScreenHeader(title: String, onBack: () -> Unit) = ScreenHeader(title, onBack) {}

// ── Cards and rows ──

@Composable
fun SectionCard(title: String, content: @Composable ColumnScope.() -> Unit) {
    // A titled card: the title sits 8 dp above the caller's content, all inside 16 dp of padding.
    ProtoCard(Modifier.padding(vertical = 6.dp), 18) {
        Column(Modifier.padding(16.dp)) {
            Text(title, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
            Spacer(Modifier.height(8.dp))
            content()
        }
    }
}

/** Full-width surface card; the content pads itself. `cornerRadius` overrides `radius`. */
@Composable
fun ProtoCard(
    modifier: Modifier = Modifier,
    radius: Int = 18,
    onClick: (() -> Unit)? = null,
    cornerRadius: Dp? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    // For example, radius 14 with cornerRadius 4.dp gives 4 dp corners. Without cornerRadius, the
    // corners are 14 dp.
    val shape = RoundedCornerShape(cornerRadius ?: radius.dp)
    val colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface)
    val elevation = CardDefaults.cardElevation(defaultElevation = 1.dp)
    // The clickable Card overload is used only when a handler exists, so a plain card gets no
    // ripple or click semantics.
    if (onClick != null) Card(onClick, modifier.fillMaxWidth(), shape = shape, colors = colors, elevation = elevation, content = content)
    else Card(modifier.fillMaxWidth(), shape = shape, colors = colors, elevation = elevation, content = content)
}

@Composable
fun ProtoText(text: String) {
    Text(text, Modifier.padding(14.dp), fontSize = 13.5.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
}

@Composable
fun ProtoRow(
    icon: ImageVector,
    title: String,
    sub: String = "",
    trailing: (@Composable () -> Unit)? = null,
    onClick: (() -> Unit)? = null,
) {
    // The icon tile uses the leaf fill and ink. The title keeps to one line, and the subtitle row
    // is left out when it is empty.
    val a = spruceAccents()
    ProtoCard(Modifier.padding(bottom = 10.dp), 18, onClick) {
        Row(Modifier.padding(horizontal = 14.dp, vertical = 12.dp), verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.size(40.dp).background(a.leafSoft, RoundedCornerShape(12.dp)), contentAlignment = Alignment.Center) {
                Icon(icon, null, Modifier.size(22.dp), tint = a.leafInk)
            }
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                Text(title, fontSize = 15.5.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                if (sub.isNotEmpty()) Text(sub, fontSize = 12.5.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            // The gap is added only with a trailing slot, so a row without one ends flush.
            if (trailing != null) { Spacer(Modifier.width(8.dp)); trailing() }
        }
    }
}

// Typed, so the composable lambda survives the `?:` in HubRow.
private val ChevronSlot: @Composable () -> Unit = { Chevron() }

/** Settings-hub row: a ProtoRow that shows a chevron when it is tappable and has no trailing. */
@Composable
fun HubRow(
    icon: ImageVector,
    title: String,
    sub: String,
    trailing: (@Composable () -> Unit)? = null,
    onClick: (() -> Unit)? = null,
) = ProtoRow(icon, title, sub, trailing ?: if (onClick != null) ChevronSlot else null, onClick)

@Composable
fun ToggleRow(label: String, checked: Boolean, sub: String = "", onChange: (Boolean) -> Unit) {
    // A tap anywhere on the row reports the inverse of checked. The switch itself reports through
    // the same callback, and nothing changes until the caller updates checked.
    Row(Modifier.fillMaxWidth().clickable { onChange(!checked) }.padding(vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(label, fontSize = 15.sp, fontWeight = FontWeight.Medium)
            if (sub.isNotEmpty()) Text(sub, fontSize = 12.5.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        Spacer(Modifier.width(12.dp))
        SpruceSwitch(checked, onChange)
    }
}

@Composable
fun SpruceSwitch(checked: Boolean, onChange: (Boolean) -> Unit) {
    // The checked track uses the current leaf accent. The unchecked track uses the scheme's
    // surfaceVariant.
    Switch(checked, onChange, colors = SwitchDefaults.colors(checkedThumbColor = Color.White,
        checkedTrackColor = spruceAccents().leaf, uncheckedTrackColor = MaterialTheme.colorScheme.surfaceVariant))
}

@Composable
fun Chevron() {
    // Fixed grey tint and no content description, so the icon is purely decorative.
    Icon(Icons.AutoMirrored.Outlined.KeyboardArrowRight, null, tint = HgInk3)
}

@Composable
fun AvatarTile(icon: ImageVector) {
    // A 48 dp rounded tile with the leaf fill behind a 24 dp icon.
    val a = spruceAccents()
    Surface(Modifier.size(48.dp), shape = RoundedCornerShape(14.dp), color = a.leafSoft) {
        Box(contentAlignment = Alignment.Center) { Icon(icon, null, Modifier.size(24.dp), tint = a.leafInk) }
    }
}

/** Device status: glyph and label, tinted leaf (fine), ochre (restricted) or coral (cut off). */
@Composable
fun StatusPill(state: DeviceState) {
    val a = spruceAccents()
    // Allowed, trusted and full states get leaf. Paused, blocked and quarantined get coral. Any
    // other state falls to ochre.
    val (bg, fg) = when (state) {
        DeviceState.ALLOWED, DeviceState.TRUSTED, DeviceState.FULL -> a.leafSoft to a.leafInk
        DeviceState.PAUSED, DeviceState.BLOCKED, DeviceState.QUARANTINED -> a.coralSoft to a.coralInk
        else -> a.ochreSoft to a.ochreInk
    }
    Row(Modifier.background(bg, PillShape).padding(horizontal = 9.dp, vertical = 3.dp), verticalAlignment = Alignment.CenterVertically) {
        Icon(statusVector(state), null, Modifier.size(14.dp), tint = fg)
        Spacer(Modifier.width(4.dp))
        // The label comes from translating the state's labelKey, not from the enum name.
        Text(t(state.labelKey), fontSize = 12.sp, fontWeight = FontWeight.SemiBold, color = fg)
    }
}

@Composable
fun Pill(text: String) {
    // A neutral grey pill, used for tags that carry no status.
    Text(text, Modifier.background(MaterialTheme.colorScheme.surfaceVariant, PillShape).padding(horizontal = 8.dp, vertical = 2.dp),
        fontSize = 11.5.sp, fontWeight = FontWeight.SemiBold, color = MaterialTheme.colorScheme.onSurfaceVariant)
}

@Composable
fun RowCard(title: String, body: String, actions: @Composable RowScope.() -> Unit) {
    // Tighter 14 dp corners and 12 dp padding than the hub rows. The caller's actions sit in a
    // right-aligned row spaced 8 dp apart.
    ProtoCard(Modifier.padding(bottom = 8.dp), 14) {
        Column(Modifier.fillMaxWidth().padding(12.dp)) {
            Text(title, fontWeight = FontWeight.SemiBold)
            Text(body, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
            Row(Modifier.align(Alignment.End), horizontalArrangement = Arrangement.spacedBy(8.dp), content = actions)
        }
    }
}

@Composable
fun ActSecondary(text: String, onClick: () -> Unit) {
    // Outlined button for a secondary action.
    OutlinedButton(onClick) { Text(text) }
}

@Composable
fun ActDanger(text: String, onClick: () -> Unit) {
    // A text button with content tinted in the scheme's error color.
    TextButton(onClick, colors = ButtonDefaults.textButtonColors(contentColor = MaterialTheme.colorScheme.error)) { Text(text) }
}

@Composable
fun ColumnHeader(text: String, modifier: Modifier = Modifier) {
    // A section heading in the theme's titleMedium style, forced to semibold.
    Text(text, modifier, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
}

@Composable
fun ActHeader(text: String, onClick: () -> Unit) {
    // Tonal button with a plus icon, for adding items from a header.
    FilledTonalButton(onClick) {
        Icon(Icons.Outlined.Add, null, Modifier.size(16.dp))
        Spacer(Modifier.width(4.dp))
        Text(text)
    }
}

@Composable
fun Empty(text: String) {
    // Centered placeholder text for an empty list.
    Text(text, Modifier.fillMaxWidth().padding(24.dp), color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodyMedium, textAlign = TextAlign.Center)
}

/** One query-log entry: name, "app · device · time", and the verdict as a tinted pill. */
@Composable
fun LogRow(entry: JsonObject) {
    val a = spruceAccents()
    // Picks the pill colors from the verdict text. ALLOWED is leaf, BLOCKED is coral and
    // QUARANTINE is ochre. Any other non-empty verdict gets the danger color over a 12% tint of
    // itself.
    val verdict = entry.str("verdict")
    val (bg, fg) = when (verdict) {
        "ALLOWED" -> a.leafSoft to a.leafInk
        "BLOCKED" -> a.coralSoft to a.coralInk
        "QUARANTINE" -> a.ochreSoft to a.ochreInk
        else -> a.danger.copy(alpha = .12f) to a.danger
    }
    Row(Modifier.fillMaxWidth().padding(vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(entry.str("qname"), fontSize = 14.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // Empty parts are dropped before joining. For example, with no app_label, only device
            // and ts remain, joined by a single " · " and with no dangling separator.
            Text(listOf(entry.str("app_label"), entry.str("device"), entry.str("ts")).filter { it.isNotEmpty() }.joinToString(" · "),
                fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        // Without a verdict, no pill is drawn and the text column takes the full width.
        if (verdict.isNotEmpty()) Text(verdict, Modifier.padding(start = 8.dp).background(bg, PillShape).padding(horizontal = 8.dp, vertical = 2.dp),
            fontSize = 11.5.sp, fontWeight = FontWeight.SemiBold, color = fg)
    }
}

/** Daily budget: ochre bar, coral once used up (a limit of 0 counts as used up), and the time left. */
@Composable
fun BudgetBar(used: Int, limit: Int, modifier: Modifier = Modifier) {
    val a = spruceAccents()
    // For example, used 30 and limit 90 is not out. The bar reads one third, and the text is "1h"
    // followed by the translated suffix.
    val out = used >= limit
    Column(modifier.fillMaxWidth()) {
        LinearProgressIndicator(
            progress = { if (limit > 0) (used.toFloat() / limit).coerceIn(0f, 1f) else 1f },
            modifier = Modifier.fillMaxWidth().height(6.dp).clip(RoundedCornerShape(3.dp)),
            color = if (out) a.coral else a.ochre,
            trackColor = MaterialTheme.colorScheme.surfaceVariant,
            strokeCap = StrokeCap.Round,
        )
        // The remaining time is limit minus used, formatted by minutesLabel.
        Text(if (out) t("member.budget.exhausted") else "${minutesLabel(limit - used)} ${t("member.budget.left")}",
            Modifier.padding(top = 4.dp), fontSize = 12.sp, color = if (out) a.coralInk else MaterialTheme.colorScheme.onSurfaceVariant)
    }
}

// ── Status bits ──

@Composable
fun OkChip(text: String) {
    val a = spruceAccents()
    // A leaf-tinted pill for confirmed states.
    Text(text, Modifier.background(a.leafSoft, PillShape).padding(horizontal = 10.dp, vertical = 4.dp),
        fontSize = 12.sp, fontWeight = FontWeight.SemiBold, color = a.leafInk)
}

@Composable
fun AlertDot() {
    // A 10 dp coral circle, meant for a small status marker.
    Box(Modifier.size(10.dp).background(spruceAccents().coral, CircleShape))
}

@Composable
fun CheckSquircle(modifier: Modifier, color: Color) {
    // A corner size of 35 is a percentage of the box, so the outline sits between a square and a
    // circle. The check fills 70% of whatever size the caller's modifier gives.
    Box(modifier.border(2.dp, color, RoundedCornerShape(35)), contentAlignment = Alignment.Center) {
        Icon(Icons.Outlined.Check, null, Modifier.fillMaxSize(.7f), tint = color)
    }
}

@Composable
fun AlertIcon(icon: ImageVector, tint: Color) {
    // Fills the parent so the 20 dp icon stays centered in whatever box the caller provides.
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { Icon(icon, null, Modifier.size(20.dp), tint = tint) }
}

@Composable
fun PlainHint(text: String) {
    // Small grey note text with vertical padding.
    Text(text, Modifier.padding(vertical = 14.dp), fontSize = 12.5.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
}

@Composable
fun Callout(text: String) {
    val a = spruceAccents()
    // An ochre box with an info icon, for notes that need more attention than PlainHint gives.
    Row(Modifier.fillMaxWidth().background(a.ochreSoft, RoundedCornerShape(12.dp)).padding(12.dp),
        verticalAlignment = Alignment.CenterVertically) {
        Icon(Icons.Outlined.Info, null, Modifier.size(18.dp), tint = a.ochreInk)
        Spacer(Modifier.width(8.dp))
        Text(text, fontSize = 13.sp, color = a.ochreInk)
    }
}

// ── Inputs ──

@Composable
fun ProtoChip(label: String, selected: Boolean, onClick: () -> Unit) {
    val cs = MaterialTheme.colorScheme
    // A selected chip is filled with primary and has no border. An unselected chip uses the
    // surface color with a 1 dp outline.
    Surface(onClick = onClick, shape = PillShape, color = if (selected) cs.primary else cs.surface,
        border = if (selected) null else BorderStroke(1.dp, cs.outline)) {
        Text(label, Modifier.padding(horizontal = 14.dp, vertical = 8.dp), fontSize = 13.5.sp,
            fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal, color = if (selected) cs.onPrimary else cs.onSurface)
    }
}

@Composable
fun SearchField(value: String, placeholder: String = "Search…", onValueChange: (String) -> Unit) {
    // The clear button appears only while there is text. Clearing goes through onValueChange(""),
    // so the caller's state stays the source of truth.
    OutlinedTextField(
        value, onValueChange, Modifier.fillMaxWidth(), singleLine = true, shape = RoundedCornerShape(14.dp),
        placeholder = { Text(placeholder, color = MaterialTheme.colorScheme.onSurfaceVariant) },
        leadingIcon = { Icon(Icons.Outlined.Search, null) },
        trailingIcon = { if (value.isNotEmpty()) IconButton({ onValueChange("") }) { Icon(Icons.Outlined.Close, t("common.close")) } },
    )
}

@Composable
fun SearchField(value: String, onSearch: (String) -> Unit) = SearchField(value, onValueChange = onSearch)

/** Read-only field with a menu of (key, label) options; reports the picked key. An unknown value shows as is. */
@Composable
fun DropdownField(label: String, value: String, options: List<Pair<String, String>>, onChange: (String) -> Unit) {
    // The menu-open flag is remembered here, so callers hold only the selected key.
    var open by remember { mutableStateOf(false) }
    Box(Modifier.fillMaxWidth()) {
        // The field shows the label of the option whose key matches value. The change callback is
        // a no-op because the field is read-only.
        OutlinedTextField(options.firstOrNull { it.first == value }?.second ?: value, {}, Modifier.fillMaxWidth(), readOnly = true,
            label = { Text(label) }, trailingIcon = { Icon(Icons.Outlined.ArrowDropDown, null) }, singleLine = true)
        // Drawn after the text field, so this overlay sits on top and takes the taps that open the
        // menu.
        Box(Modifier.matchParentSize().clickable { open = true })
        DropdownMenu(open, { open = false }) {
            // Picking the option that is already selected only closes the menu, so onChange fires
            // only on a real change.
            options.forEach { (k, l) -> DropdownMenuItem(text = { Text(l) }, onClick = { open = false; if (k != value) onChange(k) }) }
        }
    }
}

@Composable
fun PineFab(label: String, modifier: Modifier = Modifier, onClick: () -> Unit) {
    // A pill-shaped primary button with a plus icon and a label, placed by the caller's modifier.
    ExtendedFloatingActionButton(onClick, modifier, shape = PillShape, containerColor = MaterialTheme.colorScheme.primary,
        contentColor = MaterialTheme.colorScheme.onPrimary) {
        Icon(Icons.Outlined.Add, null)
        Spacer(Modifier.width(6.dp))
        Text(label, fontWeight = FontWeight.SemiBold)
    }
}

@Composable
fun FilterIconButton(active: Boolean, onClick: () -> Unit) {
    // Primary tint when a filter is active, and muted otherwise.
    IconButton(onClick) {
        Icon(Icons.Outlined.FilterList, null,
            tint = if (active) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant)
    }
}

/** Allow/Block segments emitting "ALLOW"/"BLOCK"; with mixed set neither is highlighted. */
@Composable
fun Seg(value: String, mixed: Boolean = false, compact: Boolean = false, onSet: (String) -> Unit) {
    // The value is compared as-is. A value other than ALLOW or BLOCK lights neither segment, the
    // same as mixed.
    val a = spruceAccents()
    Row(Modifier.clip(RoundedCornerShape(8.dp)).background(MaterialTheme.colorScheme.surfaceVariant).padding(3.dp)) {
        listOf(Triple("ALLOW", "seg.allow", a.leaf), Triple("BLOCK", "seg.block", a.coral)).forEach { (k, key, c) ->
            val on = !mixed && value == k
            // Compact mode fixes each segment at 64 dp wide with less padding, so rows of these
            // line up.
            Box(Modifier.then(if (compact) Modifier.width(64.dp) else Modifier).clip(RoundedCornerShape(6.dp))
                .background(if (on) c else Color.Transparent).clickable { if (!on) onSet(k) }
                .padding(horizontal = if (compact) 4.dp else 14.dp, vertical = if (compact) 4.dp else 7.dp),
                contentAlignment = Alignment.Center) {
                Text(t(key), fontSize = if (compact) 12.sp else 13.sp, fontWeight = if (on) FontWeight.Bold else FontWeight.Medium,
                    color = if (on) Color.White else MaterialTheme.colorScheme.onSurfaceVariant, maxLines = 1)
            }
        }
    }
}

@Composable
fun SegTabs(labels: List<String>, selected: Int, onSelect: (Int) -> Unit) {
    // Each tab's weight is 1f, so all tabs share the width equally. Unlike Seg, tapping the
    // selected tab still calls onSelect.
    val cs = MaterialTheme.colorScheme
    Row(Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(cs.surfaceVariant).padding(3.dp)) {
        labels.forEachIndexed { i, l ->
            val on = i == selected
            Box(Modifier.weight(1f).clip(RoundedCornerShape(10.dp)).background(if (on) cs.surface else Color.Transparent)
                .clickable { onSelect(i) }.padding(vertical = 8.dp), contentAlignment = Alignment.Center) {
                Text(l, fontSize = 13.5.sp, fontWeight = if (on) FontWeight.SemiBold else FontWeight.Medium,
                    color = if (on) cs.primary else cs.onSurfaceVariant, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
        }
    }
}

/** Weekday toggles; bit i of the mask is weekday i from Monday. */
@Composable
fun DayChips(mask: Int, onChange: (Int) -> Unit) {
    // Scrolls sideways, so seven chips fit on narrow screens.
    Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        listOf("mon", "tue", "wed", "thu", "fri", "sat", "sun").forEachIndexed { i, d ->
            ProtoChip(t("day.$d"), mask and (1 shl i) != 0) { onChange(mask xor (1 shl i)) }
        }
    }
}

/** Picks a duration in minutes (0 = until turned off); the caller closes the dialog. */
@Composable
fun DurationDialog(title: String, options: List<Int>, onDismiss: () -> Unit, onPick: (Int) -> Unit) {
    // There is no confirm button, because tapping a row is the pick. onPick does not dismiss the
    // dialog, so the caller has to close it.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                options.forEach { m ->
                    Text(if (m == 0) "Until I turn it off" else minutesLabel(m),
                        Modifier.fillMaxWidth().clickable { onPick(m) }.padding(vertical = 12.dp), fontSize = 15.sp)
                }
            }
        },
        confirmButton = {},
        dismissButton = { TextButton(onDismiss) { Text(t("common.cancel")) } },
    )
}

@Composable
fun TText(key: String) = Text(t(key))

@Composable
fun LanguagePicker() {
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // One chip per Lang entry, selected when it equals LangState.current. A tap passes that
        // entry to LangState.set.
        Lang.entries.forEach { l -> ProtoChip(l.label, LangState.current == l) { LangState.set(l) } }
    }
}
