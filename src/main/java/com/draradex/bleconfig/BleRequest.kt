/*
 * Builds the CRLF-terminated AT+WIFI command from the escaped SSID and the encoded password, sent
 * as UTF-8 bytes.
 */
package com.draradex.bleconfig

/** The AT command that hands the network to the module. */
class BleRequest(ssid: String, password: String) {
    val command = "AT+WIFI=${ApConfigHelper.escapeSsid(ssid)},${ApConfigHelper.encodePassword(password)}\r\n"

    fun toBytes(): ByteArray = command.toByteArray(Charsets.UTF_8)
}
