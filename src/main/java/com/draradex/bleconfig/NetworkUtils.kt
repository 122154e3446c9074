/*
 * Reads the phone's Wi-Fi addressing from WifiManager and converts Android's packed IPv4 integers
 * to InetAddress form.
 */
package com.draradex.bleconfig

import android.content.Context
import android.net.wifi.WifiManager
import java.net.InetAddress
import java.net.NetworkInterface

object NetworkUtils {
    fun getWifiManager(context: Context): WifiManager =
        context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager

    /** The interface that holds the Wi-Fi address, or null when there is none. */
    fun getNetworkInterface(wifiManager: WifiManager): NetworkInterface? {
        val ip = wifiManager.connectionInfo?.ipAddress ?: 0
        // 0 means Wi-Fi has no address, and a null connectionInfo is treated the same way.
        if (ip == 0) return null
        return try {
            NetworkInterface.getByInetAddress(InetAddress.getByAddress(toBytes(ip)))
        } catch (e: Exception) {
            null
        }
    }

    /** The Wi-Fi network's broadcast address, from its DHCP address and netmask. */
    fun getBroadcastAddress(context: Context?): String {
        val dhcp = getWifiManager(context!!).dhcpInfo
        val broadcast = (dhcp.ipAddress and dhcp.netmask) or dhcp.netmask.inv()
        return InetAddress.getByAddress(toBytes(broadcast)).hostAddress!!
    }

    // Android keeps IPv4 addresses in an Int with the first octet in the lowest byte.
    private fun toBytes(address: Int) = ByteArray(4) { (address shr (it * 8)).toByte() }
}
