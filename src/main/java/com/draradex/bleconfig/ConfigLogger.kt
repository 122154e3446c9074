/*
 * Records one configuration's log in a process-wide singleton. log appends a timestamped line and,
 * when given an error, makes that error lastError, which BLEConfigurationManager reads to pick its
 * failure code. start clears both for a new run, and getLogs hands out a copy.
 */
package com.draradex.bleconfig

import com.draradex.bleconfig.log.BLEDebugLog
import java.util.concurrent.CopyOnWriteArrayList

enum class ConfigErrorCode(val code: Int) {
    BLUETOOTH_UNAVAILABLE(-1001),
    WIFI_NOT_CONFIG_SSID(-1002),
    DEVICE_NOT_FOUND(-1003),
    GATT_CONNECT_FAILED(-1004),
    SERVICE_NOT_FOUND(-1005),
    CHARACTERISTIC_NOT_FOUND(-1006),
    WRITE_FAILED(-1007),
    BLE_DISCONNECTED(-1008),
    UDP_CONNECT_FAILED(-1009),
    UDP_SEND_FAILED(-1010),
    CONFIG_TIMEOUT(-1020),
    SSID_INVALID(-2001),
    PASSWORD_INVALID(-2002),
    SN_INVALID(-2003),
    FIND_DEVICE_FAILED_AP_NOT_EXIST(-2004),
    FIND_DEVICE_FAILED_AP_PASSWORD_ERROR(-2005),
    FIND_DEVICE_FAILED(-2006),
}

class ConfigError(val code: ConfigErrorCode)

/** Keeps the current configuration's log lines and the last error logged in it. */
class ConfigLogger private constructor() {
    /**
     * Copy-on-write because GATT callbacks, the scan timer and the IO coroutine all log while
     * getLogs may be reading.
     */
    private val lines = CopyOnWriteArrayList<BLEDebugLog>()

    @Volatile
    var lastError: ConfigError? = null
        private set

    /** Starts the log of a new configuration. */
    fun start() {
        lines.clear()
        lastError = null
    }

    fun log(message: String, error: ConfigError?) {
        // A line with an error gets its code appended; for example, "bluetooth off" becomes
        // "bluetooth off (-1001)".
        lines.add(BLEDebugLog(if (error == null) message else "$message (${error.code.code})", System.currentTimeMillis()))
        // A log call without an error never clears lastError.
        if (error != null) lastError = error
    }

    fun getLogs(): List<BLEDebugLog> = lines.toList()

    companion object {
        private val instance = ConfigLogger()

        @JvmStatic
        fun getInstance(): ConfigLogger = instance
    }
}
