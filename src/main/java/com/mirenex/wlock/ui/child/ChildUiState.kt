/*
 * Holds an immutable snapshot of the child screen and derives display values from it on each
 * access. Device status, bonus presence and remaining bonus time all come from the offline
 * response's tempUnlockUntil and deviceMode, compared with the stored now instant. Because of
 * this, results stay fixed for one snapshot instead of following the clock.
 */
package com.mirenex.wlock.ui.child

import com.mirenex.wlock.cache.CachedState
import com.mirenex.wlock.network.models.CheckResponse
import com.mirenex.wlock.util.ServerTime

import java.time.Duration
import java.time.Instant
import java.time.ZoneId

/**
 * Снимок состояния экрана ребёнка: данные из кэша, расчёт локального статуса, сеть
 * и настройки. Формируется в [buildChildUiState].
 */
data class ChildUiState(
    val cached: CachedState? = null,
    val offline: CheckResponse? = null,
    val now: Instant = Instant.now(),
    val zone: ZoneId = ZoneId.systemDefault(),
    val networkStatus: NetworkStatus = NetworkStatus.Unknown,
    val loggedUsername: String? = null,
    val mirenexUserId: Int = 0,
    val avatarUrl: String? = null,
    val avatarSource: String? = null,
    val pendingParentLessonsCount: Int = 0,
    val lastServerContactMs: Long = 0L,
    val statusLine: String = "",
    val scheduleText: String = "",
    val sleepLine: String? = null,
    val todayDate: String = "",
    val usedTodayMinutes: Int = 0,
    val dailyRemainingMinutes: Int? = null
) {
    enum class NetworkStatus { Unknown, Ok, Offline, Error }
    enum class DeviceStatus { Unknown, Locked, Unlocked, Sleep, BonusActive }

    /**
     * An active bonus outranks the mode. Any mode other than unlocked or sleep is shown as Locked.
     */
    val deviceStatus: DeviceStatus
        get() {
            val o = offline ?: return DeviceStatus.Unknown
            if (hasBonus) return DeviceStatus.BonusActive
            return when (o.deviceMode) {
                "unlocked" -> DeviceStatus.Unlocked
                "sleep" -> DeviceStatus.Sleep
                else -> DeviceStatus.Locked
            }
        }

    /**
     * Parses the offline response's unlock end using the snapshot's zone.
     */
    fun getBonusUntil(): Instant? = ServerTime.parseInstant(offline?.tempUnlockUntil, zone)

    val hasBonus: Boolean
        get() {
            val end = getBonusUntil() ?: return false
            return now.isBefore(end)
        }

    /**
     * Returns null once the end is reached, so it never yields a zero or negative duration. For
     * example, now 10:00 and end 10:15 give 15 minutes.
     */
    fun getBonusRemaining(): Duration? {
        val end = getBonusUntil() ?: return null
        if (!now.isBefore(end)) return null
        return Duration.between(now, end)
    }

    /**
     * Falls back to 0 when there is no cache.
     */
    fun getAccumulatedMinutes(): Int = cached?.accumulatedMinutes ?: 0

    fun getAccumulatedDailyLimit(): Int? = cached?.accumulatedDailyLimitMinutes

    /**
     * Returns the value already reset to 0 for another day, not the raw cached counter.
     */
    fun getAccumulatedUsedToday(): Int = usedTodayMinutes

    fun getSchedule(): List<String> = cached?.schedule ?: emptyList()

    fun getSleepStart(): String? = cached?.sleepTimeStart?.takeIf { it.isNotBlank() }
    fun getSleepEnd(): String? = cached?.sleepTimeEnd?.takeIf { it.isNotBlank() }

    /** Находимся ли сейчас во время сна (по deviceMode офлайн-ответа). */
    fun isSleepNow(): Boolean = deviceStatus == DeviceStatus.Sleep
}
