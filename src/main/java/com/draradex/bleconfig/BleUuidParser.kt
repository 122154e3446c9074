/*
 * Reads BLE advertisement bytes. hasConfiguredFlag walks the length-type-payload fields looking
 * for a manufacturer-data marker. parseUuids cuts a run of fixed-size UUID fields into slices and
 * hands each slice to toParcelUuid. toParcelUuid widens 2- and 4-byte values onto the Bluetooth
 * base UUID and reads 16-byte values directly, all in little-endian order. The object holds no
 * state.
 */
package com.draradex.bleconfig

import android.os.ParcelUuid
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.UUID

object BleUuidParser {

    fun parseUuids(
        scanRecord: ByteArray?,
        startOffset: Int,
        remainingLength: Int,
        uuidSize: Int,
        outUuids: MutableList<ParcelUuid?>,
    ): Int {
        var offset = startOffset
        var remaining = remainingLength
        // Consumes uuidSize bytes per pass and returns the offset just past the last one, so a
        // length of 4 with a size of 2 adds two entries and advances the offset by 4.
        while (remaining > 0) {
            val uuidBytes = StringUtils.copyRange(scanRecord, offset, uuidSize)
            val uuid = toParcelUuid(uuidBytes)
            outUuids.add(uuid)
            remaining -= uuidSize
            offset += uuidSize
        }
        return offset
    }

    fun hasConfiguredFlag(scanRecord: ByteArray?): Boolean {
        return try {
            if (scanRecord == null || scanRecord.isEmpty()) {
                return false
            }

            var configured = false
            var index = 0
            while (index < scanRecord.size) {
                // A field length counts the type byte plus its payload, and a zero length ends the
                // scan.
                val fieldLength = scanRecord[index++].toInt() and 0xFF
                if (fieldLength == 0) {
                    return configured
                }

                val fieldType = scanRecord[index++].toInt() and 0xFF
                val payloadLength = fieldLength - 1
                // 厂商自定义数据：跳过两字节厂商 ID，内容首字节为 '1' 表示已配置
                if (fieldType == 0xFF) {
                    val contentLength = if (payloadLength > 2) payloadLength - 2 else 0
                    val contentBytes = StringUtils.copyRange(scanRecord, index + 2, contentLength)!!
                    if (contentBytes.isNotEmpty()) {
                        // A later manufacturer field overwrites the result of an earlier one, so
                        // the last such field decides.
                        configured = contentBytes[0].toInt() == 0x31
                    }
                }
                index += payloadLength
            }

            configured
        } catch (exception: Exception) {
            exception.printStackTrace()
            false
        }
    }

    fun toParcelUuid(uuidBytes: ByteArray?): ParcelUuid? {
        if (uuidBytes == null) {
            throw IllegalArgumentException("uuidBytes cannot be null")
        }

        // 16 位和 32 位 UUID 基于蓝牙基础 UUID 展开
        val baseUuid = ParcelUuid.fromString("00000000-0000-1000-8000-00805F9B34FB")
        val valueSize = uuidBytes.size
        return when (valueSize) {
            2, 4, 16 -> {
                val shortUuid: Long = when (valueSize) {
                    // Two bytes are read little-endian: E7 FE gives 0xFEE7, which expands to
                    // 0000fee7-0000-1000-8000-00805f9b34fb.
                    2 -> (uuidBytes[0].toInt() and 255).toLong() + (
                        (uuidBytes[1].toInt() and 255) shl 8
                        )

                    4 -> {
                        val value = (uuidBytes[0].toInt() and 255).toLong() + (
                            (uuidBytes[1].toInt() and 255) shl 8
                            ) + (
                            (uuidBytes[2].toInt() and 255) shl 16
                            )
                        // The top byte is widened to Long before the shift, so values of 0x80 and
                        // above do not turn negative.
                        value + (
                            (uuidBytes[3].toInt() and 255).toLong() shl 24
                            )
                    }

                    else -> {
                        val buffer = ByteBuffer.wrap(uuidBytes).order(ByteOrder.LITTLE_ENDIAN)
                        val mostSignificant = buffer.getLong(8)
                        val leastSignificant = buffer.getLong(0)
                        // Returns directly and skips the base-UUID expansion below.
                        return ParcelUuid(UUID(mostSignificant, leastSignificant))
                    }
                }

                ParcelUuid(
                    UUID(
                        baseUuid.uuid.mostSignificantBits + (shortUuid shl 32),
                        baseUuid.uuid.leastSignificantBits,
                    ),
                )
            }

            else -> null
        }
    }
}
