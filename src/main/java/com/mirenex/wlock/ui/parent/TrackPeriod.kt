/*
 * Names a tracking period, either relative to today or by explicit calendar dates.
 */
package com.mirenex.wlock.ui.parent

import java.time.LocalDate

sealed class TrackPeriod {
    object Today : TrackPeriod()
    object Yesterday : TrackPeriod()
    /**
     * The class itself doesn't check days, so zero or negative counts can be built.
     */
    data class RollingDays(val days: Int) : TrackPeriod()
    data class SingleDay(val date: LocalDate) : TrackPeriod()
    data class DayRangeInclusive(val start: LocalDate, val endInclusive: LocalDate) : TrackPeriod()
}
