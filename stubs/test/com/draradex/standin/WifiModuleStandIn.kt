// Stand-in for the Wi-Fi module, a device that is not rebuilt: under Robolectric's BLE shadows it
// advertises its AP name, answers the AT+WIFI command over GATT from the networks it can see, and
// once on a network answers its MAC on the LAN (UDP on 0.0.0.0) with its mid.
package com.draradex.standin

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattService
import com.draradex.bleconfig.BleConfigConstants
import java.io.IOException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetSocketAddress
import java.util.UUID
import kotlin.concurrent.thread
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf

@Suppress("DEPRECATION")
class WifiModuleStandIn(
    private val adapter: BluetoothAdapter,
    name: String,
    private val mac: String,
    private val mid: String,
    private val networks: Map<String, String>,
) : AutoCloseable {
    private val device = adapter.getRemoteDevice(mac)

    // A 16-bit service UUID list with FEE7, and manufacturer data whose content starts with '0'.
    private val scanRecord = byteArrayOf(3, 0x03, 0xE7.toByte(), 0xFE.toByte(), 4, 0xFF.toByte(), 0x34, 0x12, '0'.code.toByte())

    @Volatile
    private var advertising = true
    private var lan: DatagramSocket? = null

    init {
        shadowOf(device).setName(name)
        shadowOf(device).setGattConnectionInterceptor { gatt -> answerGatt(gatt) }
        thread(isDaemon = true) {
            while (advertising) {
                try {
                    // Every advertisement goes out with a fixed signal strength of -50 and the
                    // same scan record, every 100 ms, whereas a real radio reports a signal
                    // strength that varies.
                    shadowOf(adapter).leScanCallbacks.toList().forEach { it.onLeScan(device, -50, scanRecord) }
                } catch (e: ConcurrentModificationException) {
                    // the scan started or stopped meanwhile; the next round delivers
                }
                Thread.sleep(100)
            }
        }
    }

    private fun answerGatt(gatt: BluetoothGatt) {
        val shadowGatt = shadowOf(gatt)
        val characteristic = BluetoothGattCharacteristic(
            UUID.fromString("0000fec1-0000-1000-8000-00805f9b34fb"),
            BluetoothGattCharacteristic.PROPERTY_WRITE or BluetoothGattCharacteristic.PROPERTY_NOTIFY,
            BluetoothGattCharacteristic.PERMISSION_WRITE,
        )
        val service = BluetoothGattService(UUID.fromString(BleConfigConstants.AT_SERVICE_FEE7), BluetoothGattService.SERVICE_TYPE_PRIMARY)
        service.addCharacteristic(characteristic)
        shadowGatt.addDiscoverableService(service)
        shadowGatt.allowCharacteristicNotification(characteristic)
        val app = shadowGatt.gattCallback
        shadowGatt.setGattCallback(object : BluetoothGattCallback() {
            override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) =
                app.onConnectionStateChange(gatt, status, newState)

            override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) = app.onServicesDiscovered(gatt, status)

            override fun onCharacteristicWrite(gatt: BluetoothGatt, written: BluetoothGattCharacteristic, status: Int) {
                app.onCharacteristicWrite(gatt, written, status)
                val command = String(written.value)
                if (!command.startsWith("AT+WIFI=")) return
                val reply = answer(command).toByteArray()
                written.value = reply
                app.onCharacteristicChanged(gatt, written, reply)
            }
        })
        shadowGatt.notifyConnection(mac)
    }

    private fun answer(command: String): String {
        val fields = command.removePrefix("AT+WIFI=").trimEnd('\r', '\n').split(",", limit = 2).map(::unescape)
        val password = if (fields.getOrNull(1) == BleConfigConstants.NONE_VALUE) "" else fields.getOrNull(1)
        val known = networks[fields[0]] ?: return """{"err":"apNotExist"}"""
        if (known != password) return """{"err":"password"}"""
        joinLan()
        return JSONObject().put("err", "").put("ip", "127.0.0.1").put("mac", mac).put("mid", mid).toString()
    }

    // Undoes StringUtils.escapeString's two backslashes and hex code.
    private fun unescape(text: String) =
        Regex("""\\\\([0-9A-F]{2})""").replace(text) { it.groupValues[1].toInt(16).toChar().toString() }

    private fun joinLan() {
        if (lan != null) return
        val socket = DatagramSocket(InetSocketAddress(BleConfigConstants.UDP_CMD_SEND_PORT))
        lan = socket
        thread(isDaemon = true) {
            val buffer = ByteArray(1024)
            while (!socket.isClosed) {
                try {
                    val packet = DatagramPacket(buffer, buffer.size)
                    socket.receive(packet)
                    if (String(packet.data, 0, packet.length) == mac) {
                        socket.send(DatagramPacket(mid.toByteArray(), mid.length, packet.socketAddress))
                    }
                } catch (e: IOException) {
                    // closed
                }
            }
        }
    }

    override fun close() {
        advertising = false
        lan?.close()
    }
}
