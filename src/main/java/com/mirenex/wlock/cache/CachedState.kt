/*
 * Holds one snapshot of lock-related state as plain values: block flag, app policies, schedule,
 * temporary-unlock and sleep window, accumulated-minute counters, session-extension flags, and a
 * timestamp.
 */
package com.mirenex.wlock.cache

import com.mirenex.wlock.network.models.AppPolicy

/**
 * Only timestamp, among the defaulted trailing fields, has no default, so every construction must
 * supply it.
 */
data class CachedState(
    val serverBlock: Boolean,
    val policies: List<AppPolicy>,
    val schedule: List<String>,
    val tempUnlockUntil: String?,
    val serverTime: String,
    val accumulatedMinutes: Int,
    val sleepTimeStart: String?,
    val sleepTimeEnd: String?,
    val tempUnlockFromAccumulated: Boolean,
    val tempUnlockFromPin: Boolean = false,
    val deviceMode: String = "unlocked",
    val sleepSessionKey: String? = null,
    val timezone: String? = null,
    val accumulatedDailyLimitMinutes: Int? = null,
    val accumulatedUsedTodayMinutes: Int = 0,
    val accumulatedUsedTodayDate: String? = null,
    val sessionExtensionAvailable: Boolean = false,
    val sessionExtensionGranted: Boolean = false,
    val timestamp: Long
)
