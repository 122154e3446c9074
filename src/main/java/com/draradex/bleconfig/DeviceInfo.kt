package com.draradex.bleconfig

/** The module as it answered over BLE once on the network: its MAC, its address and its mid (pn). */
data class DeviceInfo(val mac: String, val ip: String, val pn: String)
