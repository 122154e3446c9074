/*
 * Tests the plugin's JavaScript-facing calls end to end under Robolectric. setUp points the
 * licence check at licence, starts the host activity and enables its Bluetooth adapter, and
 * tearDown ends any configuration and closes what the test opened. Each test waits on the shared
 * onSuccess or onFail Answer for the message the plugin returns.
 */
package uts.sdk.modules.eMeshing

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import com.draradex.bleconfig.BLEConfigurationManager
import com.draradex.standin.LicenceServerStandIn
import com.draradex.standin.WifiModuleStandIn
import org.json.JSONArray
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class EMeshingPluginTest {
    private val licence = LicenceServerStandIn()
    private lateinit var activity: Activity
    private lateinit var adapter: BluetoothAdapter
    private var module: WifiModuleStandIn? = null
    private val onSuccess = Answer()
    private val onFail = Answer()

    @Before
    fun setUp() {
        // Cleared so each test starts uninitialised; configure and
        // endConfigStopsTheScanWithoutAResult set it to true directly instead of calling
        // initSDKByJs.
        IGenBleHelper.initTag = false
        BLEConfigurationManager.checkUrl = licence.checkUrl
        activity = TestHost.start()
        adapter = activity.getSystemService(BluetoothManager::class.java)!!.adapter
        // Bluetooth must be on, or configure stops with BLUETOOTH_UNAVAILABLE before scanning.
        shadowOf(adapter).setEnabled(true)
    }

    @After
    fun tearDown() {
        // Ends any configuration a test left running, so its scan and callbacks stop before the
        // next test.
        endConfigByJs()
        module?.close()
        licence.close()
    }

    @Test
    fun initSdkIsRefusedByTheLicenceServer() {
        initSDKByJs("any-app-key", onSuccess, onFail)
        assertEquals("鉴权失败", onFail.await())
    }

    @Test
    fun initSdkNeedsEveryPermission() {
        // With one permission denied, init is expected to fail with the permission message.
        shadowOf(activity.application).denyPermissions(Manifest.permission.BLUETOOTH_SCAN)
        initSDKByJs("any-app-key", onSuccess, onFail)
        assertEquals("权限不足", onFail.await())
    }

    @Test
    fun startConfigAndGetLogNeedInit() {
        getLogByJs(onSuccess, onFail)
        // Without initTag set, both calls fail with the same message.
        assertEquals("请先初始化", onFail.await())
        startConfigByJs("0123456789", "home", "secret", onSuccess, onFail)
        assertEquals("请先初始化", onFail.await())
    }

    // Behind the licence check, with the phone on phoneNetwork and a module that sees "home".
    private fun configure(ssid: String, password: String, phoneNetwork: String = ssid) {
        IGenBleHelper.initTag = true
        TestHost.joinWifi(activity, phoneNetwork)
        // The module's name matches the serial "0123456789", and it knows only "home", whose
        // password contains a space, a comma and '=' that must survive escaping.
        module = WifiModuleStandIn(adapter, "AP_123456789", "A4:CF:12:00:00:01", "mid-42", mapOf("home" to "se cret,1="))
        startConfigByJs("0123456789", ssid, password, onSuccess, onFail)
    }

    @Test
    fun startConfigPutsTheModuleOnTheNetwork() {
        configure("home", "se cret,1=")
        assertEquals("配置成功", onSuccess.await())
        val logs = Answer()
        getLogByJs(logs, onFail)
        val lines = JSONArray(logs.await())
        assertTrue(lines.length() > 1)
        assertTrue(lines.getJSONObject(0).getString("message").isNotEmpty())
        assertTrue(lines.getJSONObject(0).getLong("time") > 0)
    }

    @Test
    fun startConfigReportsAWrongPassword() {
        // Using "home" with a password the module does not hold must fail with the wrong-password
        // message.
        configure("home", "secret")
        assertEquals("设备连接WiFi的密码不正确", onFail.await())
    }

    @Test
    fun startConfigReportsANetworkTheModuleCannotSee() {
        // The phone is on "office" too, so the phone check passes and the failure comes from the
        // module, which does not know that network.
        configure("office", "secret")
        assertEquals("设备连接WiFi异常", onFail.await())
    }

    @Test
    fun startConfigNeedsThePhoneOnTheNetwork() {
        // The phone is on "guest", so configure stops with WIFI_NOT_CONFIG_SSID before any scan.
        configure("home", "se cret,1=", phoneNetwork = "guest")
        assertEquals("当前连接WiFi不是配置WiFi", onFail.await())
    }

    @Test
    fun endConfigStopsTheScanWithoutAResult() {
        IGenBleHelper.initTag = true
        TestHost.joinWifi(activity, "home")
        startConfigByJs("0123456789", "home", "secret", onSuccess, onFail)
        val deadline = System.currentTimeMillis() + 10_000
        // Polls for up to 10 s for the scan to register, because it starts on the IO coroutine.
        while (shadowOf(adapter).leScanCallbacks.isEmpty() && System.currentTimeMillis() < deadline) Thread.sleep(20)
        assertTrue(shadowOf(adapter).leScanCallbacks.isNotEmpty())
        endConfigByJs()
        // exitBLEConfigurationManager stops the scan through cleanUp before returning, so the
        // callback list is empty right away.
        assertTrue(shadowOf(adapter).leScanCallbacks.isEmpty())
        // A cancelled run reports nothing, so both Answers stay empty after short waits.
        assertNull(onSuccess.await(1))
        assertNull(onFail.await(0))
    }
}
