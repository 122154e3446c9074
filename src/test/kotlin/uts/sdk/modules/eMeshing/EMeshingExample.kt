/*
 * Calls the plugin's JavaScript-facing functions in order (init, start, get log, end) and waits on
 * each step's failure Answer before the next step runs.
 */
package uts.sdk.modules.eMeshing

import com.draradex.bleconfig.BLEConfigurationManager
import com.draradex.standin.LicenceServerStandIn
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The start: does the uni-app host's part and calls the plugin as JavaScript would. Run it with
 * `mvn -B test -Dtest=EMeshingExample`.
 */
@RunWith(RobolectricTestRunner::class)
class EMeshingExample {
    @Test
    fun run() {
        TestHost.start()
        LicenceServerStandIn().use { licence ->
            BLEConfigurationManager.checkUrl = licence.checkUrl
            val initFail = Answer("initSDK onFail")
            initSDKByJs("demo-app-key", Answer("initSDK onSuccess"), initFail)
            initFail.await()
            val configFail = Answer("startConfig onFail")
            startConfigByJs("0123456789", "home", "secret", Answer("startConfig onSuccess"), configFail)
            configFail.await()
            val logFail = Answer("getLog onFail")
            getLogByJs(Answer("getLog onSuccess"), logFail)
            logFail.await()
            // endConfigByJs takes no Answer, so its completion is printed here.
            endConfigByJs()
            println("endConfig: done")
        }
    }
}
