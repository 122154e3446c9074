/*
 * Receives the single integer result of a licence check or a configuration.
 */
package com.draradex.bleconfig

interface BLEConfigurationResultCallback {
    fun onResult(code: Int)
}
