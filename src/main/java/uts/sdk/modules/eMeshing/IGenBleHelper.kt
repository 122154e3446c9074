/*
 * Wraps BLEConfigurationManager so a device can be given Wi-Fi settings over Bluetooth, and turns
 * its integer result codes into text callbacks. init must succeed before startConfig or getLog do
 * any work. The shared initTag flag records whether it has, and resultCodeMap supplies the text
 * for each code it lists.
 */
package uts.sdk.modules.eMeshing

import com.draradex.bleconfig.BLEConfigurationManager
import com.draradex.bleconfig.BLEConfigurationResultCallback
import com.draradex.bleconfig.log.BLEDebugLog
import io.dcloud.uts.UTSAndroid
import org.json.JSONArray
import org.json.JSONObject

object IGenBleHelper {
	/**
	 * Only init's result callback sets this. It stays false until the manager reports code 1001,
	 * and a later failed init clears it again.
	 */
	var initTag: Boolean = false // 初始化标志位

	/**
	 * A code missing from this map falls back to the generic text given at each call site.
	 */
	val resultCodeMap: MutableMap<Int, String> = mutableMapOf<Int, String>(
		1 to "操作成功",
		3000 to "设备连接WiFi中",
		1001 to "鉴权成功",
		1000 to "配置成功",
		-1 to "操作失败",
		-1000 to "鉴权失败",
		-1002 to "当前连接WiFi不是配置WiFi",
		-2005 to "设备连接WiFi的密码不正确",
		-2004 to "设备连接WiFi异常",
		-2006 to "设备连接WiFi其他未知异常",
		-1001 to "蓝牙未授权、未开启、不支持",
		-1003 to "未扫描到蓝牙设备",
		-1004 to "连接蓝牙设备失败",
		-1005 to "寻找蓝牙服务失败",
		-1006 to "寻找蓝牙特征值失败",
		-1007 to "蓝牙写入数据失败",
		-1008 to "配置中蓝牙断开连接",
		-1009 to "UDP连接失败",
		-1010 to "UDP发送数据失败",
		-1011 to "未授予定位权限",
		-1012 to "未授予蓝牙权限",
		-1013 to "未打开定位服务",
		-1020 to "配置超时",
		-2001 to "WiFI的ssid不合规范",
		-2002 to "WiFi密码不合规范",
		-2003 to "设备SN号不合规范"
	)

	fun init(appKey: String, onSuccess: (message: String) -> Unit, onFailed: (message: String) -> Unit) {
		// A repeat call after success reports success at once without reinitialising the manager.
		if (initTag) {
			onSuccess("已经初始化");
			return;
		}
		// The !! throws when no activity is available, before any callback can fire.
		BLEConfigurationManager.initBLEConfigurationManager(UTSAndroid.getUniActivity()!!, appKey, object : BLEConfigurationResultCallback {
			override fun onResult(code: Int) {
				// 1001: 鉴权成功
				if (code == 1001) {
					initTag = true;
					onSuccess("初始化成功");
				} else {
					initTag = false;
					onFailed(resultCodeMap[code] ?: "初始化失败");
				}
			}
		});
	}

	fun startConfig(
		sn: String,
		ssid: String,
		password: String,
		onSuccess: (message: String) -> Unit,
		onFailed: (message: String) -> Unit
	) {

		if (!initTag) {
			onFailed("请先初始化");
			return
		}


		BLEConfigurationManager.startBLEConfigurationManager(UTSAndroid.getUniActivity()!!, sn, ssid, password, object : BLEConfigurationResultCallback {
			override fun onResult(code: Int) {

				// 1000: 配置成功
				if (code != 1000) {
					onFailed(resultCodeMap[code] ?: "配置失败");
				} else {
					onSuccess(resultCodeMap[code] ?: "配置成功");
				}
			}

		});
	}

	/**
	 * Runs whatever initTag holds and leaves it set, so init is not needed again afterwards.
	 */
	fun endConfig() {
		BLEConfigurationManager.exitBLEConfigurationManager();
	}

	fun getLog(onSuccess: (message: String) -> Unit, onFailed: (message: String) -> Unit) {
		if (!initTag) {
			onFailed("请先初始化");
			return
		}

		val list: List<BLEDebugLog>? = BLEConfigurationManager.getLogsOfLastConfiguration();
		val array = JSONArray();
		// A null or empty list still yields "[]". One entry gives [{"message":…,"time":…}].
		if (list != null && list.isNotEmpty()) {
			for (log in list) {
				val item = JSONObject();
				item.put("message", log.message);
				item.put("time", log.time);
				array.put(item);
			}
		}
		onSuccess(array.toString());

	}
}
