/*
 * Holds the fields of one VLESS server entry, with transport defaults of tcp and reality.
 */
package com.raldarex.vpn

data class VlessNode(
    val name: String,
    val uuid: String,
    val host: String,
    val port: Int,
    val sni: String,
    val pbk: String,
    val sid: String,
    val flow: String,
    val fp: String,
    val raw: String,
    val network: String = "tcp",
    val security: String = "reality",
    val path: String = "",
    val hostHeader: String = ""
)
