/*
 * Sends the AT+WIFI request over BLE and turns the module's JSON answer into a DeviceInfo or a
 * logged error code. Results go back through deviceResult and foundFlag. foundFlag stays null when
 * the finder stops first, for example after the scan timer or a GATT failure.
 */
package com.draradex.bleconfig

import java.io.UnsupportedEncodingException
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.delay
import org.json.JSONException
import org.json.JSONObject

/**
 * Polls every 500 ms until the finder stops or foundFlag is set. A readable but failed response
 * also sets it (to false), so one bad answer ends the loop.
 */
suspend fun findDeviceByBle(finder: BleDeviceFinder, client: BleClient, request: BleRequest,
deviceResult: Ref.ObjectRef<DeviceInfo>, foundFlag: Ref.ObjectRef<Boolean>
) {
    // The callback is registered before the first request, so replies reach the client while
    // sendRequest is waiting.
    finder.bleService?.setCallback { data -> client.onDataReceived(data) }

    while (true) {
        // Nothing is sent until service discovery has finished; until then the loop only waits for
        // readiness or for the finder to stop.
        if (client.isConnected()) {
            try {
                // An empty array from a failed write or a timed-out answer becomes "", which
                // JSONObject rejects, so that case ends in the JSONException branch with foundFlag
                // false.
                val response = String(client.sendRequest(request), Charsets.UTF_8)
                val json = JSONObject(response)
                val errorCode = json.optString("err", "").trim { it <= ' ' }
                // Success needs an empty "err" and a non-blank "ip". Values are trimmed of
                // whitespace and control characters.
                if (errorCode.isEmpty() && json.optString("ip", "").trim { it <= ' ' }.isNotEmpty()) {
                    // Absent keys give empty strings, so a reply with only ip yields
                    // DeviceInfo("", ip, ""); pn is read from "mid".
                    val mac = json.optString("mac", "").trim { it <= ' ' }
                    val ip = json.optString("ip", "").trim { it <= ' ' }
                    val pn = json.optString("mid", "").trim { it <= ' ' }
                    deviceResult.element = DeviceInfo(mac, ip, pn)
                    ConfigLogger.getInstance().log("find device by ble ${deviceResult.element}", null)
                    foundFlag.element = true
                } else {
                    // Matched case-insensitively; for example, {"err":"Password"} logs
                    // FIND_DEVICE_FAILED_AP_PASSWORD_ERROR (-2005), which configure then returns.
                    when {
                        "apNotExist".equals(errorCode, ignoreCase = true) -> {
                            ConfigLogger.getInstance().log("find device by ble failed apNotExist", ConfigError(ConfigErrorCode.FIND_DEVICE_FAILED_AP_NOT_EXIST))
                        }
                        "password".equals(errorCode, ignoreCase = true) -> {
                            ConfigLogger.getInstance().log("find device by ble failed password", ConfigError(ConfigErrorCode.FIND_DEVICE_FAILED_AP_PASSWORD_ERROR))
                        }
                        else -> {
                            // Any other err text, and also an empty err without an ip, gives
                            // FIND_DEVICE_FAILED (-2006).
                            ConfigLogger.getInstance().log("find device by ble failed", ConfigError(ConfigErrorCode.FIND_DEVICE_FAILED))
                        }
                    }
                    foundFlag.element = false
                }
            } catch (e: UnsupportedEncodingException) {
                e.printStackTrace()
                foundFlag.element = false
            } catch (e: JSONException) {
                e.printStackTrace()
                // Not logged as an error, so configure returns the last error already logged, such
                // as WRITE_FAILED from BleClient, or else FIND_DEVICE_FAILED.
                foundFlag.element = false
            }
        }
        delay(500)
        // Checked after the delay, so every pass waits 500 ms, even the one that finds the device.
        // Any non-null flag stops the loop.
        if (!finder.isRunning || foundFlag.element != null) break
    }
}
