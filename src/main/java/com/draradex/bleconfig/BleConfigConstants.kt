/*
 * Holds the shared compile-time constants of the BLE configuration code: key strings, UUID
 * strings, action names, UDP ports, timing values and the check endpoint. No logic lives here.
 */
package com.draradex.bleconfig

object BleConfigConstants {
    const val KEY_AT_IV1 = "1111111111111111"
    const val KEY_AT_IV2 = "1111111111111111"
    const val IS_APP_ESCAPE = true
    const val NONE_VALUE = "none"

    /**
     * Each UUID is the Bluetooth base UUID with a different 16-bit value in its first group. This
     * is the same form that BleUuidParser.toParcelUuid builds from two-byte fields.
     */
    const val AT_SERVICE_FEE7 = "0000fee7-0000-1000-8000-00805f9b34fb"
    const val AT_SERVICE_FEC8 = "0000fec8-0000-1000-8000-00805f9b34fb"
    const val AT_SERVICE_FEC7 = "0000fec7-0000-1000-8000-00805f9b34fb"
    const val AT_SERVICE_FED4 = "0000fed4-0000-1000-8000-00805f9b34fb"
    const val AT_SERVICE_FED6 = "0000fed6-0000-1000-8000-00805f9b34fb"

    const val CONFIG_SUCCESS_ACTION = "config_success"
    const val CONFIG_FAIL_ACTION = "config_fail"
    const val SMART_CONFIG_ACTION = "smart_config"

    const val UDP_CMD_SEND_PORT = 49999
    const val UDP_CMD_PORT = 48899
    const val UDP_CMD_TIMEOUT_MS = 15000
    /**
     * Evaluates to 6000.
     */
    const val UDP_CMD_RETRY_MS = 2000 * 3
    const val UDP_CMD_RETRY_COUNT = 3
    const val UDP_CMD_INTERVAL_MS = 1000
    const val UDP_CONFIG_TIMEOUT_MS = 10000
    const val UDP_CLOUD_TIMEOUT_MS = 15000
    const val BROADCAST_TOTAL_TIMEOUT_MS = 60000

    const val AT_SEND_TIMEOUT_MS = 12000
    const val AT_RESPONSE_TIMEOUT_MS = 20000
    const val AT_SEND_RETRY_MS = 2000
    const val SHORT_DELAY_MS = 2000
    const val SERVER_QUERY_DELAY_MS = 10000

    /**
     * 设备配置检查接口地址。
     */
    const val CHECK_URL = "https://config.vendor.example/deviceConfig-s/sdk/check"

    const val DEVICE_TYPE_CODE = "214028"
}
