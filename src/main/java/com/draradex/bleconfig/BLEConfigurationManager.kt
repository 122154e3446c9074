/*
 * Runs a device's Wi-Fi setup from start to finish. An optional licence check runs on a plain
 * thread, and configurations run one at a time on an IO coroutine. startBLEConfigurationManager
 * cancels any earlier run, clears the shared ConfigLogger and runs configure under one overall
 * timeout. configure validates the input, scans and connects over BLE through BleDeviceFinder,
 * sends the AT request with findDeviceByBle, and then confirmOnLan waits for the module's UDP
 * reply. The job and finder fields hold the running configuration, so exitBLEConfigurationManager
 * can stop it, and cleanUp releases scan, GATT and UDP before the single integer code reaches the
 * callback.
 */
package com.draradex.bleconfig

import android.bluetooth.BluetoothManager
import android.content.Context
import com.draradex.bleconfig.log.BLEDebugLog
import kotlin.concurrent.thread
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONException
import org.json.JSONObject

object BLEConfigurationManager {
    /** Where the licence check is sent. */
    @Volatile
    var checkUrl: String = BleConfigConstants.CHECK_URL

    private var job: Job? = null
    /**
     * Set by configure once scanning starts, so cleanUp can stop the scan and the GATT link either
     * from exit or after a result.
     */
    private var finder: BleDeviceFinder? = null

    /** The SDK's licence check: 1001 when the server accepts appKey for this app, else -1000. */
    fun initBLEConfigurationManager(context: Context, appKey: String, callback: BLEConfigurationResultCallback) {
        val body = JSONObject()
            .put("appKey", appKey)
            .put("packageName", context.packageName)
            .put("deviceType", BleConfigConstants.DEVICE_TYPE_CODE)
        // The request runs on a new thread, and the callback fires on that thread, not on the
        // caller's.
        thread {
            val answer = NetworkHelper.postRequest(checkUrl, null, body)
            val accepted = try {
                // A null answer, JSON without "code" (read as -1) and any code other than 0 all
                // count as refused; text that is not JSON lands in the catch.
                answer != null && JSONObject(answer).optInt("code", -1) == 0
            } catch (e: JSONException) {
                false
            }
            callback.onResult(if (accepted) 1001 else -1000)
        }
    }

    /** Puts the module with serial sn on the network ssid and reports one result code. */
    fun startBLEConfigurationManager(
        context: Context,
        sn: String,
        ssid: String,
        password: String,
        callback: BLEConfigurationResultCallback
    ) {
        // Cancels any previous run and releases its BLE and UDP resources before this one begins.
        exitBLEConfigurationManager()
        // Clears the log lines and lastError; configure later reads lastError to choose its
        // failure code.
        ConfigLogger.getInstance().start()
        job = CoroutineScope(Dispatchers.IO).launch {
            // When the total budget runs out, configure is cancelled at its next suspension point,
            // and the null result becomes CONFIG_TIMEOUT (-1020).
            val code = withTimeoutOrNull(BleConfigConstants.BROADCAST_TOTAL_TIMEOUT_MS.toLong()) {
                configure(context, sn, ssid, password)
            } ?: fail(ConfigErrorCode.CONFIG_TIMEOUT, "configuration timed out")
            // Throws if exitBLEConfigurationManager cancelled the job meanwhile, so a cancelled
            // run never reaches the callback.
            ensureActive()
            cleanUp()
            ConfigLogger.getInstance().log("configuration ended: $code", null)
            callback.onResult(code)
        }
    }

    /** Cancels a running configuration; no result is reported for it. */
    fun exitBLEConfigurationManager() {
        job?.cancel()
        job = null
        cleanUp()
    }

    fun getLogsOfLastConfiguration(): List<BLEDebugLog> = ConfigLogger.getInstance().getLogs()

    private fun cleanUp() {
        finder?.stop()
        finder = null
        UdpClient.instance.close()
    }

    /**
     * Logs the message with the code so it becomes lastError, and returns the numeric code for use
     * as a return value.
     */
    private fun fail(code: ConfigErrorCode, message: String): Int {
        ConfigLogger.getInstance().log(message, ConfigError(code))
        return code.code
    }

    private suspend fun configure(context: Context, sn: String, ssid: String, password: String): Int {
        val logger = ConfigLogger.getInstance()
        logger.log("configure $sn on $ssid", null)
        // The checks run in this order and the first failure wins; for example, a 9-digit sn
        // returns SN_INVALID (-2003) before the network or Bluetooth are examined.
        if (!ApConfigHelper.isSnValid(sn)) return fail(ConfigErrorCode.SN_INVALID, "invalid sn")
        if (!ApConfigHelper.isSsidValid(ssid)) return fail(ConfigErrorCode.SSID_INVALID, "invalid ssid")
        if (!ApConfigHelper.isPasswordValid(password)) return fail(ConfigErrorCode.PASSWORD_INVALID, "invalid password")
        if (!NetworkHelper.isConnectedToSsid(context, ssid)) {
            return fail(ConfigErrorCode.WIFI_NOT_CONFIG_SSID, "phone not on $ssid")
        }
        // A null BluetoothManager, a null adapter and Bluetooth switched off all end here.
        val adapter = (context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager?)?.adapter
        if (adapter == null || !adapter.isEnabled) return fail(ConfigErrorCode.BLUETOOTH_UNAVAILABLE, "bluetooth off")

        // The advertised name comes from sn; for example, "0123456789" gives "AP_123456789".
        val bleFinder = BleDeviceFinder(context, ApConfigHelper.toApName(sn))
        // Published before start so that cleanUp can stop the finder even while the scan is
        // running.
        finder = bleFinder
        bleFinder.start(adapter)
        // Out parameters filled by findDeviceByBle: foundFlag stays null when the finder stops
        // before any answer, becomes true on success and false on a bad answer.
        val deviceResult = Ref.ObjectRef<DeviceInfo>()
        val foundFlag = Ref.ObjectRef<Boolean>()
        findDeviceByBle(bleFinder, BleClient(bleFinder.bleService!!), BleRequest(ssid, password), deviceResult, foundFlag)
        // Closes the GATT link before the LAN step.
        bleFinder.stop()
        if (foundFlag.element != true) {
            // The BLE stage's last logged error becomes the result: DEVICE_NOT_FOUND (-1003) after
            // the scan timer, or FIND_DEVICE_FAILED_AP_PASSWORD_ERROR (-2005) from the module's
            // answer; with none logged, the result is FIND_DEVICE_FAILED (-2006).
            return logger.lastError?.code?.code ?: ConfigErrorCode.FIND_DEVICE_FAILED.code
        }
        return confirmOnLan(context, deviceResult.element)
    }

    // Asks for the module by its MAC on the LAN until it answers from its own address.
    private suspend fun confirmOnLan(context: Context, device: DeviceInfo): Int {
        // Written by the listener's callbacks and polled by the loop below; the first non-null
        // value ends the wait.
        var code: Int? = null
        val listener = object : UdpListener {
            override fun onConnected() = ConfigLogger.getInstance().log("udp connected", null)

            override fun onConnectFailed(e: Exception) {
                code = fail(ConfigErrorCode.UDP_CONNECT_FAILED, "udp connect failed: $e")
            }

            override fun onSendSuccess() = ConfigLogger.getInstance().log("udp sent ${device.mac}", null)

            override fun onSendFailed(e: Exception) {
                code = fail(ConfigErrorCode.UDP_SEND_FAILED, "udp send failed: $e")
            }

            override fun onReceived(data: ByteArray, address: String?) {
                ConfigLogger.getInstance().log("udp reply ${String(data)} from $address", null)
                // Only a reply from the address the module gave over BLE counts, and 1000 is the
                // success code; replies from elsewhere are only logged.
                if (address == device.ip) code = 1000
            }

            override fun onReceiveFailed(e: Exception) = ConfigLogger.getInstance().log("no udp reply: $e", null)
        }
        UdpClient.instance.configure(
            context, BleConfigConstants.UDP_CMD_SEND_PORT, BleConfigConstants.UDP_CMD_PORT,
            BleConfigConstants.UDP_CMD_TIMEOUT_MS, listener
        )
        // Each pass checks for a result, sends the MAC, checks again and then waits; return inside
        // let leaves confirmOnLan itself, not just the lambda.
        repeat(BleConfigConstants.UDP_CMD_RETRY_COUNT) {
            code?.let { return it }
            UdpClient.instance.send(device.mac, true, listener)
            code?.let { return it }
            delay(BleConfigConstants.UDP_CMD_INTERVAL_MS.toLong())
        }
        // If no reply comes from the module's address after every retry, the result is
        // CONFIG_TIMEOUT, the same code as the overall timeout.
        return code ?: fail(ConfigErrorCode.CONFIG_TIMEOUT, "module silent on the LAN")
    }
}
