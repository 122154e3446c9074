/*
 * Turns the GATT link into a blocking request and answer: sendRequest arms a latch, writes and
 * waits, while onDataReceived stores the bytes and releases the latch; findDeviceByBle wires
 * onDataReceived to BleService notifications. A refused write and a timeout both yield an empty
 * array.
 */
package com.draradex.bleconfig

import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/** Sends AT requests over the finder's BleService and waits for the module's answer. */
class BleClient(private val service: BleService) {
    @Volatile
    private var answer: CountDownLatch? = null

    @Volatile
    private var response: ByteArray? = null

    fun isConnected(): Boolean = service.isReady

    fun onDataReceived(data: ByteArray) {
        response = data
        answer?.countDown()
    }

    /** The answer's bytes, or none when the write is refused or no answer comes in time. */
    fun sendRequest(request: BleRequest): ByteArray {
        val latch = CountDownLatch(1)
        // Cleared and armed before the write, so an answer that arrives right after it is neither
        // lost nor mixed with an older one.
        response = null
        answer = latch
        if (!service.write(request.toBytes())) {
            ConfigLogger.getInstance().log("ble write failed", ConfigError(ConfigErrorCode.WRITE_FAILED))
            return ByteArray(0)
        }
        latch.await(BleConfigConstants.AT_RESPONSE_TIMEOUT_MS.toLong(), TimeUnit.MILLISECONDS)
        return response ?: ByteArray(0)
    }
}
