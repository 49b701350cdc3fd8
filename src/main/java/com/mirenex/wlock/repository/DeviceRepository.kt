/*
 * Works out whether the device is in sleep, unlocked or locked mode. checkAndCache asks the server
 * and stores the answer in CacheService, subtracting spending still queued offline.
 * resolveDeviceMode and buildOfflineCheckResponse rebuild the same answer from a CachedState when
 * there is no network. Both paths read times in the cached timezone through
 * effectiveZoneForTimezone.
 */
package com.mirenex.wlock.repository

import android.content.Context
import com.mirenex.wlock.cache.CacheService
import com.mirenex.wlock.cache.CachedState
import com.mirenex.wlock.network.NetworkClient
import com.mirenex.wlock.network.models.CheckResponse
import com.mirenex.wlock.overlay.LockOverlayUiFormatter
import com.mirenex.wlock.sync.PendingUnlockPinStore
import com.mirenex.wlock.sync.PendingUseAccumulatedStore
import com.mirenex.wlock.util.ServerTime
import java.time.Instant
import java.time.ZoneId

/** Состояние блокировки устройства: проверка на сервере и расчёт по кэшу без сети. */
class DeviceRepository(private val cacheService: CacheService) {

    /**
     * Режим по кэшу на момент [now]: сон, затем действующий temp unlock, затем блок сервера,
     * затем расписание (вне интервалов — блок; без расписания — разблокировано).
     */
    fun resolveDeviceMode(state: CachedState, now: Instant): String {
        val zone = effectiveZoneForTimezone(state.timezone)
        // Sleep is tested first, so it wins over an active temporary unlock and over a server
        // block.
        if (cacheService.isSleepTime(state.sleepTimeStart, state.sleepTimeEnd, now, zone)) return "sleep"
        val until = ServerTime.parseInstant(state.tempUnlockUntil, zone)
        // The comparison is strict: at exactly the until instant the temporary unlock no longer
        // applies.
        if (until != null && now.isBefore(until)) return "unlocked"
        if (state.serverBlock) return "locked"
        if (state.schedule.isEmpty()) return "unlocked"
        // Внутри интервала ближайшее событие расписания — его конец.
        val next = LockOverlayUiFormatter.findNextScheduleEventDetail(state.schedule, now.atZone(zone))
        // A null result means no schedule event was found, and it falls through to locked.
        return if (next?.nextEventIsIntervalEnd == true) "unlocked" else "locked"
    }

    /** Ответ `check`, собранный из кэша, когда сервер недоступен. */
    fun buildOfflineCheckResponse(cached: CachedState, now: Instant): CheckResponse {
        // Uses the same zone as resolveDeviceMode, so isSleepTime below agrees with a "sleep"
        // mode.
        val zone = effectiveZoneForTimezone(cached.timezone)
        // Fields the cache does not hold (description, unlockPins, debugEventsEnabled,
        // logcatMirror) keep their defaults: null, an empty list or false.
        return CheckResponse(
            serverBlock = cached.serverBlock,
            deviceMode = resolveDeviceMode(cached, now),
            appsPolicies = cached.policies,
            schedule = cached.schedule,
            tempUnlockUntil = cached.tempUnlockUntil,
            tempUnlockFromAccumulated = cached.tempUnlockFromAccumulated,
            tempUnlockFromPin = cached.tempUnlockFromPin,
            serverTime = cached.serverTime,
            accumulatedMinutes = cached.accumulatedMinutes,
            isSleepTime = cacheService.isSleepTime(cached.sleepTimeStart, cached.sleepTimeEnd, now, zone),
            sleepTimeStart = cached.sleepTimeStart,
            sleepTimeEnd = cached.sleepTimeEnd,
            sleepSessionKey = cached.sleepSessionKey,
            timezone = cached.timezone,
            accumulatedDailyLimitMinutes = cached.accumulatedDailyLimitMinutes,
            accumulatedUsedTodayMinutes = cached.accumulatedUsedTodayMinutes,
            accumulatedUsedTodayLocalDate = cached.accumulatedUsedTodayDate,
        )
    }

    /**
     * Проверка устройства на сервере; ответ записывается в кэш. Пока в очередях есть
     * неотправленные списания или PIN, действующее локальное окно сохраняется, а баланс
     * сервера уменьшается на ещё не списанные минуты.
     */
    suspend fun checkAndCache(context: Context, deviceId: String): CheckResponse {
        // Any network or HTTP exception propagates from here, before the cache or the contact time
        // is touched.
        val r = NetworkClient.api.checkDevice(deviceId)
        cacheService.recordSuccessfulServerContact()
        // Sums the minutes still waiting to be sent. For example, a server balance of 30 with
        // queued spends of 10 and 5 caches 15; the balance is clamped so it never goes below 0.
        val queuedSpend = PendingUseAccumulatedStore(context).loadList().sumOf { it.minutes }
        // A missing serverTime falls back to the device clock, and a null tempUnlockFromPin is
        // stored as false. The local unlock window is kept while any spend or PIN redemption is
        // still queued.
        cacheService.saveState(
            serverBlock = r.serverBlock,
            policies = r.appsPolicies,
            schedule = r.schedule,
            tempUnlockUntil = r.tempUnlockUntil,
            serverTime = r.serverTime ?: Instant.now().toString(),
            accumulatedMinutes = (r.accumulatedMinutes - queuedSpend).coerceAtLeast(0),
            sleepTimeStart = r.sleepTimeStart,
            sleepTimeEnd = r.sleepTimeEnd,
            tempUnlockFromAccumulated = r.tempUnlockFromAccumulated,
            tempUnlockFromPin = r.tempUnlockFromPin == true,
            deviceMode = r.deviceMode,
            sleepSessionKey = r.sleepSessionKey,
            timezone = r.timezone,
            accumulatedDailyLimitMinutes = r.accumulatedDailyLimitMinutes,
            accumulatedUsedTodayMinutes = r.accumulatedUsedTodayMinutes,
            accumulatedUsedTodayDate = r.accumulatedUsedTodayLocalDate,
            stateFromLiveServer = true,
            preserveLocalTempUnlock = queuedSpend > 0 || PendingUnlockPinStore(context).hasPending(),
        )
        // Returns the raw server response, so callers see the server's accumulatedMinutes, not the
        // reduced value written to the cache.
        return r
    }

    /**
     * Lives in the companion object so callers can resolve a zone without a CacheService instance.
     */
    companion object {
        /** Зона устройства из кэша; пустая или неизвестная — системная. */
        fun effectiveZoneForTimezone(tz: String?): ZoneId =
            tz?.trim()?.takeIf { it.isNotEmpty() }?.let { runCatching { ZoneId.of(it) }.getOrNull() }
                ?: ZoneId.systemDefault()
    }
}
