/*
 * Converts words read into whole session minutes, clamping negative inputs to zero.
 */
package com.mirenex.wlock.reading

import kotlin.math.floor
import kotlin.ranges.coerceAtLeast

object ReadingSessionMinutes {
    fun baseMinutesForWords(
        deltaWords: Int,
        minutesPer100Words: Double,
    ): Int {
        val dw = deltaWords.coerceAtLeast(0)
        val rate = minutesPer100Words.coerceAtLeast(0.0)
        if (dw <= 0 || rate <= 0.0) return 0
        // For example, 250 words at 3.0 minutes gives floor(7.5), which is 7.
        val raw = floor(dw.toDouble() / 100.0 * rate).toInt()
        return raw.coerceAtLeast(0)
    }
}
