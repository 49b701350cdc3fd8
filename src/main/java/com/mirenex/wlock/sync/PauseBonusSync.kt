/*
 * Ends an active temporary bonus unlock (a "pause"), first by asking the server and, if the
 * network fails, by ending it locally against the cached device state. runPauseBonusUnlock is the
 * entry point: it sends the remaining minutes from remainingBonusMinutesForAudit, clears the local
 * unlock on success or on a no-active-window reply, and returns Failed for other client errors. IO
 * failures, 5xx, 408 and network-like exceptions fall through to applyOfflinePause. That function
 * rewrites the cache, returns unused minutes to the accumulated balance when the bonus was paid
 * from it, and records the pause in PendingPauseBonusStore so the server can be told later. Each
 * outcome also writes a PauseBonusForensicLog entry.
 */
package com.mirenex.wlock.sync

import android.content.Context
import com.mirenex.wlock.R
import com.mirenex.wlock.audit.PauseBonusForensicLog
import com.mirenex.wlock.cache.CacheService
import com.mirenex.wlock.debug.WlockUsageDebugLog
import com.mirenex.wlock.network.NetworkClient
import com.mirenex.wlock.network.isNoActiveBonusWindowHttpError
import com.mirenex.wlock.network.models.PauseBonusRequest
import com.mirenex.wlock.network.pauseBonusUnlockErrorMessage
import com.mirenex.wlock.repository.DeviceRepository
import com.mirenex.wlock.util.ServerTime
import java.io.IOException
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import retrofit2.HttpException

object PauseBonusSync {

    /**
     * OnlineOk also covers the case where the server reports no active window. OfflineOk carries
     * the whole minutes returned to the balance, which is 0 when the bonus was not taken from it.
     */
    sealed class RunResult {
        data object OnlineOk : RunResult()
        data class OfflineOk(val creditedFullMinutes: Int) : RunResult()
        data class Failed(val message: String) : RunResult()
    }

    /**
     * NoCache means no saved state exists. NoActiveBonus means the unlock end is missing,
     * unparseable or already reached.
     */
    sealed class OfflineApplyResult {
        data object NoCache : OfflineApplyResult()
        data object NoActiveBonus : OfflineApplyResult()
        data class Success(val creditedFullMinutes: Int) : OfflineApplyResult()
    }

    /** Оставшиеся минуты бонуса по кэшу для запроса паузы (как в офлайн-применении). */
    fun remainingBonusMinutesForAudit(cacheService: CacheService): Int? {
        val state = cacheService.loadState() ?: return null
        val zone = DeviceRepository.effectiveZoneForTimezone(state.timezone)
        val until = ServerTime.parseInstant(state.tempUnlockUntil, zone) ?: return null
        val now = Instant.now()
        // Returns null only when there is no cache or no parseable end. An end at or before now
        // gives 0, not a negative value.
        if (!now.isBefore(until)) return 0
        // Whole minutes are floored, so 150 seconds left gives 2 minutes.
        return (Duration.between(now, until).seconds / 60L).toInt().coerceAtLeast(0)
    }

    /**
     * Локально завершает окно бонуса и возвращает остаток (если бонус с баланса).
     */
    fun applyOfflinePause(
        context: Context,
        cacheService: CacheService,
        offlineTrigger: String? = null,
    ): OfflineApplyResult {
        val cached = cacheService.loadState() ?: return OfflineApplyResult.NoCache
        val zone = DeviceRepository.effectiveZoneForTimezone(cached.timezone)
        val until = ServerTime.parseInstant(cached.tempUnlockUntil, zone)
            ?: return OfflineApplyResult.NoActiveBonus
        val now = Instant.now()
        // This stamp uses the same instant as now and is taken before the expiry check. It is the
        // pause time later handed to markNeedsServerPause.
        val clientActivatedAt = DateTimeFormatter.ISO_INSTANT.format(now)
        if (!now.isBefore(until)) return OfflineApplyResult.NoActiveBonus

        // The leftover partial minute is dropped. With 4 min 59 s left, 4 minutes are counted and
        // the 59 seconds are lost.
        val remainingMin = ((Duration.between(now, until).seconds / 60L).toInt()).coerceAtLeast(0)
        val fromAcc = cached.tempUnlockFromAccumulated
        // Minutes return to the balance only for a balance-funded bonus. For example, balance 30
        // with 12 minutes left gives 42, while a bonus not paid from the balance leaves 30.
        val newAcc = if (fromAcc) cached.accumulatedMinutes + remainingMin else cached.accumulatedMinutes

        // The pending spend queue gets the same refund, but only when minutes are actually
        // returned.
        if (fromAcc && remainingMin > 0) {
            PendingUseAccumulatedStore(context).refundLastQueuedSpendMinutes(remainingMin)
        }

        val today = LocalDate.now(zone).toString()
        // A stored used-today value from another date counts as 0. On refund it shrinks by the
        // returned minutes and never drops below 0: 20 used minus 12 gives 8, and 20 minus 25
        // gives 0.
        val newUsedToday = if (fromAcc && remainingMin > 0) {
            val usedToday = if (cached.accumulatedUsedTodayDate == today) cached.accumulatedUsedTodayMinutes else 0
            (usedToday - remainingMin).coerceAtLeast(0)
        } else {
            if (cached.accumulatedUsedTodayDate == today) cached.accumulatedUsedTodayMinutes else 0
        }

        // The cached server time is set to the device clock at the pause instant.
        val serverTimeStr = DateTimeFormatter.ISO_INSTANT.format(now)
        // This copy serves only as input to resolveDeviceMode, so the mode is computed as if the
        // unlock had already ended. The cache itself is written field by field below.
        val interim = cached.copy(
            tempUnlockUntil = null,
            serverTime = serverTimeStr,
            accumulatedMinutes = newAcc,
            sessionExtensionAvailable = false,
            sessionExtensionGranted = false,
            timestamp = System.currentTimeMillis(),
        )
        val repo = DeviceRepository(cacheService)
        val mode = repo.resolveDeviceMode(interim, now)

        // The used-today date is always rewritten to today. pauseBonusSyncPending marks the cached
        // state as changed locally and not yet confirmed by the server.
        cacheService.saveState(
            serverBlock = interim.serverBlock,
            policies = interim.policies,
            schedule = interim.schedule,
            tempUnlockUntil = null,
            serverTime = serverTimeStr,
            accumulatedMinutes = newAcc,
            sleepTimeStart = interim.sleepTimeStart,
            sleepTimeEnd = interim.sleepTimeEnd,
            sessionExtensionAvailable = false,
            sessionExtensionGranted = false,
            deviceMode = mode,
            sleepSessionKey = interim.sleepSessionKey,
            timezone = interim.timezone,
            accumulatedDailyLimitMinutes = cached.accumulatedDailyLimitMinutes,
            accumulatedUsedTodayMinutes = newUsedToday,
            accumulatedUsedTodayDate = today,
            pauseBonusSyncPending = true,
        )

        // Stores the local pause instant so the server pause can be sent later.
        PendingPauseBonusStore(context).markNeedsServerPause(clientActivatedAt)
        val appCtx = context.applicationContext
        WlockUsageDebugLog.event(
            appCtx,
            "pause_bonus_offline_apply",
            mapOf(
                "now" to now.toString(),
                "prev_temp_unlock_until" to cached.tempUnlockUntil,
                "remaining_min" to remainingMin,
                "from_accumulated" to fromAcc,
                "credited_full_minutes" to if (fromAcc) remainingMin else 0,
                "new_accumulated_minutes" to newAcc,
                "new_device_mode" to mode,
                "timezone" to (cached.timezone ?: ""),
            ),
        )
        PauseBonusForensicLog.record(
            context.applicationContext,
            "pause_offline_apply",
            trigger = offlineTrigger,
            fields = mapOf(
                "remaining_min" to remainingMin,
                "returned_to_balance_min" to if (fromAcc) remainingMin else 0,
                "from_accumulated" to fromAcc,
                "new_accumulated_minutes" to newAcc,
                "new_device_mode" to mode,
            ),
        )
        // The credited amount matches the refund added to the balance, so it is 0 for a bonus not
        // paid from it.
        return OfflineApplyResult.Success(if (fromAcc) remainingMin else 0)
    }

    /**
     * All work, including cache and network access, runs on Dispatchers.IO.
     */
    suspend fun runPauseBonusUnlock(
        context: Context,
        deviceId: String,
        cacheService: CacheService,
    ): RunResult = withContext(Dispatchers.IO) {
        val appCtx = context.applicationContext
        // The activation time is taken before any network work. It is the value sent to the
        // server, not the time of the reply.
        val clientActivatedAt = DateTimeFormatter.ISO_INSTANT.format(Instant.now())
        PauseBonusForensicLog.record(
            appCtx,
            "pause_run_start",
            fields = mapOf("device_id" to deviceId, "client_activated_at" to clientActivatedAt),
        )
        try {
            // This can be null, for example with no cache or an unparseable end, and is passed to
            // the request as is.
            val remainingAtPause = remainingBonusMinutesForAudit(cacheService)
            val pr = NetworkClient.api.pauseBonusUnlock(
                deviceId,
                PauseBonusRequest(
                    clientActivatedAt = clientActivatedAt,
                    remainingMinutes = remainingAtPause,
                ),
            )
            // The response fields are only logged. The local unlock is cleared and the pending
            // pause is dropped, so no later replay repeats it.
            cacheService.clearLocalTempUnlockAfterPauseOnServer()
            PendingPauseBonusStore(context.applicationContext).clear()
            WlockUsageDebugLog.event(
                context.applicationContext,
                "pause_bonus_online_ok",
                mapOf(
                    "device_id" to deviceId,
                    "remaining_minutes_credited" to pr.remainingMinutesCredited,
                    "accumulated_minutes_after" to pr.accumulatedMinutes,
                ),
            )
            PauseBonusForensicLog.record(
                appCtx,
                "pause_online_ok",
                fields = mapOf(
                    "device_id" to deviceId,
                    "returned_to_balance_min" to pr.remainingMinutesCredited,
                    "accumulated_minutes_after" to pr.accumulatedMinutes,
                ),
            )
            return@withContext RunResult.OnlineOk
        } catch (e: HttpException) {
            val code = e.code()
            // Only 4xx codes other than 408 are final. A 5xx or 408 leaves this block without
            // returning and goes to the offline path below.
            if (code in 400..499 && code != 408) {
                // The server has no active window to end, so the local one is cleared as well and
                // the call counts as success.
                if (isNoActiveBonusWindowHttpError(e)) {
                    cacheService.clearLocalTempUnlockAfterPauseOnServer()
                    PendingPauseBonusStore(context.applicationContext).clear()
                    WlockUsageDebugLog.event(
                        context.applicationContext,
                        "pause_bonus_online_no_active_sync_local",
                        mapOf("device_id" to deviceId, "http_code" to code),
                    )
                    PauseBonusForensicLog.record(
                        appCtx,
                        "pause_online_no_active_window",
                        fields = mapOf("device_id" to deviceId, "http_code" to code),
                    )
                    return@withContext RunResult.OnlineOk
                }
                WlockUsageDebugLog.event(
                    context.applicationContext,
                    "pause_bonus_online_reject",
                    mapOf("device_id" to deviceId, "http_code" to code),
                )
                // The user-facing message is built from the HTTP error and then returned in
                // Failed.
                val msg = pauseBonusUnlockErrorMessage(context, e)
                PauseBonusForensicLog.record(
                    appCtx,
                    "pause_online_http_reject",
                    fields = mapOf("device_id" to deviceId, "http_code" to code, "message" to msg),
                )
                return@withContext RunResult.Failed(msg)
            }
        } catch (e: IOException) {
            PauseBonusForensicLog.record(
                appCtx,
                "pause_network_io",
                fields = mapOf("device_id" to deviceId, "exception" to (e.message ?: "")),
            )
        } catch (e: Exception) {
            // Other exceptions are sorted by UseAccumulatedSync.isNetworkOrIoFailure. Those judged
            // not network-related fail right away with their message or the generic error string.
            if (!UseAccumulatedSync.isNetworkOrIoFailure(e)) {
                PauseBonusForensicLog.record(
                    appCtx,
                    "pause_unexpected_exception",
                    fields = mapOf(
                        "device_id" to deviceId,
                        "exception" to e.javaClass.simpleName,
                        "message" to (e.message ?: ""),
                    ),
                )
                return@withContext RunResult.Failed(e.message ?: context.getString(R.string.error))
            }
            PauseBonusForensicLog.record(
                appCtx,
                "pause_network_like_exception",
                fields = mapOf(
                    "device_id" to deviceId,
                    "exception" to e.javaClass.simpleName,
                    "message" to (e.message ?: ""),
                ),
            )
        }

        PauseBonusForensicLog.record(
            appCtx,
            "pause_try_offline_apply",
            fields = mapOf("device_id" to deviceId),
        )
        // The trigger tag marks in the forensic log that this offline apply followed a network
        // failure.
        when (val off = applyOfflinePause(appCtx, cacheService, offlineTrigger = "after_pause_network_failure")) {
            is OfflineApplyResult.Success -> RunResult.OfflineOk(off.creditedFullMinutes)
            OfflineApplyResult.NoCache -> {
                PauseBonusForensicLog.record(
                    appCtx,
                    "pause_offline_failed_no_cache",
                    fields = mapOf("device_id" to deviceId),
                )
                RunResult.Failed(context.getString(R.string.pause_bonus_offline_no_cache))
            }
            OfflineApplyResult.NoActiveBonus -> {
                PauseBonusForensicLog.record(
                    appCtx,
                    "pause_offline_failed_no_active_bonus",
                    fields = mapOf("device_id" to deviceId),
                )
                // When no unlock window is left locally either, there is nothing to pause, and the
                // call fails with the "no active bonus" message.
                RunResult.Failed(context.getString(R.string.pause_bonus_no_active))
            }
        }
    }
}
