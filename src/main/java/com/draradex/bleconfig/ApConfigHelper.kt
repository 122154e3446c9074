/*
 * Prepares Wi-Fi provisioning values from a device serial and network credentials: it derives the
 * access-point name, escapes the SSID and password through StringUtils, and checks SSID and serial
 * formats. Empty or null inputs return early, before any StringUtils call, with an empty string,
 * the NONE_VALUE marker or false.
 */
package com.draradex.bleconfig

import android.text.TextUtils

object ApConfigHelper {
    fun buildApName(deviceSn: String?, prefix: String? = "AP_"): String {
        if (TextUtils.isEmpty(deviceSn)) {
            return ""
        }

        // Only one leading zero is dropped, so "0012" with prefix "AP_" gives "AP_012".
        return if (deviceSn!!.startsWith("0")) {
            String.format("%s%s", prefix, deviceSn.substring(1))
        } else {
            String.format("%s%s", prefix, deviceSn)
        }
    }

    fun escapeSsid(wifiSsid: String?, isAppEscape: Boolean = BleConfigConstants.IS_APP_ESCAPE): String {
        if (TextUtils.isEmpty(wifiSsid)) {
            return ""
        }

        return if (isAppEscape) {
            StringUtils.escapeString(wifiSsid)!!
        } else {
            wifiSsid!!
        }
    }

    fun isPasswordValid(wifiPassword: String?): Boolean {
        return true
    }

    fun isSsidValid(wifiSsid: String?): Boolean {
        return !TextUtils.isEmpty(wifiSsid) && StringUtils.doesNotContainAny(wifiSsid!!)
    }

    fun isSnValid(deviceSn: String?): Boolean {
        // The serial must be exactly ten characters long, and all of them must pass
        // StringUtils.isNumeric.
        return !TextUtils.isEmpty(deviceSn) && deviceSn!!.length == 10 && StringUtils.isNumeric(deviceSn)
    }

    fun encodePassword(wifiPassword: String?): String {
        return if (TextUtils.isEmpty(wifiPassword)) {
            BleConfigConstants.NONE_VALUE
        } else {
            StringUtils.escapeString(wifiPassword)!!
        }
    }

    fun toApName(deviceSn: String?): String {
        return buildApName(deviceSn, "AP_")
    }
}
