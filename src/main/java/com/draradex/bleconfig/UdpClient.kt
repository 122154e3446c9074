package com.draradex.bleconfig

import android.content.Context
import android.text.TextUtils
import java.io.IOException
import java.net.DatagramPacket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.MulticastSocket
import java.net.NetworkInterface
import java.net.SocketException

class UdpClient {
    private var socket: MulticastSocket? = null
    private var context: Context? = null
    private var sendPort: Int? = null
    private var receivePort: Int? = null
    private var timeout : Int = 2000 //超时时间，设置后才能判断是否能收到数据
    private var listener: UdpListener? = null

    companion object {
        /**
         * One shared instance, created on first access under synchronization.
         */
        val instance: UdpClient by lazy(LazyThreadSafetyMode.SYNCHRONIZED) { UdpClient() }
    }

    /**
     * 接收消息
     */
    fun receive(listener: UdpListener?) {
        if (listener != null) this.listener = listener
        val bufferLength = 1024
        val inBuf = ByteArray(bufferLength) // 接收返回数据缓存
        val p = DatagramPacket(inBuf, inBuf.size) // 接收返回数据包
        try {
            socket?.receive(p)
            val receiveData = ByteArray(p.length)
            System.arraycopy(inBuf, 0, receiveData, 0, p.length)
            this.listener?.onReceived(receiveData, p.address.hostAddress)
        } catch (e: Exception) {
            e.printStackTrace()
            this.listener?.onReceiveFailed(e)
        }

    }


    /**
     * 建立连接
     */
    fun configure(
        context: Context?,
        sendPort: Int,
        receivePort: Int,
        timeout: Int,
        listener: UdpListener
    ) {
        this.context = context
        this.sendPort = sendPort
        this.receivePort = receivePort
        // A zero or negative timeout falls back to 2000 ms.
        this.timeout = if (timeout > 0) timeout else 2000
        this.listener = listener
        openMulticastSocket(context, receivePort,this.timeout)
    }

    fun openMulticastSocket(context: Context?, socketPort: Int, timeout: Int): MulticastSocket {
        // An open socket is returned as it is, so a later call with a different port or timeout
        // has no effect until close is called.
        if (socket != null && !socket!!.isClosed) {
            return socket!!
        }
        socket = MulticastSocket(socketPort)
        socket?.soTimeout = timeout

        // Without a context there is no interface lookup and no group join, so onConnected is
        // never called.
        context?.let {
            val network: NetworkInterface? =
                NetworkUtils.getNetworkInterface(NetworkUtils.getWifiManager(it))
            if (network != null) {
                // If binding to the interface fails, onConnectFailed fires but the group join
                // below is still attempted.
                try {
                    socket?.networkInterface = network
                } catch (e: SocketException) {
                    e.printStackTrace()
                    listener?.onConnectFailed(e)
                }
            }

            try {
                if (network == null) {
                    socket?.joinGroup(InetAddress.getByName("239.0.0.0"))
                } else {
                    val multicastAddress =
                        InetSocketAddress(InetAddress.getByName("239.0.0.0"), socketPort)
                    socket?.joinGroup(multicastAddress, network)
                }
                // In Java, passing false to setLoopbackMode asks for loopback to stay enabled,
                // because true disables it.
                socket?.loopbackMode = false
                listener?.onConnected()
            } catch (e: IOException) {
                e.printStackTrace()
                listener?.onConnectFailed(e)
            }
        }
        return socket!!
    }

    /**
     * 发送消息
     */
    fun send(command: String?, isWaitReceive: Boolean = true, listener: UdpListener?) {
        command ?: return
        if (!TextUtils.isEmpty(command)) {
            if (listener != null) this.listener = listener
            if (socket == null || socket!!.isClosed) {
                // Without a prior configure call, the non-null assertions here throw to the
                // caller, outside the try block.
                openMulticastSocket(context!!, receivePort!!,this.timeout)
            }
            val datas = command.toByteArray()
            try {
                socket?.send(
                    DatagramPacket(datas, datas.size, InetAddress.getByName(
                        NetworkUtils.getBroadcastAddress(
                        context
                    )), sendPort!!))
                this.listener?.onSendSuccess()
                // The reply is read on the same thread right after sending, so this call can block
                // for up to the timeout.
                if (isWaitReceive) {
                    receive(listener)
                }
            } catch (e: Exception) {
                e.printStackTrace()
                this.listener?.onSendFailed(e)
            }

        }
    }

    fun close(isNUll: Boolean = false) {
        // The socket is set to null so that the next send opens a fresh one; the isNUll argument
        // has no effect here.
        socket?.disconnect()
        socket?.close()
        socket = null
    }
}
