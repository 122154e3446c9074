/*
 * Helpers for converting and checking strings, byte arrays and numbers: hex formatting of bytes,
 * hashing with a named algorithm, lenient number parsing with fallbacks, fixed-width splitting and
 * range joining. The functions are stateless and independent, apart from a few that build on each
 * other, such as bytesToHex on isEmptyBytes and md5 on digest. Most of them return null, an empty
 * string or a caller-supplied default for empty or unparseable input rather than throwing.
 */
package com.draradex.bleconfig

import android.text.TextUtils
import java.math.BigDecimal
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException

object StringUtils {

    fun bytesToHexSpaced(data: ByteArray?): String {
        return bytesToHex(data, true)
    }

    fun isEmptyString(input: String?): Boolean {
        return input == null || input.isEmpty()
    }

    /**
     * Each of CR, LF, space, comma, equals and question mark becomes two backslash characters
     * followed by its two-digit hex code, so "a b" turns into a\\20b; null and empty input come
     * back unchanged.
     */
    fun escapeString(input: String?): String? {
        if (TextUtils.isEmpty(input)) return input
        return input
            ?.replace("\r", "\\\\0D")
            ?.replace("\n", "\\\\0A")
            ?.replace(" ", "\\\\20")
            ?.replace(",", "\\\\2C")
            ?.replace("=", "\\\\3D")
            ?.replace("?", "\\\\3F")
    }

    fun digest(data: ByteArray?, algorithm: String): ByteArray? {
        // Returns null for null or empty data and for an algorithm name that MessageDigest does
        // not know, so callers must handle null in both cases.
        return if (data == null || data.isEmpty()) null else {
            try {
                val md = MessageDigest.getInstance(algorithm)
                md.update(data)
                md.digest()
            } catch (e: NoSuchAlgorithmException) {
                e.printStackTrace()
                null
            }
        }
    }

    /**
     * Returns true when input contains none of the given substrings; a null or empty list passes
     * everything, and null entries inside the list are skipped.
     */
    fun doesNotContainAny(
        input: String,
        unexpectedElements: Array<String?>? = arrayOf(",", "=", "'", "\"")
    ): Boolean {
        if (unexpectedElements == null || unexpectedElements.isEmpty()) {
            return true
        }
        for (unexpected in unexpectedElements) {
            if (unexpected != null && input.contains(unexpected)) {
                return false
            }
        }
        return true
    }

    fun isNumeric(input: String?): Boolean {
        if (TextUtils.isEmpty(input)) return false
        // BigDecimal accepts forms such as "-1.5" and "1e3" but rejects surrounding spaces, so "
        // 1" is not numeric.
        return try {
            BigDecimal(input).toString()
            true
        } catch (e: Exception) {
            false
        }
    }

    fun copyRange(source: ByteArray?, start: Int, length: Int): ByteArray? {
        // Returns null when the range runs past the end; for a 4-byte source, start 2 with length
        // 2 is accepted but start 3 with length 2 is not.
        if (source == null || source.size < start + length) return null
        val result = ByteArray(length)
        System.arraycopy(source, start, result, 0, length)
        return result
    }

    fun isValidNumberInput(input: String?): Boolean {
        return input != null && input != "" && input != "-" && input != "--"
    }

    fun joinRange(data: Array<String>, startIndex: Int, endIndex: Int): String? {
        // Both ends are inclusive, so ["a","b","c"] with 0 and 1 gives "ab"; endIndex must be
        // below data.size or the loop throws.
        if (isEmptyArray(data) || startIndex > endIndex) return null
        val result = StringBuilder()
        for (index in startIndex..endIndex) {
            result.append(data[index])
        }
        return result.toString()
    }

    fun toIntOrDefault(input: String?, default: Int = 0): Int {
        if (input == null || input == "") return default
        return try {
            // Parsing as a Double first lets decimals through, truncated toward zero: "3.9" gives
            // 3 and "-3.9" gives -3, while values beyond the Int range clamp to its limits.
            input.toDouble().toInt()
        } catch (e: NumberFormatException) {
            default
        }
    }

    fun toDoubleOrDefault(input: String?, default: Double = 0.0): Double {
        if (input == null || input == "") return default
        return try {
            input.toDouble()
        } catch (e: NumberFormatException) {
            default
        }
    }

    fun toLongOrDefault(input: String?, default: Long = 0): Long {
        if (input == null || input == "") return default
        return try {
            // As with toIntOrDefault, "12.7" gives 12 and out-of-range values clamp to the Long
            // limits.
            input.toDouble().toLong()
        } catch (e: NumberFormatException) {
            default
        }
    }

    fun toFloatOrDefault(input: String?, default: Float = 0f): Float {
        if (input == null || input == "") return default
        return try {
            input.toFloat()
        } catch (e: NumberFormatException) {
            default
        }
    }

    fun isEmptyBytes(data: ByteArray?): Boolean {
        return data == null || data.isEmpty()
    }

    fun isEmptyArray(data: Array<String>?): Boolean {
        return data == null || data.isEmpty()
    }

    fun md5(data: ByteArray?): ByteArray? {
        return digest(data, "MD5")
    }

    fun bytesToHex(data: ByteArray?, useSpace: Boolean = true): String {
        if (isEmptyBytes(data)) return ""
        val length = data!!.size
        val result = StringBuilder()
        for (i in 0 until length) {
            // Masking with 255 turns a negative byte such as -1 into 255, so it prints as "ff" and
            // not as a sign-extended value; the digits are then passed to PadUtils.leftPad with
            // width 2.
            val hex = Integer.toHexString(data[i].toInt() and 255)
            result.append(PadUtils.leftPad(hex, 2))
            // A separator goes only between pairs, so bytes 1 and 255 give "01 ff" with no
            // trailing space.
            if (useSpace && i < length - 1) {
                result.append(" ")
            }
        }
        return result.toString()
    }

    fun joinWithSpaces(strings: Array<String>?): String {
        return joinStrings(strings, true)
    }

    fun joinStrings(data: Array<String>?, useSpace: Boolean = true): String {
        if (isEmptyArray(data)) return ""
        val length = data!!.size
        val result = StringBuilder()
        for (i in 0 until length) {
            result.append(data[i])
            if (useSpace && i < length - 1) {
                result.append(" ")
            }
        }
        return result.toString()
    }

    fun splitFixed(input: String, length: Int): Array<String>? {
        if (isEmptyString(input) || length == 0) return null
        // The input must divide evenly into pieces, so "abcde" with length 2 returns null.
        if (input.length % length > 0) return null
        // Worked example: "abcdef" with length 2 gives count 2; commas go in at 2 and then 5,
        // giving "ab,cd,ef", which splits into three pieces. Commas already present in the input
        // would also split there.
        val count = input.length / length - 1
        val inputBuilder = StringBuilder(input)
        // Each inserted comma shifts the following positions by one
        for (index in 0 until count) {
            inputBuilder.insert((index + 1) * length + index, ",")
        }
        return inputBuilder.toString().split(",".toRegex()).dropLastWhile { it.isEmpty() }
            .toTypedArray()
    }
}
