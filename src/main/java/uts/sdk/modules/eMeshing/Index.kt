/*
 * Exposes the Bluetooth Wi-Fi setup helper to JavaScript. Each ...ByJs entry adapts its
 * UTSCallback arguments into Kotlin lambdas and calls the matching Kotlin function. That function
 * first runs requestPermissions and delegates to IGenBleHelper only once the promise resolves. The
 * permission list depends on the Android API level read once into systemVersion. endConfig alone
 * skips the permission step.
 */
package uts.sdk.modules.eMeshing

import io.dcloud.uniapp.extapi.getDeviceInfo
import io.dcloud.uts.JSON
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSPromise
import io.dcloud.uts.compareTo
import io.dcloud.uts.console
import io.dcloud.uts.toString_number_nullable
import io.dcloud.uts.utsArrayOf

/**
 * Read once, when this file's top-level values are initialised. It is null when the device info
 * reports no API level.
 */
private val systemVersion: Number? = getDeviceInfo(null).osAndroidAPILevel;
public fun initSDK(appKey: String, onSuccess: (message: String) -> Unit, onFail: (message: String) -> Unit) {
	requestPermissions().then(fun() {
		IGenBleHelper.init(appKey, {
			console.log("SDK 初始化: appKey=>", appKey, "成功=>", it);
			onSuccess(it);
		}, {
			console.log("SDK 初始化: appKey=>", appKey, "失败=>", it);
			onFail(it);
		});
	}).`catch`(fun(e: Any?) {
		console.log("权限申请异常:", e)
		if (UTSAndroid.`typeof`(e) == "string") {
			onFail(e as String);
		} else if (UTSAndroid.`typeof`(e) == "object") {
			onFail(JSON.stringify(e));
		}
	})
}

public fun startConfig(
	sn: String,
	ssid: String,
	password: String,
	onSuccess: (message: String) -> Unit,
	onFail: (message: String) -> Unit
) {
	requestPermissions().then(fun() {
		IGenBleHelper.startConfig(sn, ssid, password, {
			console.log("SDK 开始配置: sn=>", sn, "ssid=>", ssid, "成功=>", it);
			onSuccess(it);
		}, {
			console.log("SDK 开始配置: sn=>", sn, "ssid=>", ssid, "失败=>", it);
			onFail(it);
		});
	}).`catch`(fun(e: Any?) {
		console.log("权限申请异常:", e)
		if (UTSAndroid.`typeof`(e) == "string") {
			onFail(e as String);
		} else if (UTSAndroid.`typeof`(e) == "object") {
			onFail(JSON.stringify(e));
		}
	})
}

/**
 * Makes no permission request, so exiting does not depend on permissions still being granted.
 */
public fun endConfig() {
	IGenBleHelper.endConfig();
}

public fun getLog(onSuccess: (message: String) -> Unit, onFail: (message: String) -> Unit) {
	requestPermissions().then(fun() {
		IGenBleHelper.getLog({
			console.log("SDK 获取日志成功:", it);
			onSuccess(it);
		}, {
			console.log("SDK 获取日志失败:", it);
			onFail(it);
		});
	}).`catch`(fun(e: Any?) {
		console.log("权限申请异常:", e)
		if (UTSAndroid.`typeof`(e) == "string") {
			onFail(e as String);
		} else if (UTSAndroid.`typeof`(e) == "object") {
			onFail(JSON.stringify(e));
		}
	})
}

public fun getSystemVersion(): Number? {
	return systemVersion;
}

public fun requestPermissions(): UTSPromise<Boolean> {
	console.log("systemVersion=" + systemVersion.toString_number_nullable(10))
	return UTSPromise<Boolean>({ resolve, reject ->

		val permissions: UTSArray<String> = if (systemVersion == null) {
			utsArrayOf<String>(
				"android.permission.NEARBY_WIFI_DEVICES",
				"android.permission.BLUETOOTH_SCAN",
				"android.permission.BLUETOOTH_CONNECT",
				"android.permission.ACCESS_FINE_LOCATION"
			)
		} else if (systemVersion >= 33) {
			// Android 13+ 需要额外的 NEARBY_WIFI_DEVICES 权限
			utsArrayOf<String>(
				"android.permission.NEARBY_WIFI_DEVICES",
				"android.permission.BLUETOOTH_SCAN",
				"android.permission.BLUETOOTH_CONNECT",
				"android.permission.ACCESS_FINE_LOCATION"
			)
		} else if (systemVersion >= 31) { // Android 12
			// Android 12+ 需要新的蓝牙权限
			utsArrayOf<String>(
				"android.permission.BLUETOOTH_SCAN",
				"android.permission.BLUETOOTH_CONNECT",
				"android.permission.ACCESS_FINE_LOCATION"
			)
		} else {
			// 低版本只需要位置权限
			utsArrayOf<String>("android.permission.ACCESS_FINE_LOCATION")
		};

		// The promise resolves only when allRight is true. Both the false branch and the second
		// callback reject with the same text, which the callers' catch handlers pass to onFail.
		UTSAndroid.requestSystemPermission(UTSAndroid.getUniActivity()!!, permissions, { allRight, doNotAskAgain ->
			if (allRight) {
				resolve(true)
			} else {
				reject("权限不足");
			}
		}, { allRight, doNotAskAgain ->
			reject("权限不足");
		});
	});
}

/**========================================================================
 * JS端可以调用的方法
 * ========================================================================*/
//  SDK初始化回调
//	appKey 配置时生成的 appKey
// 	onSuccess : (msg:string) => void //成功回调
//  onFail: (msg:string) => void //失败回调
public fun initSDKByJs(appKey: String, onSuccess: UTSCallback, onFail: UTSCallback) {
	// When fnJS is unset, a lambda that invokes the UTSCallback is stored there, so later calls
	// with the same callback reuse one wrapper. When fnJS is already set, that value is cast and
	// used directly.
	initSDK(appKey, (onSuccess.fnJS ?: run {
		onSuccess.fnJS = fun(message: String) { onSuccess.invoke(message) }
		onSuccess.fnJS
	}) as (message: String) -> Unit, (onFail.fnJS ?: run {
		onFail.fnJS = fun(message: String) { onFail.invoke(message) }
		onFail.fnJS
	}) as (message: String) -> Unit)
}

// 开始配置
// 	sn           设备sn号
// 	ssid         WiFi名称
// 	password     WiFi密码
//  onSuccess    成功回调
//  onFail       失败回调
public fun startConfigByJs(sn: String, ssid: String, password: String, onSuccess: UTSCallback, onFail: UTSCallback) {
	// Adapts both callbacks exactly as initSDKByJs does before starting configuration.
	startConfig(sn, ssid, password, (onSuccess.fnJS ?: run {
		onSuccess.fnJS = fun(message: String) { onSuccess.invoke(message) }
		onSuccess.fnJS
	}) as (message: String) -> Unit, (onFail.fnJS ?: run {
		onFail.fnJS = fun(message: String) { onFail.invoke(message) }
		onFail.fnJS
	}) as (message: String) -> Unit)
}


// 退出蓝牙配置
public fun endConfigByJs() {
	endConfig()
}

// 获取上次配网日志
public fun getLogByJs(onSuccess: UTSCallback, onFail: UTSCallback) {
	// On success, the message is the JSON array text built by IGenBleHelper.getLog from the last
	// configuration's logs.
	getLog((onSuccess.fnJS ?: run {
		onSuccess.fnJS = fun(message: String) { onSuccess.invoke(message) }
		onSuccess.fnJS
	}) as (message: String) -> Unit, (onFail.fnJS ?: run {
		onFail.fnJS = fun(message: String) { onFail.invoke(message) }
		onFail.fnJS
	}) as (message: String) -> Unit)
}
