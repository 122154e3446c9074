/*
 * Pins down, under Robolectric, the behaviour of helpers the configuration depends on: serial and
 * SSID checks, advertisement parsing, string and number conversion, Wi-Fi security naming, the
 * HTTP helpers and the UDP receive timeout. Each test feeds small hand-built inputs and compares
 * exact results.
 */
package com.draradex.bleconfig

import android.net.wifi.SupplicantState
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.SocketTimeoutException
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowWifiInfo
import uts.sdk.modules.eMeshing.TestHost

/** The rules of the first commit's helpers that the configuration rests on. */
@RunWith(RobolectricTestRunner::class)
class BleConfigRulesTest {
    /**
     * Lets byte tables be written as ints such as 0xE7; each value keeps only its low 8 bits.
     */
    private fun bytes(vararg values: Int) = ByteArray(values.size) { values[it].toByte() }

    @Test
    fun apConfigHelperRules() {
        // The AP name drops the serial's first character and prefixes "AP_"; an empty serial stays
        // empty.
        assertEquals("AP_012345678", ApConfigHelper.toApName("0012345678"))
        assertEquals("", ApConfigHelper.toApName(""))
        // Ten digits pass; nine digits, or a letter among ten characters, fail.
        assertTrue(ApConfigHelper.isSnValid("0123456789"))
        assertFalse(ApConfigHelper.isSnValid("012345678"))
        assertFalse(ApConfigHelper.isSnValid("01234x6789"))
        assertTrue(ApConfigHelper.isSsidValid("home 5G"))
        // Empty SSIDs and SSIDs containing a comma, '=' or either quote are refused, while spaces
        // are allowed.
        listOf("", "a,b", "a=b", "a'b", "a\"b").forEach { assertFalse(it, ApConfigHelper.isSsidValid(it)) }
        assertEquals("none", ApConfigHelper.encodePassword(""))
    }

    @Test
    fun bleUuidParserRules() {
        // 2- and 4-byte UUIDs are read little-endian into the Bluetooth base UUID, 16 bytes are
        // reversed as a whole, and any other length gives null.
        assertEquals(BleConfigConstants.AT_SERVICE_FEE7, BleUuidParser.toParcelUuid(bytes(0xE7, 0xFE)).toString())
        assertEquals("12345678-0000-1000-8000-00805f9b34fb", BleUuidParser.toParcelUuid(bytes(0x78, 0x56, 0x34, 0x12)).toString())
        assertEquals("0f0e0d0c-0b0a-0908-0706-050403020100", BleUuidParser.toParcelUuid(ByteArray(16) { it.toByte() }).toString())
        assertNull(BleUuidParser.toParcelUuid(bytes(1, 2, 3)))

        val uuids = mutableListOf<android.os.ParcelUuid?>()
        // Reads two 2-byte UUIDs starting at offset 5, appends them to the list and returns 9, the
        // offset just past them.
        assertEquals(9, BleUuidParser.parseUuids(bytes(0, 0, 0, 0, 0, 0xE7, 0xFE, 0xC8, 0xFE), 5, 4, 2, uuids))
        assertEquals(listOf(BleConfigConstants.AT_SERVICE_FEE7, BleConfigConstants.AT_SERVICE_FEC8), uuids.map { it.toString() })

        val configured = intArrayOf(4, 0xFF, 0x34, 0x12, '1'.code)
        val unconfigured = intArrayOf(4, 0xFF, 0x34, 0x12, '0'.code)
        // A configured manufacturer structure after a UUID list is found; two back-to-back
        // structures ending with an unconfigured one give false, unless a zero length byte ends
        // the record between them; a length running past the data gives false.
        assertTrue(BleUuidParser.hasConfiguredFlag(bytes(3, 0x03, 0xE7, 0xFE, *configured)))
        assertFalse(BleUuidParser.hasConfiguredFlag(bytes(*configured, *unconfigured)))
        assertTrue(BleUuidParser.hasConfiguredFlag(bytes(*configured, 0, *unconfigured)))
        assertFalse(BleUuidParser.hasConfiguredFlag(bytes(5, 0xFF, 0x34, 0x12)))
    }

    @Test
    fun stringUtilsRules() {
        // Each CR, LF, space, comma, '=' and '?' becomes two backslashes followed by its uppercase
        // hex code.
        assertEquals("a\\\\0Db\\\\0Ac\\\\20d\\\\2Ce\\\\3Df\\\\3F", StringUtils.escapeString("a\rb\nc d,e=f?"))
        // Lower-case hex pairs separated by spaces, so -1 shows as ff.
        assertEquals("ff 05", StringUtils.bytesToHex(bytes(-1, 5)))
        assertArrayEquals(arrayOf("ab", "cd", "ef"), StringUtils.splitFixed("abcdef", 2))
        // Text whose length is not a multiple of the chunk size gives null.
        assertNull(StringUtils.splitFixed("abcde", 2))
        // Fractions are cut toward zero, and a null input returns the given default.
        assertEquals(-3, StringUtils.toIntOrDefault("-3.9"))
        assertEquals(7, StringUtils.toIntOrDefault(null, 7))
        assertEquals(7.5, StringUtils.toDoubleOrDefault(null, 7.5), 0.0)
        assertEquals(7L, StringUtils.toLongOrDefault(null, 7L))
    }

    @Test
    fun networkHelperSecurityRules() {
        // TKIP alongside CCMP gives TKIP, CCMP alone gives AES, and WEP keys are classed by
        // length: ten characters give WEP-H, five give WEP-A, and others give an empty string.
        assertEquals("TKIP", NetworkHelper.getCipherType("[WPA-PSK-TKIP+CCMP][WPA2-PSK-TKIP+CCMP]", ""))
        assertEquals("AES", NetworkHelper.getCipherType("[WPA2-PSK-CCMP]", ""))
        assertEquals("WEP-H", NetworkHelper.getCipherType("[WEP]", "0123456789"))
        assertEquals("WEP-A", NetworkHelper.getCipherType("[WEP]", "abcde"))
        assertEquals("", NetworkHelper.getCipherType("[WEP]", "abcdef"))
        // WPA2 wins over WPA, and WEP is reported as OPEN.
        assertEquals("WPA2PSK", NetworkHelper.getSecurityType("[WPA-PSK-CCMP][WPA2-PSK-CCMP]"))
        assertEquals("WPAPSK", NetworkHelper.getSecurityType("[WPA-PSK-TKIP]"))
        assertEquals("OPEN", NetworkHelper.getSecurityType("[WEP]"))

        val info = ShadowWifiInfo.newInstance()
        shadowOf(info).setSSID("home")
        shadowOf(info).setSupplicantState(SupplicantState.COMPLETED)
        shadowOf(info).setBSSID("12:34:56:78:9a:bc")
        assertTrue(NetworkHelper.isWifiConnected(info))
        // The same completed connection counts as not connected once the BSSID is
        // 02:00:00:00:00:00.
        shadowOf(info).setBSSID("02:00:00:00:00:00")
        assertFalse(NetworkHelper.isWifiConnected(info))
    }

    @Test
    fun networkHelperRequestsGiveTheFirstLineOfA200() {
        // Port 0 lets the system pick a free loopback port; /ok answers 200 and every other path
        // answers 404, both with a two-line body.
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        server.createContext("/") { exchange ->
            exchange.requestBody.readBytes()
            val body = "first\nsecond".toByteArray()
            exchange.sendResponseHeaders(if (exchange.requestURI.path == "/ok") 200 else 404, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
        try {
            val base = "http://127.0.0.1:${server.address.port}"
            // Only the first line of a 200 body comes back, and a 404 gives null for GET and POST
            // alike.
            assertEquals("first", NetworkHelper.getRequest("$base/ok"))
            assertEquals("first", NetworkHelper.postRequest("$base/ok", hashMapOf("a" to "1"), null))
            assertNull(NetworkHelper.getRequest("$base/missing"))
            assertNull(NetworkHelper.postRequest("$base/missing", null, null))
        } finally {
            server.stop(0)
        }
    }

    @Test
    fun udpReceiveWithNothingSentFailsAfterTheTimeout() {
        val context = RuntimeEnvironment.getApplication()
        TestHost.joinWifi(context, "home")
        val failures = LinkedBlockingQueue<Exception>()
        val listener = object : UdpListener {
            override fun onConnected() {}
            override fun onConnectFailed(e: Exception) {}
            override fun onSendSuccess() {}
            override fun onSendFailed(e: Exception) {}
            override fun onReceived(data: ByteArray, address: String?) {}
            override fun onReceiveFailed(e: Exception) {
                failures.add(e)
            }
        }
        try {
            // A 200 ms timeout keeps the wait short; the failure arrives through the listener, so
            // the queue waits up to 5 s for it.
            UdpClient.instance.configure(context, BleConfigConstants.UDP_CMD_SEND_PORT, BleConfigConstants.UDP_CMD_PORT, 200, listener)
            UdpClient.instance.receive(null)
            assertTrue(failures.poll(5, TimeUnit.SECONDS) is SocketTimeoutException)
        } finally {
            // UdpClient is a shared instance, so its socket is closed even when the assertion
            // fails.
            UdpClient.instance.close()
        }
    }
}
