/*
 * Prepares a Robolectric phone for the plugin: start builds an activity, hands it over as
 * UTSAndroid.hostActivity and grants the Android 13+ permissions, and it must run before the
 * plugin looks for its activity. joinWifi fakes a completed Wi-Fi connection whose DHCP address is
 * the loopback. Answer queues what a callback is given, so a test can block on it with await.
 */
package uts.sdk.modules.eMeshing

import android.Manifest
import android.app.Activity
import android.content.Context
import android.net.DhcpInfo
import android.net.wifi.SupplicantState
import android.net.wifi.WifiManager
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSCallback
import java.net.InetAddress
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowWifiInfo

/** The uni-app host's part and the phone's side, for the example and the tests. */
object TestHost {
    /** What requestPermissions asks for on Android 13+. */
    val PERMISSIONS = arrayOf(
        Manifest.permission.NEARBY_WIFI_DEVICES,
        Manifest.permission.BLUETOOTH_SCAN,
        Manifest.permission.BLUETOOTH_CONNECT,
        Manifest.permission.ACCESS_FINE_LOCATION,
    )

    /** Builds the activity the host hands to the plugin, and grants what the dialog asks. */
    fun start(): Activity {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        UTSAndroid.hostActivity = activity
        // The stubbed requestSystemPermission only checks what is already granted, so any
        // permission left out here reaches fail.
        shadowOf(activity.application).grantPermissions(*PERMISSIONS)
        return activity
    }

    /** Puts the phone on ssid, with the address 127.0.0.1/8 so that the LAN is the loopback. */
    fun joinWifi(context: Context, ssid: String) {
        val wifi = shadowOf(context.getSystemService(WifiManager::class.java))
        val info = ShadowWifiInfo.newInstance()
        shadowOf(info).setSSID(ssid)
        shadowOf(info).setBSSID("12:34:56:78:9a:bc")
        shadowOf(info).setSupplicantState(SupplicantState.COMPLETED)
        shadowOf(info).setInetAddress(InetAddress.getLoopbackAddress())
        wifi.setConnectionInfo(info)
        wifi.setDhcpInfo(DhcpInfo().apply {
            ipAddress = 0x0100007F
            netmask = 0x000000FF
        })
    }
}

/** A JavaScript callback that keeps, and with a label prints, what it is given. */
class Answer(private val label: String? = null) : UTSCallback() {
    private val values = LinkedBlockingQueue<String>()

    override fun invoke(vararg args: Any?): Any? {
        label?.let { println("$it: ${args.joinToString()}") }
        values.add(args.joinToString())
        return null
    }

    /**
     * Returns values in the order they arrived, or null when none comes within seconds.
     */
    fun await(seconds: Long = 30): String? = values.poll(seconds, TimeUnit.SECONDS)
}
