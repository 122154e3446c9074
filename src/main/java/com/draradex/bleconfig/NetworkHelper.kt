/*
 * Stateless Android networking helpers: classifying the active connection, reading the current
 * Wi-Fi SSID and link state, mapping scan capability strings to cipher and security labels, and
 * sending blocking HTTP GET and POST requests that return the first response line. The Wi-Fi
 * checks chain together: getWifiInfo supplies the WifiInfo, isWifiConnected decides whether it
 * describes a real association, and only then is the SSID unquoted and compared or returned. The
 * object holds no fields, so its methods share no state and can be called in any order.
 */
package com.draradex.bleconfig

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.net.wifi.SupplicantState
import android.net.wifi.WifiInfo
import android.net.wifi.WifiManager
import android.telephony.TelephonyManager
import android.text.TextUtils
import androidx.core.content.ContextCompat
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

object NetworkHelper {

    /**
     * helper method for getting the type of connected network
     *
     * @param ctx context
     * @return integer value of connected network (0-> none, 1-> wifi, 2-> mobile data)
     */
    fun getNetworkType(ctx: Context): Int {
        // Stays 0 unless a branch below matches, so a missing ConnectivityManager, no active
        // network or any other network type all report none.
        var result = 0 // Returns connection type. 0: none; 1: wifi; 2: mobile data
        val cm = ContextCompat.getSystemService(
            ctx.applicationContext,
            ConnectivityManager::class.java
        )

        // in some cases cm will be null
        if (cm != null) {
            val activeNetwork: NetworkInfo? = cm.activeNetworkInfo
            if (activeNetwork != null) {
                if (activeNetwork.type == ConnectivityManager.TYPE_WIFI
                    || activeNetwork.type == ConnectivityManager.TYPE_WIMAX
                    || activeNetwork.type == ConnectivityManager.TYPE_ETHERNET) {
                    // Ethernet and WiMAX also yield 1, so 1 means any non-mobile connection, not
                    // strictly Wi-Fi.
                    result = 1
                } else if (activeNetwork.type == ConnectivityManager.TYPE_MOBILE) {
                    // 只有以下移动网络子类型计为移动数据，其余返回 0
                    result = when (activeNetwork.subtype) {
                        // Any mobile subtype not in this list, such as an unknown subtype, falls
                        // to else and returns 0 even though a mobile network is active.
                        TelephonyManager.NETWORK_TYPE_GPRS,
                        TelephonyManager.NETWORK_TYPE_EDGE,
                        TelephonyManager.NETWORK_TYPE_UMTS,
                        TelephonyManager.NETWORK_TYPE_CDMA,
                        TelephonyManager.NETWORK_TYPE_EVDO_0,
                        TelephonyManager.NETWORK_TYPE_EVDO_A,
                        TelephonyManager.NETWORK_TYPE_EVDO_B,
                        TelephonyManager.NETWORK_TYPE_LTE,
                        TelephonyManager.NETWORK_TYPE_EHRPD,
                        TelephonyManager.NETWORK_TYPE_HSDPA,
                        TelephonyManager.NETWORK_TYPE_HSUPA,
                        TelephonyManager.NETWORK_TYPE_HSPA,
                        TelephonyManager.NETWORK_TYPE_NR,
                        TelephonyManager.NETWORK_TYPE_HSPAP -> 2
                        else -> 0
                    }
                }
            }
        }
        return result
    }

    /**
     * Removes one pair of surrounding double quotes, the form in which WifiInfo reports SSIDs, so
     * "\"Home\"" becomes "Home"; a string lacking either quote is returned unchanged and null
     * becomes "".
     */
    fun unquote(quotedString: String?): String {
        quotedString ?: return ""
        return if (quotedString.startsWith("\"") && quotedString.endsWith("\"")) {
            quotedString.substring(1, quotedString.length - 1)
        } else quotedString
    }

    fun getCipherType(capabilities: String?, pwd: String): String {
        var type = ""
        if (TextUtils.isEmpty(capabilities)) {
            return type
        }
        // TKIP is tested first, so a capability string advertising both TKIP and WPA2-PSK maps to
        // "TKIP"; only a WPA2-PSK string without TKIP reaches "AES".
        if (capabilities!!.contains("TKIP")) {
            type = "TKIP"
        } else if (capabilities.contains("WPA2-PSK") && !capabilities.contains("TKIP") ) {
            type = "AES"
        } else if (capabilities.contains("WEP")) {
            // WEP keys are classed by password length: 10 or 26 characters (hex forms of 64- and
            // 128-bit keys) give "WEP-H", 5 or 13 (ASCII forms) give "WEP-A", and any other length
            // gives "".
            type = if (!TextUtils.isEmpty(pwd) && (pwd.length == 10 || pwd.length == 26)) {
                "WEP-H"
            } else if (!TextUtils.isEmpty(pwd) &&  (pwd.length == 5 || pwd.length == 13)) {
                "WEP-A"
            } else {
                ""
            }
        }
        return type
    }

    /**
     * Returns null for an empty URL, a setup failure, any status other than 200 or an Exception;
     * on success only the first line of the response body is returned.
     */
    fun postRequest(urlPath: String, paramsMap: HashMap<String, String?>?, bodyObject: JSONObject?): String? {
        if (TextUtils.isEmpty(urlPath)) {
            return null
        }
        var con: HttpURLConnection
        try {
            val url = URL(urlPath)
            con = url.openConnection() as HttpURLConnection
            with(con) {
                requestMethod = "POST"
                doOutput = true
                doInput = true
                useCaches = false
            }
            // Both connecting and reading give up after 10 seconds, surfacing as an exception
            // caught below.
            con.connectTimeout = 10000
            con.readTimeout = 10000
        } catch (e: Exception) {
            e.printStackTrace()
            return null
        }

        try {
            //设置请求头
            con.setRequestProperty("Connection", "keep-alive")
            con.setRequestProperty("Content-Type", "application/json;charset=utf-8")
            con.setRequestProperty("Accept", "application/json;charset=utf-8")

            //post 请求参数以 key=value 形式写入请求体
            val sb = StringBuilder()
            // Parameters become "key=value" pairs joined by '&', e.g. {a=1, b=2} gives "a=1&b=2"
            // after substring(1) drops the leading '&'; values are not URL-encoded and a null
            // value is written as the text "null".
            if (paramsMap != null && !paramsMap.isEmpty()) {
                for (key in paramsMap.keys) {
                    sb.append("&").append(key)
                            .append("=")
                            .append(paramsMap[key])
                }
                // Form pairs and the JSON body go into the same output stream, so passing both
                // sends them back to back with no separator.
                con.outputStream.write(sb.substring(1).toByteArray())
            }

            //post 请求参数写在body中
            if (bodyObject != null) {
                con.outputStream.write(bodyObject.toString().toByteArray())
            }

            //发送请求
            con.outputStream.flush()
            con.connect()

            //获取请求响应状态
            if (200 != con.responseCode) {
                con.disconnect()
                return null
            }

            //读取服务器返回的信息
            //按行读取
            val br = BufferedReader(InputStreamReader(con.inputStream))
            // readLine returns only text up to the first line break, or null for an empty body, so
            // multi-line responses are truncated.
            val line = br.readLine()
            //关闭连接
            con.disconnect()
            return line
        } catch (e: Exception) {
            e.printStackTrace()
            con.disconnect()
        } catch (e: Throwable) {
            con.disconnect()
            throw e
        }
        // Reached only after an Exception was caught and logged.
        return null
    }

    /**
     * 判断当前连接的Wifi是否是指定ssid
     */
    fun isConnectedToSsid(context: Context?, ssid: String?): Boolean {
        // True only when Wi-Fi info exists, the requested SSID is non-empty and
        // isConnectedToNetwork matches.
        val currentWifiInfo: WifiInfo? = getWifiInfo(context)
        if (currentWifiInfo != null && !TextUtils.isEmpty(ssid)) {
            if (isConnectedToNetwork(currentWifiInfo, ssid!!)) {
                return true
            }
        }
        return false
    }

    /**
     * 是否连接Wifi网络
     */
    fun isWifiConnected(currentWifiInfo: WifiInfo?): Boolean {
        // A link counts as connected only when association is complete and the SSID is readable,
        // not the "<unknown ssid>" placeholder and not empty.
        if (currentWifiInfo != null && SupplicantState.COMPLETED == currentWifiInfo.supplicantState
                && "<unknown ssid>" !=  currentWifiInfo.ssid
                && !TextUtils.isEmpty( currentWifiInfo.ssid)) {
            val bssid =  currentWifiInfo.bssid
            // These BSSID values are placeholders the platform reports when the real address is
            // unavailable, so they are treated as not connected.
            if (bssid != null && bssid != "02:00:00:00:00:00" && bssid != "00:00:00:00:00:00" ) {
                return true
            }
        }
        return false
    }

    fun isConnectedToNetwork(currentWifiInfo: WifiInfo, wantToConnectSSID: String): Boolean {
        // The comparison is exact and case-sensitive, so wantToConnectSSID must be passed without
        // quotes.
        return isWifiConnected(currentWifiInfo) && unquote( currentWifiInfo.ssid) == wantToConnectSSID
    }

    /**
     * 获取当前连接的Wifi信息
     */
    fun getWifiInfo(context: Context?): WifiInfo? {
        if (context != null) {
            return (context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager).connectionInfo
        }
        return null
    }

    /**
     * http/https 的 get请求
     * 参数携带在URL参数
     */
    fun getRequest(urlPath: String): String? {
        // Same result contract as postRequest; any parameters must already be encoded in urlPath.
        if (TextUtils.isEmpty(urlPath)) {
            return null
        }

        var con: HttpURLConnection
        try {
            val url = URL(urlPath)
            con = url.openConnection() as HttpURLConnection
            with(con) {
                requestMethod = "GET"
            }
            con.connectTimeout = 10000
            con.readTimeout = 10000
        } catch (e: Exception) {
            e.printStackTrace()
            return null
        }

        try {
            //设置请求头
            con.setRequestProperty("Connection", "keep-alive")
            con.setRequestProperty("Accept", "application/json;charset=utf-8")

            //发送请求
            con.connect()

            //获取请求响应状态
            if (200 != con.responseCode) {
                con.disconnect()
                return null
            }
            //读取服务器返回的信息
            //按行读取
            val br = BufferedReader(InputStreamReader(con.inputStream))
            val line = br.readLine()
            //关闭连接
            con.disconnect()
            return line
        } catch (e: Exception) {
            e.printStackTrace()
            con.disconnect()
        } catch (e: Throwable) {
            con.disconnect()
            throw e
        }
        return null
    }

    /**
     * 获取当前连接的WiFi名
     *
     * @return 结果
     */
    fun getCurrentSsid(context: Context?): String {
        // Returns "" without a context or without a confirmed Wi-Fi link, so callers cannot tell
        // those cases apart.
        return if (context != null) {
            val wifiInfo = getWifiInfo(context)
            if (isWifiConnected(wifiInfo)) unquote(wifiInfo?.ssid) else ""
        } else ""
    }

    /**
     * 根据 capabilities 获取加密方式
     *
     * @return 结果
     */
    fun getSecurityType(capabilities: String?): String {
        // Any WEP mention forces "OPEN"; otherwise WPA2-PSK wins over WPA-PSK, e.g.
        // "[WPA-PSK-CCMP][WPA2-PSK-CCMP]" gives "WPA2PSK", and a string with neither also gives
        // "OPEN".
        return if (TextUtils.isEmpty(capabilities)) {
            ""
        } else if (!capabilities!!.contains("WEP") && capabilities.contains("WPA2-PSK")) {
            "WPA2PSK"
        } else if (!capabilities.contains("WEP") && capabilities.contains("WPA-PSK") && !capabilities.contains("WPA2-PSK")) {
            "WPAPSK"
        } else "OPEN"
    }

    fun isNetworkAvailable(context: Context?): Boolean {
        // True if either the active network or the Wi-Fi network reports available.
        return isActiveNetworkAvailable(context) || isWifiNetworkAvailable(context)
    }

    fun isActiveNetworkAvailable(context: Context?): Boolean {
        return if (context != null) {
            (context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).activeNetworkInfo?.isAvailable ?: false
        } else false
    }

    /**
     * Wifi 网络是否可用，有可能手机无法获取IP的Wifi连接
     */
    fun isWifiNetworkAvailable(context: Context?): Boolean {
        // Queries the Wi-Fi network directly, so it can be true while a different network is
        // active.
        return if (context != null) {
            (context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).getNetworkInfo(ConnectivityManager.TYPE_WIFI)?.isAvailable ?: false
        } else false
    }

    /**
     * Reports only whether the Wi-Fi radio is switched on, not whether a network is joined.
     */
    fun isWifiEnabled(context: Context?): Boolean {
        return if (context != null) {
            val applicationContext = context.applicationContext
            (applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager).isWifiEnabled
        } else false
    }
}
