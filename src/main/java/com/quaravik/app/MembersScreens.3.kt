package com.quaravik.app

import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavHostController
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject

@Composable
fun MemberDetailScreen(nav: NavHostController, id: String, initialTab: Int = 0) {
  var member by remember { mutableStateOf<JsonObject?>(null) }
  var catalogs by remember { mutableStateOf<JsonObject?>(null) }
  var unassigned by remember { mutableStateOf<List<JsonObject>>(emptyList()) }
  var prayerOn by remember { mutableStateOf<Boolean?>(null) }
  var error by remember { mutableStateOf("") }
  var reload by remember { mutableIntStateOf(0) }
  var attachOpen by remember { mutableStateOf(false) }
  var editOpen by remember { mutableStateOf(false) }
  var deleteOpen by remember { mutableStateOf(false) }
  var tab by rememberSaveable { mutableIntStateOf(initialTab) }
  val sc = rememberCoroutineScope()
  // Keyed on reload, so every reload++ (after an edit, patch, assign or retry) refetches catalogs,
  // the member, unassigned devices and the prayer state in that order.
  LaunchedEffect(reload) {
    error = ""
    try {
      // The first load (reload == 0) may use cached catalogs; any later reload passes force = true
      // so edits made on this screen show up.
      catalogs = Api.catalogs(force = reload > 0)
      member = Api.call("GET", "/members/$id")
      // A failure listing devices only empties the attach list; it must not replace the whole
      // screen with an error, so it is caught here rather than by the outer catch.
      unassigned =
          try {
            // Only devices with no member_id that are not appliances can be offered for attaching
            // to this member.
            Api.call("GET", "/devices")
                .arr("devices")
                .map { asObj(it) }
                .filter { it.str("member_id").isEmpty() && !it.bool("is_appliance") }
          } catch (_: Throwable) {
            emptyList()
          }
      // initial prayer state for this member
      prayerOn =
          try {
            val pr = Api.call("GET", "/prayer")
            // The member counts as enabled only when some target is of type MEMBER with this exact
            // id; an empty targets list gives false.
            pr.arr("targets").map { asObj(it) }.any {
              it.str("target_type") == "MEMBER" && it.str("target_id") == id
            }
          } catch (_: Throwable) {
            null
          }
    } catch (e: Exception) {
      error = e.message ?: "load failed"
    }
  }
  // An error takes precedence over partial data; the retry bumps reload, which reruns the load
  // effect and forces a fresh catalog fetch.
  if (error.isNotEmpty()) return ErrorBox(error) { reload++ }
  val m = member ?: return LoadingBox()
  // Catalogs are loaded before the member, so this is normally already set; until then nothing is
  // drawn.
  if (catalogs == null) return
  val devs = m.arr("devices").map { asObj(it) }
  Column(
      Modifier.fillMaxSize()
          .verticalScroll(rememberScrollState())
          .padding(horizontal = 20.dp)) {
        Spacer(Modifier.height(16.dp))
        EyebrowBack(t("nav.family")) { nav.popBackStack() }
        Spacer(Modifier.height(8.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
          AvatarTile(deviceVector(m.str("icon")))
          Spacer(Modifier.width(13.dp))
          Column(Modifier.weight(1f)) {
            PageTitle(m.str("name"))
            val statusLine = childStatusLine(m)
            Text(statusLine, color = mc.onSurfaceVariant, fontSize = 13.5.sp)
          }
          TextButton({ editOpen = true }) { Text(t("common.edit")) }
        }
        Spacer(Modifier.height(12.dp))
        ChildActions(m) { reload++ }
        Spacer(Modifier.height(14.dp))
        ChildTabs(active = tab) { tab = it }
        Spacer(Modifier.height(14.dp))
        when (tab) {
          0 -> ChildToday(nav, id, reload)
          1 -> ChildAppsTab(nav, id, m.str("name"))
          2 ->
              ChildTimeTab(nav, id, prayerOn) { on ->
                memberPatch(sc, "prayer/member/$id", { reload++ },
                    buildJsonObject { put("enabled", jbool(on)) })
              }
          else -> {
            ChildSafetyTab(id)
            SectionCard(t("member.trusted")) {
              val trusted = m.bool("trusted")
              ToggleRow(t("member.trusted"), trusted, t("member.trusted.sub")) {
                memberPatch(sc, id, { reload++ }, buildJsonObject { put("trusted", jbool(it)) })
              }
            }
            SecLabel(t("member.devices"), Modifier.padding(top = 12.dp))
            Spacer(Modifier.height(8.dp))
            if (devs.isEmpty()) {
              Text(
                  t("member.nodevices"),
                  color = mc.onSurfaceVariant,
                  style = MaterialTheme.typography.bodyMedium,
              )
              Spacer(Modifier.height(6.dp))
            }
            devs.forEach { dv ->
              ProtoRow(
                  deviceVector(dv.str("display_icon")),
                  dv.str("hostname").ifEmpty { dv.str("ip").ifEmpty { "Device" } },
                  trailing = { StatusPill(deviceStateOf(dv)) },
                  onClick = { nav.navigate("device/${dv.str("id")}") },
              )
              val prot = dv.str("protection")
              // Each problem entry is cast to JsonPrimitive; a non-primitive entry would throw
              // during composition.
              val probs = dv.arr("problems").map { (it as JsonPrimitive).content }
              val accents = spruceAccents()
              Row(
                  Modifier.fillMaxWidth().padding(start = 8.dp, bottom = 8.dp),
                  verticalAlignment = Alignment.CenterVertically,
              ) {
                Text(
                    protectionText(prot, probs), modifier = Modifier.weight(1f),
                    color = if (prot == "protected") accents.leafInk else accents.coralInk,
                    fontSize = 12.5.sp,
                )
                // A fix button is shown when the device is not protected, or is protected but
                // still reports NOT_LOCKED.
                if (prot != "protected" || probs.contains("NOT_LOCKED"))
                    TextButton({
                      nav.navigate("device/${dv.str("id")}")
                    }) { Text(t("member.fix")) }
              }
            }
            TextButton({ nav.navigate("setupphone/$id") }) { Text(t("member.setup")) }
            TextButton({ attachOpen = true }) { Text(t("member.attach")) }
            Spacer(Modifier.height(8.dp))
            TextButton({ deleteOpen = true }, Modifier.fillMaxWidth()) { Text(t("member.delete")) }
          }
        }
        Spacer(Modifier.height(24.dp))
      }
  if (editOpen) {
    MemberEditDialog(m, { editOpen = false; reload++ }) { editOpen = false }
  }
  // Attach-device dialog
  if (attachOpen) {
    AlertDialog(
        onDismissRequest = { attachOpen = false },
        confirmButton = {},
        dismissButton = {
          TextButton({ attachOpen = false }) {
            Text(t("common.close"))
          }
        },
        title = { Text(t("member.attach")) },
        text = {
          Column(Modifier.verticalScroll(rememberScrollState())) {
            if (unassigned.isEmpty())
                Text(
                    t("member.nodevices"),
                    color = mc.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            unassigned.forEach { dv ->
              Text(
                  (deviceIconEmoji[dv.str("display_icon")] ?: "") + "  " +
                      dv.str("hostname").ifEmpty { dv.str("ip") },
                  modifier =
                      Modifier.fillMaxWidth()
                          .clickable {
                            // The dialog closes before the assignment starts, so a second tap
                            // cannot assign another device while the first request runs.
                            attachOpen = false
                            memberDeviceAssign(sc, id, dv) { reload++ }
                          }
                          .padding(vertical = 10.dp),
                  style = MaterialTheme.typography.bodyMedium,
              )
            }
          }
        })
  }
  if (deleteOpen) {
    AlertDialog(
        onDismissRequest = { deleteOpen = false },
        confirmButton = {
          TextButton({
            // Closing first keeps the confirm button from firing twice; memberDelete receives nav
            // to leave this screen.
            deleteOpen = false
            memberDelete(sc, id, nav)
          }) { Text(t("member.delete.confirm")) }
        },
        dismissButton = { TextButton({ deleteOpen = false }) { Text(t("common.cancel")) } },
        title = { Text(t("member.delete")) },
        text = { Text(t("member.delete.sub")) },
    )
  }
}

@Composable
fun ReportScreen(nav: NavHostController) {
  var member by rememberSaveable { mutableStateOf("") }
  var state by rememberSaveable { mutableStateOf("OK") }
  // The default library label is read here because t() is used during composition, before it seeds
  // the saveable state.
  val defaultLibrary = t("report.library.default")
  var library by rememberSaveable { mutableStateOf(defaultLibrary) }
  var note by rememberSaveable { mutableStateOf("") }
  var sent by rememberSaveable { mutableStateOf(false) }
  var err by rememberSaveable { mutableStateOf("") }
  var cats by remember { mutableStateOf<JsonObject?>(null) }
  val sc = rememberCoroutineScope()
  val notResolved = t("err.notresolved")
  // Runs once per entry into the screen; the form appears only after the catalogs arrive.
  LaunchedEffect(Unit) { cats = Api.catalogs() }
  val c = cats ?: return LoadingBox()
  val membersList = c.arr("members").map { asObj(it) }
  Column(
      Modifier.fillMaxSize()
          .verticalScroll(rememberScrollState())
          .padding(SpruceTokens.pageEdge)) {
        Spacer(Modifier.height(SpruceTokens.space4))
        EyebrowBack("SpruceHome") { nav.navigate("dashboard") { popUpTo("dashboard") { inclusive = true } } }
        Spacer(Modifier.height(SpruceTokens.space2))
        PageTitle(t("report.title"), small = true)
        if (sent) {
          LeafCheck()
          OutlineButton(t("home.title"), { nav.navigate("dashboard") { popUpTo("dashboard") { inclusive = true } } })
        } else {
          Field(t("member.data.who"), mapOf("STATE_LABELS" to c.v("STATE_LABELS"))) {
            Row(Modifier.horizontalScroll(rememberScrollState()), verticalAlignment = Alignment.CenterVertically) {
              if (membersList.isEmpty())
                  Text(t("overview.nochildren"), color = mc.onSurfaceVariant, modifier = Modifier.padding(SpruceTokens.ctlPadX))
              membersList.forEach { x -> ModePill(x.str("name"), member == x.str("name")) { member = x.str("name") } }
            }
          }
          Field(t("report.state")) {
            GlassSegmented(c.arr("REPORT_STATES").map { it.str("k") to it.str("label") }, state, { state = it; err = "" })
          }
          Field(t("report.library")) {
            GlassSelect(library, c.arr("LIBRARIES").map { it.jprim().content }) { library = it; err = "" }
          }
          TextField(note, { note = it; err = "" }, label = { Text(t("report.note")) }, modifier = Modifier.fillMaxWidth())
          if (err.isNotEmpty()) ErrorBox(err) { }
          Spacer(Modifier.height(SpruceTokens.space3))
          GlassButton(t("report.submit")) {
            // The member and library must both be chosen; the note may be empty and state always
            // starts as "OK".
            if (member.isEmpty() || library.isEmpty()) {
              err = notResolved
              return@GlassButton
            }
            sc.launch {
              try {
                Api.call("POST", "/reports", buildJsonObject {
                  put("memberName", jstr(member)); put("state", jstr(state)); put("librarySlug", jstr(library)); put("note", jstr(note))
                })
                // Setting sent swaps the form for the confirmation; it is saveable, so it survives
                // recreation and the form is not shown again.
                sent = true
              } catch (d: Exception) {
                err = d.message ?: "request failed"
              }
            }
          }
        }
      }
}

@Composable
fun PrayerScreen(nav: NavHostController) {
  var st by remember { mutableStateOf<JsonObject?>(null) }
  var err by remember { mutableStateOf("") }
  val sc = rememberCoroutineScope()
  // Clears any error before the request so the retry box disappears while loading; a failure keeps
  // the old st.
  fun load() = sc.launch { err = ""; try { st = Api.call("GET", "/prayer") } catch (e: Exception) { err = e.message ?: "load failed" } }
  LaunchedEffect(Unit) { load() }
  if (err.isNotEmpty()) return ErrorBox(err) { load() }
  val s = st ?: return LoadingBox()
  val timings = s.v("timings").stringMap()
  Column(
      Modifier.fillMaxSize()
          .verticalScroll(rememberScrollState())
          .padding(SpruceTokens.pageEdge)) {
        Spacer(Modifier.height(SpruceTokens.space4))
        EyebrowBack(t("nav.account")) { nav.popBackStack() }
        Spacer(Modifier.height(SpruceTokens.space2))
        PageTitle(t("prayer.title"), small = true)
        BodyText(t("prayer.help"))
        Spacer(Modifier.height(SpruceTokens.space3))
        SwitchRow(s.bool("prayer_wall"), {
          // Optimistic update: the switch flips at once from local state, and a failed PATCH
          // reloads from the server to undo it.
          st = JsonObject(st!!.toMutableMap().also { m -> m["prayer_wall"] = jbool(it) })
          sc.launch { try { Api.call("PATCH", "/prayer", buildJsonObject { put("prayer_wall", jbool(it)) }) } catch (_: Exception) { load() } }
        }) {
          FieldLabel(t("prayer.wall"))
          BodyText(t("prayer.wall.sub"))
        }
        // The times card and the two extra switches only appear while the prayer wall is on.
        if (s.bool("prayer_wall")) {
          Spacer(Modifier.height(SpruceTokens.space2))
          PrayerTimesCard(timings) { load() }
          SwitchRow(s.bool("prayer_skip_student"), {
            st = JsonObject(st!!.toMutableMap().also { m -> m["prayer_skip_student"] = jbool(it) })
            sc.launch { try { Api.call("PATCH", "/prayer", buildJsonObject { put("prayer_skip_student", jbool(it)) }) } catch (_: Exception) { load() } }
          }) {
            FieldLabel(t("prayer.skip.student"))
            BodyText(t("prayer.skip.student.sub"))
          }
          SwitchRow(s.bool("prayer_friday_clinic"), {
            st = JsonObject(st!!.toMutableMap().also { m -> m["prayer_friday_clinic"] = jbool(it) })
            sc.launch { try { Api.call("PATCH", "/prayer", buildJsonObject { put("prayer_friday_clinic", jbool(it)) }) } catch (_: Exception) { load() } }
          }) {
            FieldLabel(t("prayer.friday"))
            BodyText(t("prayer.friday.sub"))
          }
          BodyText(t("prayer.note"))
        }
      }
}

@Composable
fun PrayerTimesCard(timings: Map<String, String>, onDone: () -> Unit) {
  val sc = rememberCoroutineScope()
  // These fields are seeded from timings only on first composition; later loads triggered by
  // onDone do not overwrite what the user typed.
  var city by remember { mutableStateOf(timings["city"] ?: "") }
  var country by remember { mutableStateOf(timings["country"] ?: "") }
  var manual by remember { mutableStateOf(timings["source"] == "manual") }
  var fajr by remember { mutableStateOf(timings["fajr"] ?: "") }
  var dhuhr by remember { mutableStateOf(timings["dhuhr"] ?: "") }
  var asr by remember { mutableStateOf(timings["asr"] ?: "") }
  var isha by remember { mutableStateOf(timings["isha"] ?: "") }
  var msg by remember { mutableStateOf("") }
  val timeErr = t("err.time")
  val savedMsg = t("prayer.saved")
  val needLoc = t("prayer.needloc")
  Card(
      Modifier.fillMaxWidth().padding(vertical = SpruceTokens.space2),
      shape = RoundedCornerShape(SpruceTokens.rL),
      colors = CardDefaults.cardColors(containerColor = mc.surfaceContainerHigh),
      elevation = CardDefaults.cardElevation(0.dp),
  ) {
    Column(Modifier.padding(SpruceTokens.cardPad)) {
      FieldLabel(t("prayer.times.title"))
      BodyText(t("prayer.times.sub"))
      Spacer(Modifier.height(SpruceTokens.space2))
      SwitchRow(manual, { manual = it }) { FieldLabel(t("prayer.manual")) }
      if (manual) {
        TextField(fajr, { fajr = it }, label = { Text(t("prayer.fajr")) }, modifier = Modifier.fillMaxWidth())
        TextField(dhuhr, { dhuhr = it }, label = { Text(t("prayer.dhuhr")) }, modifier = Modifier.fillMaxWidth())
        TextField(asr, { asr = it }, label = { Text(t("prayer.asr")) }, modifier = Modifier.fillMaxWidth())
        TextField(isha, { isha = it }, label = { Text(t("prayer.isha")) }, modifier = Modifier.fillMaxWidth())
        GlassButton(t("common.save")) {
          // Accepts 24-hour HH:MM with a leading zero, e.g. "05:30" and "23:59" pass, "5:30" and
          // "24:00" fail.
          val hh = "^([01]\\d|2[0-3]):[0-5]\\d$".toRegex()
          // All four times must be valid; one bad or empty field blocks the save.
          if (!listOf(fajr, dhuhr, asr, isha).all { hh.matches(it) }) { msg = timeErr; return@GlassButton }
          // Manual times clear the stored location fields so the server keeps only the typed
          // timings; a failed request shows no message.
          sc.launch { try { Api.call("PATCH", "/prayer", buildJsonObject { put("prayer_lat", JsonNull); put("prayer_lon", JsonNull); put("prayer_city", JsonNull); put("prayer_country", JsonNull); put("prayer_timings", buildJsonObject { put("fajr", jstr(fajr)); put("dhuhr", jstr(dhuhr)); put("asr", jstr(asr)); put("isha", jstr(isha)) }) }); msg = savedMsg; onDone() } catch (_: Exception) {} }
        }
      } else {
        TextField(city, { city = it }, label = { Text(t("prayer.city")) }, modifier = Modifier.fillMaxWidth(), singleLine = true)
        TextField(country, { country = it }, label = { Text(t("prayer.country")) }, modifier = Modifier.fillMaxWidth(), singleLine = true)
        TextField(fajr, { fajr = it }, label = { Text(t("prayer.fajr")) }, modifier = Modifier.fillMaxWidth(), singleLine = true)
        TextField(dhuhr, { dhuhr = it }, label = { Text(t("prayer.dhuhr")) }, modifier = Modifier.fillMaxWidth(), singleLine = true)
        TextField(asr, { asr = it }, label = { Text(t("prayer.asr")) }, modifier = Modifier.fillMaxWidth(), singleLine = true)
        TextField(isha, { isha = it }, label = { Text(t("prayer.isha")) }, modifier = Modifier.fillMaxWidth(), singleLine = true)
        GlassButton(t("common.save")) {
          // City and country are both required; blank input, including only spaces, is rejected
          // and the text is trimmed before sending.
          if (city.isBlank() || country.isBlank()) { msg = needLoc; return@GlassButton }
          sc.launch {
            try {
              Api.call("PATCH", "/prayer", buildJsonObject {
                // Switching to location mode clears any manual timings and method; the time fields
                // shown here are not sent.
                put("prayer_timings", JsonNull); put("prayer_method", JsonNull)
                put("prayer_city", jstr(city.trim())); put("prayer_country", jstr(country.trim()))
              })
              msg = savedMsg; onDone()
            } catch (_: Exception) {}
          }
        }

      }
      if (msg.isNotEmpty()) BodyText(msg)
    }
  }
}
