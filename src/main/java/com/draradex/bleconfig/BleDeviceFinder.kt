/*
 * Finds the module by BLE scan and connects to its GATT service. start creates a BleService whose
 * failure handler is stop, begins a legacy LE scan and arms a one-shot timer. onScan accepts the
 * first device whose name equals apName and whose advertisement lists an AT service; it then ends
 * the scan and connects. stop is the common exit for the timer, GATT failures and the caller, and
 * isRunning tells findDeviceByBle when to give up.
 */
package com.draradex.bleconfig

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.Context
import android.os.ParcelUuid
import java.util.Timer
import kotlin.concurrent.schedule

/** Scans for the module that advertises apName with an AT service, then connects its BleService. */
@Suppress("DEPRECATION")
class BleDeviceFinder(private val context: Context, private val apName: String) {
    @Volatile
    var isRunning = false
        private set

    var bleService: BleService? = null
        private set

    private var adapter: BluetoothAdapter? = null
    private var timer: Timer? = null

    @Volatile
    private var found = false

    private val scanCallback = BluetoothAdapter.LeScanCallback { device, _, scanRecord -> onScan(device, scanRecord) }

    fun start(adapter: BluetoothAdapter) {
        this.adapter = adapter
        // Set before the scan starts, so onScan does not drop the first callbacks.
        isRunning = true
        bleService = BleService(context) { stop() }
        ConfigLogger.getInstance().log("scan for $apName", null)
        adapter.startLeScan(scanCallback)
        timer = Timer(true).apply {
            // If nothing matched within AT_SEND_TIMEOUT_MS, logs DEVICE_NOT_FOUND (-1003) and
            // stops; once a device has been found, the timer does nothing.
            schedule(BleConfigConstants.AT_SEND_TIMEOUT_MS.toLong()) {
                if (!found && isRunning) {
                    ConfigLogger.getInstance().log("$apName not found", ConfigError(ConfigErrorCode.DEVICE_NOT_FOUND))
                    stop()
                }
            }
        }
    }

    fun stop() {
        isRunning = false
        timer?.cancel()
        adapter?.stopLeScan(scanCallback)
        bleService?.close()
    }

    private fun onScan(device: BluetoothDevice, scanRecord: ByteArray?) {
        // Once found is set, later callbacks for the same or another device do nothing.
        if (found || !isRunning || device.name != apName || !hasAtService(scanRecord)) return
        found = true
        adapter?.stopLeScan(scanCallback)
        ConfigLogger.getInstance().log(
            "found $apName ${device.address}, configured ${BleUuidParser.hasConfiguredFlag(scanRecord)}", null
        )
        bleService?.connect(device)
    }

    // Reads the 16-bit service UUID lists (AD types 0x02 and 0x03) of the scan record.
    private fun hasAtService(scanRecord: ByteArray?): Boolean {
        scanRecord ?: return false
        val uuids = mutableListOf<ParcelUuid?>()
        var index = 0
        try {
            while (index + 1 < scanRecord.size) {
                val length = scanRecord[index].toInt() and 0xFF
                // A zero length byte ends the significant part of the record; the rest is padding.
                if (length == 0) break
                val type = scanRecord[index + 1].toInt() and 0xFF
                // For bytes 3, 0x03, 0xE7, 0xFE the structure has length 3 and type 0x03, so its 2
                // data bytes are read as one 16-bit UUID, AT_SERVICE_FEE7, and index moves to 4.
                if (type == 0x02 || type == 0x03) BleUuidParser.parseUuids(scanRecord, index + 2, length - 1, 2, uuids)
                index += length + 1
            }
        } catch (e: IllegalArgumentException) {
            // A record that fails to parse counts as having no AT service.
            return false
        }
        return uuids.any { it?.toString() in BleService.AT_SERVICES }
    }
}
