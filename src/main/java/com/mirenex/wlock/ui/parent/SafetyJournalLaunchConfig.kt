/*
 * Holds journal launch options, whose default "all" matches SafetyDangerFilter.ALL's key.
 */
package com.mirenex.wlock.ui.parent

internal data class SafetyJournalLaunchConfig(
    val statusKey: String = "all",
    val dangerKey: String = "all",
    val journalBackGoesToSafetyDetail: Boolean = true,
)
