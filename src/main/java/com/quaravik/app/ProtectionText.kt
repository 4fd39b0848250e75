package com.quaravik.app

import androidx.compose.runtime.Composable

/** Display text for a member's protection status; "unprotected" lists each reported problem. */
@Composable
fun protectionText(prot: String, problems: List<String>): String = when (prot) {
    "protected" -> t("prot.ok")
    "unprotected" -> problems.map { when (it) {
        "VPN_DOWN" -> t("prot.vpndown"); "PRIVATE_DNS_OFF" -> t("prot.dnsoff")
        "FOREIGN_VPN" -> t("prot.foreignvpn"); "NOT_LOCKED" -> t("prot.notlocked"); else -> it
    } }.joinToString(" · ")
    "offline" -> t("prot.offline"); "no_agent" -> t("prot.noagent"); else -> t("prot.unknown")
}
