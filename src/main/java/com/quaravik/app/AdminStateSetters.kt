/*
 * Each helper takes a Compose state holder and a new value, and overwrites the held value so that
 * composables reading that state are scheduled to recompose. The helpers share no state with each
 * other. Only the state the caller passes is touched, and the calls can come in any order. Values
 * are stored without any check or conversion.
 */
package com.quaravik.app

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.serialization.json.JsonObject

// Small state-setter helpers used by the tabs of the admin screens.

private fun setClientsSelection(state: MutableState<Set<String>>, set: Set<String>) { state.value = set }
/**
 * The list is stored as given, not copied. Compose sees only the assignment, so a new list must be
 * passed for a change to show.
 */
private fun setProviderList(state: MutableState<List<JsonObject>>, list: List<JsonObject>) { state.value = list }
private fun setProvidersFilter(state: MutableState<String>, s: String) { state.value = s }
/**
 * Writes intValue, which keeps the number unboxed. Any Int is accepted, including a negative one.
 */
private fun setProvidersIndex(state: MutableIntState, i: Int) { state.intValue = i }
private fun setProvidersDraft(state: MutableState<String>, s: String) { state.value = s }
private fun setProvidersInput(state: MutableState<String>, s: String) { state.value = s }
private fun setProvidersValue(state: MutableState<String>, s: String) { state.value = s }
private fun setDdnsList(state: MutableState<List<JsonObject>>, list: List<JsonObject>) { state.value = list }
/**
 * Replaces the whole JsonObject rather than merging its fields into the old one.
 */
private fun setDdnsObject(state: MutableState<JsonObject>, objectValue: JsonObject) { state.value = objectValue }
private fun setDdnsHostList(state: MutableState<List<JsonObject>>, list: List<JsonObject>) { state.value = list }
private fun setDdnsHostname(state: MutableState<String>, s: String) { state.value = s }
private fun setDdnsIndex(state: MutableIntState, i: Int) { state.intValue = i }
private fun setDdnsToken(state: MutableState<String>, s: String) { state.value = s }
private fun setDdnsZone(state: MutableState<String>, s: String) { state.value = s }
private fun setDdnsKey(state: MutableState<String>, s: String) { state.value = s }
private fun setDdnsSecret(state: MutableState<String>, s: String) { state.value = s }
/**
 * The port stays raw text, so an empty or non-numeric string such as "abc" is stored unchanged.
 */
private fun setDdnsPort(state: MutableState<String>, s: String) { state.value = s }
/**
 * The interval is also kept as text, with no parsing here.
 */
private fun setDdnsInterval(state: MutableState<String>, s: String) { state.value = s }
private fun setDdnsStatus(state: MutableState<String>, s: String) { state.value = s }
private fun setLogsList(state: MutableState<List<JsonObject>>, list: List<JsonObject>) { state.value = list }
private fun setLogsFilter(state: MutableState<String>, s: String) { state.value = s }
private fun setLogsIndex(state: MutableIntState, i: Int) { state.intValue = i }
private fun setLogsQuery(state: MutableState<String>, s: String) { state.value = s }
private fun setLogsLevel(state: MutableState<String>, s: String) { state.value = s }
private fun setSystemInfo(state: MutableState<JsonObject>, objectValue: JsonObject) { state.value = objectValue }
private fun setSystemStatus(state: MutableState<JsonObject>, objectValue: JsonObject) { state.value = objectValue }
private fun setSystemVersion(state: MutableState<String>, s: String) { state.value = s }
/**
 * As with the other index setters, the index is not checked against the size of any list.
 */
private fun setSystemIndex(state: MutableIntState, i: Int) { state.intValue = i }
private fun setSystemHost(state: MutableState<String>, s: String) { state.value = s }
private fun setSystemPath(state: MutableState<String>, s: String) { state.value = s }
/**
 * Replaces the whole object, as the DDNS and system object setters do.
 */
private fun setRulesObject(state: MutableState<JsonObject>, objectValue: JsonObject) { state.value = objectValue }
