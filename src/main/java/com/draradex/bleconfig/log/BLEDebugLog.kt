package com.draradex.bleconfig.log

/** One line of a configuration's log; time is in epoch milliseconds. */
data class BLEDebugLog(val message: String, val time: Long)
