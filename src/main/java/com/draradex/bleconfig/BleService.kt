/*
 * Owns the GATT connection to the found module. connect starts the link, and the callback chain
 * discovers services, picks the first AT service and its first characteristic that can be written
 * and notifies, then enables notifications. Only after that does it set isReady, after which write
 * can send and notifications go to the callback set by findDeviceByBle. Any failure is logged with
 * its code and reported through onFailure, which BleDeviceFinder wires to its stop; close sets
 * closed first, so failures after it stay silent.
 */
package com.draradex.bleconfig

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothProfile
import android.content.Context
import java.util.UUID

/** The GATT link to the module: finds its AT service and the characteristic that carries commands and answers. */
@Suppress("DEPRECATION")
class BleService(private val context: Context, private val onFailure: () -> Unit) {
    private var gatt: BluetoothGatt? = null
    private var characteristic: BluetoothGattCharacteristic? = null
    /**
     * Must be set before the first write, or answers arriving as notifications have nowhere to go.
     */
    private var callback: ((ByteArray) -> Unit)? = null

    @Volatile
    private var closed = false

    @Volatile
    var isReady = false
        private set

    fun setCallback(callback: (ByteArray) -> Unit) {
        this.callback = callback
    }

    fun connect(device: BluetoothDevice) {
        gatt = device.connectGatt(context, false, gattCallback, BluetoothDevice.TRANSPORT_LE)
        // A null handle means the connection was never started.
        if (gatt == null) fail(ConfigErrorCode.GATT_CONNECT_FAILED, "gatt connect failed")
    }

    fun write(data: ByteArray): Boolean {
        // Null until service discovery picks a characteristic, so every write before isReady
        // returns false.
        val target = characteristic ?: return false
        target.value = data
        return gatt?.writeCharacteristic(target) == true
    }

    fun close() {
        // Set before disconnecting, so the state change caused by close itself is not reported as
        // a failure.
        closed = true
        isReady = false
        gatt?.disconnect()
        gatt?.close()
        gatt = null
    }

    private fun fail(code: ConfigErrorCode, message: String) {
        if (closed) return
        ConfigLogger.getInstance().log(message, ConfigError(code))
        onFailure()
    }

    private val gattCallback = object : BluetoothGattCallback() {
        override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
            if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
                ConfigLogger.getInstance().log("gatt connected", null)
                gatt.discoverServices()
            } else if (isReady) {
                fail(ConfigErrorCode.BLE_DISCONNECTED, "ble disconnected")
            } else {
                fail(ConfigErrorCode.GATT_CONNECT_FAILED, "gatt connect failed, status $status")
            }
        }

        override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
            val service = gatt.services.firstOrNull { it.uuid.toString() in AT_SERVICES }
                ?: return fail(ConfigErrorCode.SERVICE_NOT_FOUND, "no AT service")
            // Either write property is enough, but the characteristic must also notify.
            val target = service.characteristics.firstOrNull {
                it.properties and WRITABLE != 0 && it.properties and BluetoothGattCharacteristic.PROPERTY_NOTIFY != 0
            }
            // setCharacteristicNotification only enables delivery on the phone; the descriptor
            // write below asks the module to send notifications.
            if (target == null || !gatt.setCharacteristicNotification(target, true)) {
                return fail(ConfigErrorCode.CHARACTERISTIC_NOT_FOUND, "no writable notifying characteristic")
            }
            target.getDescriptor(CLIENT_CONFIG)?.let {
                it.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                gatt.writeDescriptor(it)
            }
            characteristic = target
            // Set when the descriptor write is issued; findDeviceByBle starts sending once it sees
            // this flag.
            isReady = true
            ConfigLogger.getInstance().log("notifications on ${service.uuid}", null)
        }

        // Android 13+ calls the three-argument form, whose default comes here.
        override fun onCharacteristicChanged(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic) {
            characteristic.value?.let { callback?.invoke(it) }
        }
    }

    companion object {
        val AT_SERVICES = setOf(
            BleConfigConstants.AT_SERVICE_FEE7,
            BleConfigConstants.AT_SERVICE_FEC8,
            BleConfigConstants.AT_SERVICE_FEC7,
            BleConfigConstants.AT_SERVICE_FED4,
            BleConfigConstants.AT_SERVICE_FED6,
        )
        private const val WRITABLE =
            BluetoothGattCharacteristic.PROPERTY_WRITE or BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE
        /**
         * The standard Client Characteristic Configuration descriptor.
         */
        private val CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
    }
}
