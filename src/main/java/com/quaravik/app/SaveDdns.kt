/*
 * Builds the create body for a DDNS entry from the form's state holders and POSTs it, incrementing
 * reload only when the call returns.
 */
package com.quaravik.app

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.serialization.json.buildJsonObject

// Posts the DDNS form; the network/device id is only sent for the matching scope.
suspend fun saveDdns(
    hostname: MutableState<String>,
    provider: MutableState<String>,
    entScope: MutableState<String>,
    networkId: MutableState<String>,
    deviceId: MutableState<String>,
    interval: MutableState<String>,
    grace: MutableState<String>,
    reload: MutableIntState
) {
    try {
        Api.call(
            "POST",
            "/admin/ddns",
            buildJsonObject {
                put("hostname", jstr(hostname.value))
                put("provider", jstr(provider.value))
                put("scope", jstr(entScope.value))
                // For any other scope the key is still sent, only with an empty value; for
                // example, scope DEVICE sends an empty network_id alongside the device id.
                put("network_id", jstr(if (entScope.value == "NETWORK") networkId.value else ""))
                put("device_id", jstr(if (entScope.value == "DEVICE") deviceId.value else ""))
                // toInt throws on blank or non-numeric text such as "30s", before Api.call runs,
                // so nothing is posted and the catch hides it.
                put("check_interval", jint(interval.value.toInt()))
                put("grace_seconds", jint(grace.value.toInt()))
            },
        )
        reload.intValue = reload.intValue + 1
    } catch (e: Exception) {}
}
