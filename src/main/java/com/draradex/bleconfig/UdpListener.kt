/*
 * Callbacks from UdpClient; confirmOnLan turns failures and a matching reply into its result code.
 */
package com.draradex.bleconfig

interface UdpListener {
    fun onConnected()
    fun onConnectFailed(e: Exception)
    fun onSendSuccess()
    fun onSendFailed(e: Exception)
    fun onReceived(data: ByteArray, address: String?)
    fun onReceiveFailed(e: Exception)
}
