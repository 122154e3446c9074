/*
 * Left-pads text with zeros, so "42" padded to 5 gives "00042"; longer text comes back unchanged.
 */
package com.draradex.bleconfig

object PadUtils {
    /** Pads text with zeros on the left up to length. */
    fun leftPad(text: String, length: Int): String = text.padStart(length, '0')
}
