// Stand-in for the vendor's licence server behind BleConfigConstants.CHECK_URL, which can't be had:
// an HTTP server on 127.0.0.1 that answers every check with a JSON refusal and never accepts.
package com.draradex.standin

import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress

class LicenceServerStandIn : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
        createContext("/") { exchange ->
            exchange.requestBody.readBytes()
            val refusal = """{"code":401,"msg":"appKey not authorised"}""".toByteArray()
            exchange.sendResponseHeaders(200, refusal.size.toLong())
            exchange.responseBody.use { it.write(refusal) }
        }
        start()
    }

    val checkUrl: String
        get() = "http://127.0.0.1:${server.address.port}/deviceConfig-s/sdk/check"

    override fun close() = server.stop(0)
}
