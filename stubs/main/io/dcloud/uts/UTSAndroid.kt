// Stand-in for the uni-app runtime's UTSAndroid (io.dcloud.uts), which is not served anywhere:
// only what the plugin calls. The host hands its activity in through hostActivity.
package io.dcloud.uts

import android.app.Activity
import android.content.pm.PackageManager

object UTSAndroid {
    var hostActivity: Activity? = null

    fun getUniActivity(): Activity? = hostActivity

    fun `typeof`(value: Any?): String = when (value) {
        is String -> "string"
        is Number -> "number"
        is Boolean -> "boolean"
        else -> "object"
    }

    /**
     * Answers for the system dialog from the real permission state: success with every permission
     * when the activity holds them all, else fail with the missing ones.
     */
    fun requestSystemPermission(
        activity: Activity,
        permissions: UTSArray<String>,
        success: (allRight: Boolean, permissions: UTSArray<String>) -> Unit,
        fail: (allRight: Boolean, permissions: UTSArray<String>) -> Unit
    ) {
        val missing = UTSArray<String>()
        permissions.filterTo(missing) { activity.checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED }
        if (missing.isEmpty()) success(true, permissions) else fail(false, missing)
    }
}
