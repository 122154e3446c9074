// Stand-in for the uni-app runtime's getDeviceInfo (io.dcloud.uniapp.extapi): only the field the
// plugin reads.
package io.dcloud.uniapp.extapi

import android.os.Build

class GetDeviceInfoResult(val osAndroidAPILevel: Number?)

fun getDeviceInfo(options: Any?): GetDeviceInfoResult = GetDeviceInfoResult(Build.VERSION.SDK_INT)
