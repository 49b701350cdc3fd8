/*
 * Defines how the journal can be limited by time: a preset window or a caller-given date pair.
 */
package com.mirenex.wlock.ui.parent

import java.time.LocalDate

private sealed class SafetyJournalRange {
    data object All : SafetyJournalRange()
    data object Last24Hours : SafetyJournalRange()
    data object Last3Days : SafetyJournalRange()
    data object Last7Days : SafetyJournalRange()
    /**
     * The order of from and to isn't checked here.
     */
    data class CustomRange(val from: LocalDate, val to: LocalDate) : SafetyJournalRange()
}
