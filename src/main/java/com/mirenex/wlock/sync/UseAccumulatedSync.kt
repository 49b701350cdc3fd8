/*
 * Spends a device's accumulated minutes to extend a temporary unlock, online when possible and
 * locally otherwise. runUseAccumulated POSTs the request with deductOnly=false; on success
 * applyOnlineCacheFromUseResponse copies the server's until, remaining balance and daily usage
 * into the cache. On network-type failures it falls back to applyOfflineAndEnqueue, which computes
 * the window locally, saves it and queues the spend with its activation timestamp.
 * drainPendingQueue later replays queued spends oldest first with deductOnly=true under
 * WlockNetworkSync.mutex. Both the online and offline paths finish by passing the new until string
 * to DeviceMonitorService.requestScheduleBonusWatchdog.
 */
package com.mirenex.wlock.sync

import android.content.Context
import android.util.Log

import com.google.gson.JsonParser
import com.mirenex.wlock.cache.CacheService
import com.mirenex.wlock.debug.WlockClientEventLog
import com.mirenex.wlock.debug.WlockRemoteLogs
import com.mirenex.wlock.debug.WlockUsageDebugLog
import com.mirenex.wlock.network.NetworkClient
import com.mirenex.wlock.network.models.UseAccumulatedRequest
import com.mirenex.wlock.network.models.UseAccumulatedResponse
import com.mirenex.wlock.repository.DeviceRepository
import com.mirenex.wlock.service.DeviceMonitorService
import com.mirenex.wlock.util.ServerTime

import java.io.IOException
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.format.DateTimeFormatter

import kotlinx.coroutines.sync.withLock

import retrofit2.HttpException

/**
 * Использование «накопленного времени»: онлайн POST или оффлайн добавление в очередь ([PendingUseAccumulatedStore]).
 */
object UseAccumulatedSync {

    private const val TAG = "UseAccumulatedSync"

    /**
     * Outcome of applyOfflineAndEnqueue. Every case except Success returns before anything is
     * saved or queued, so the cache and the pending queue stay unchanged.
     */
    sealed class OfflineApplyResult {
        data object NoCache : OfflineApplyResult()
        data object SleepBlocked : OfflineApplyResult()
        data object NoBalance : OfflineApplyResult()
        /** Суточный лимит (`accumulatedDailyLimitMinutes`) исчерпан. */
        data object DailyLimitReached : OfflineApplyResult()
        /**
         * spent is the number of minutes actually granted, which can be less than requested once
         * the balance or daily limit clamps it; remaining is the balance left after the spend.
         */
        data class Success(val spent: Int, val remaining: Int) : OfflineApplyResult()
    }

    /**
     * Outcome of runUseAccumulated: OnlineOk when the server accepted the POST, OfflineOk with the
     * minutes granted locally and queued, or Failed with a user-facing message.
     */
    sealed class RunResult {
        data object OnlineOk : RunResult()
        data class OfflineOk(val spent: Int) : RunResult()
        data class Failed(val message: String) : RunResult()
    }

    /**
     * The checks run in this order: cache present, not sleep time, positive balance, daily room
     * left. Then the spend is clamped and written to the cache, and only after that saved cache
     * write is the spend added to the pending queue.
     */
    fun applyOfflineAndEnqueue(
        context: Context,
        cacheService: CacheService,
        requestedMinutes: Int,
    ): OfflineApplyResult {
        val cached = cacheService.loadState() ?: return OfflineApplyResult.NoCache
        val zone = DeviceRepository.effectiveZoneForTimezone(cached.timezone)
        if (cacheService.isSleepTime(
                cached.sleepTimeStart,
                cached.sleepTimeEnd,
                Instant.now(),
                zone,
            )
        ) {
            return OfflineApplyResult.SleepBlocked
        }
        val acc = cached.accumulatedMinutes
        if (acc <= 0) {
            return OfflineApplyResult.NoBalance
        }
        val dailyLimit = cached.accumulatedDailyLimitMinutes
        val today = LocalDate.now(zone).toString()
        // A counter stored under another date counts as 0, so daily usage restarts when the date
        // in the device's effective zone changes.
        val usedToday = if (cached.accumulatedUsedTodayDate == today) {
            cached.accumulatedUsedTodayMinutes
        } else {
            0
        }
        // With a limit, the grant is capped by both the balance and the room left today: acc=50,
        // limit=60, usedToday=40 gives remainingDaily=20 and maxSpendAllowed=20, so a request for
        // 30 minutes spends 20. Without a limit only the balance caps it.
        val maxSpendAllowed = if (dailyLimit != null) {
            val remainingDaily = (dailyLimit - usedToday).coerceAtLeast(0)
            if (remainingDaily <= 0) return OfflineApplyResult.DailyLimitReached
            minOf(acc, remainingDaily)
        } else {
            acc
        }
        if (maxSpendAllowed <= 0) return OfflineApplyResult.DailyLimitReached
        val spend = minOf(requestedMinutes, maxSpendAllowed)
        val effectiveNow = Instant.now()
        val activatedAtStr = DateTimeFormatter.ISO_INSTANT.format(effectiveNow)
        val currentUntil = ServerTime.parseInstant(cached.tempUnlockUntil, zone)
        // If an unlock window is still running, the new minutes stack after its end instead of
        // starting now: until 10:20, now 10:00, spend 15 gives newUntil 10:35. An unparseable or
        // past until starts the window at now.
        val start = if (currentUntil != null && effectiveNow.isBefore(currentUntil)) {
            currentUntil
        } else {
            effectiveNow
        }
        val newUntil = start.plus(Duration.ofMinutes(spend.toLong()))
        val newRemaining = acc - spend
        val newUntilStr = DateTimeFormatter.ISO_INSTANT.format(newUntil)
        // All cached fields not tied to this spend are copied through unchanged. serverTime is
        // stamped with the local clock, maintenance is forced off, and today's usage grows by the
        // spend under today's date.
        cacheService.saveState(
            serverBlock = cached.serverBlock,
            policies = cached.policies,
            schedule = cached.schedule,
            tempUnlockUntil = newUntilStr,
            serverTime = DateTimeFormatter.ISO_INSTANT.format(effectiveNow),
            accumulatedMinutes = newRemaining,
            sleepTimeStart = cached.sleepTimeStart,
            sleepTimeEnd = cached.sleepTimeEnd,
            tempUnlockFromAccumulated = true,
            maintenanceActive = false,
            deviceMode = cached.deviceMode,
            accumulatedDailyLimitMinutes = dailyLimit,
            accumulatedUsedTodayMinutes = usedToday + spend,
            accumulatedUsedTodayDate = today,
            allowBackwardUntilForScheduleFloor = true,
        )
        // The queued timestamp is the same instant used as the window base, so the later drain
        // reports when the minutes were really activated.
        PendingUseAccumulatedStore(context).enqueue(spend, activatedAtStr)
        Log.i(TAG, "Offline use accumulated: spent=$spend remaining=$newRemaining")
        WlockRemoteLogs.lineForce(
            "use_accumulated: OFFLINE_APPLY enqueue spend=$spend requested=$requestedMinutes remaining=$newRemaining " +
                "prev_acc=$acc prev_temp_until=${cached.tempUnlockUntil} new_until=$newUntilStr",
            "warn",
        )
        WlockClientEventLog.add(
            "ACTIVATION offline applied: requested_min=$requestedMinutes spend=$spend remaining=$newRemaining " +
                "| now=$effectiveNow | prev_acc=$acc prev_temp_until=${cached.tempUnlockUntil} " +
                "| currentUntil=$currentUntil base=$start newUntil=$newUntilStr " +
                "| serverTimeWrite=${DateTimeFormatter.ISO_INSTANT.format(effectiveNow)} serverBlock=${cached.serverBlock} devMode=${cached.deviceMode} " +
                "| policies=${cached.policies.size} schedule=${cached.schedule.size} sleep=${cached.sleepTimeStart}-${cached.sleepTimeEnd}",
        )
        WlockUsageDebugLog.event(
            context.applicationContext,
            "use_accumulated_offline_apply",
            mapOf(
                "requested_min" to requestedMinutes,
                "spent_min" to spend,
                "remaining_acc_min" to newRemaining,
                "now" to effectiveNow.toString(),
                "prev_acc_min" to acc,
                "prev_temp_unlock_until" to cached.tempUnlockUntil,
                "new_temp_unlock_until" to newUntilStr,
                "server_block" to cached.serverBlock,
                "cached_device_mode" to cached.deviceMode,
                "timezone" to (cached.timezone ?: ""),
                "daily_limit_min" to dailyLimit,
                "used_today_min" to usedToday,
                "used_today_date" to today,
            ),
        )
        // The watchdog receives the same ISO-8601 until string that was just saved to the cache.
        DeviceMonitorService.requestScheduleBonusWatchdog(context.applicationContext, newUntilStr)
        return OfflineApplyResult.Success(spend, newRemaining)
    }

    /**
     * Updates the cache after a successful online POST. It skips the write when the response has
     * no until or no cache exists, and only logs in those cases. Otherwise it stores the server's
     * until string verbatim and r.remaining as the balance. The daily limit falls back to the
     * cached value when the response omits it. The usage date falls back to today in the device
     * zone, and the used minutes are taken from the response as given.
     */
    private fun applyOnlineCacheFromUseResponse(
        context: Context,
        cacheService: CacheService,
        r: UseAccumulatedResponse,
        requestedMinutes: Int,
    ) {
        val untilStr = r.until?.trim()?.takeIf { it.isNotEmpty() }
        if (untilStr == null) {
            WlockClientEventLog.add(
                "ACTIVATION online: POST ok requested_minutes=$requestedMinutes until=null remaining=${r.remaining} " +
                    "success=${r.success} (ждём /check для temp_until)",
            )
            WlockUsageDebugLog.event(
                context.applicationContext,
                "use_accumulated_online_apply_cache_skip",
                mapOf(
                    "reason" to "until_null",
                    "remaining_acc_min" to r.remaining,
                    "success" to r.success,
                ),
            )
            return
        }
        val cached = cacheService.loadState()
        if (cached == null) {
            WlockClientEventLog.add(
                "ACTIVATION online: нет кэша, requested_minutes=$requestedMinutes API until=$untilStr remaining=${r.remaining}",
            )
            WlockUsageDebugLog.event(
                context.applicationContext,
                "use_accumulated_online_apply_cache_skip",
                mapOf("reason" to "no_cache", "until" to untilStr, "remaining_acc_min" to r.remaining),
            )
            return
        }
        val writeEffectiveNow = Instant.now()
        val serverTimeWrite = DateTimeFormatter.ISO_INSTANT.format(writeEffectiveNow)
        // parsedUntil feeds only the log lines; the cache receives the raw untilStr.
        val parsedUntil = ServerTime.parseInstant(
            untilStr,
            DeviceRepository.effectiveZoneForTimezone(cached.timezone),
        )
        val accBefore = cached.accumulatedMinutes
        // Used only for logging. For example, cache 50 and server remaining 35 gives 15; if the
        // server reports more than the cache held, the value is 0 rather than negative.
        val spentFromBalance = (accBefore - r.remaining).coerceAtLeast(0)
        WlockClientEventLog.add(
            "ACTIVATION online before_save: requested_minutes=$requestedMinutes spent_from_balance_min=$spentFromBalance " +
                "| API until=$untilStr parsed_until=$parsedUntil remaining_acc_after=${r.remaining} success=${r.success} " +
                "| cache_was acc=$accBefore temp_until=${cached.tempUnlockUntil} " +
                "serverBlock=${cached.serverBlock} devMode=${cached.deviceMode} " +
                "| policies=${cached.policies.size} schedule=${cached.schedule.size} sleep=${cached.sleepTimeStart}-${cached.sleepTimeEnd}",
        )
        val zone = DeviceRepository.effectiveZoneForTimezone(cached.timezone)
        val usedTodayDate = r.accumulatedUsedTodayLocalDate ?: LocalDate.now(zone).toString()
        val limit = r.accumulatedDailyLimitMinutes ?: cached.accumulatedDailyLimitMinutes
        val usedMinutes = r.accumulatedUsedTodayMinutes
        cacheService.saveState(
            cached.serverBlock, cached.policies, cached.schedule, untilStr,
            serverTimeWrite, r.remaining, cached.sleepTimeStart, cached.sleepTimeEnd,
            tempUnlockFromAccumulated = true,
            maintenanceActive = false,
            deviceMode = cached.deviceMode,
            accumulatedDailyLimitMinutes = limit,
            accumulatedUsedTodayMinutes = usedMinutes,
            accumulatedUsedTodayDate = usedTodayDate,
            allowBackwardUntilForScheduleFloor = true,
        )
        WlockClientEventLog.add(
            "ACTIVATION online saved: requested_minutes=$requestedMinutes spent_from_balance_min=$spentFromBalance " +
                "| temp_until=$untilStr server_time=$serverTimeWrite acc_minutes_after=${r.remaining} (was $accBefore) " +
                "temp_unlock_from_acc=true → requestScheduleBonusWatchdog",
        )
        WlockUsageDebugLog.event(
            context.applicationContext,
            "use_accumulated_online_apply_cache",
            mapOf(
                "until" to untilStr,
                "parsed_until" to (parsedUntil?.toString() ?: ""),
                "server_time_write" to serverTimeWrite,
                "remaining_acc_min" to r.remaining,
                "cached_prev_acc_min" to cached.accumulatedMinutes,
                "cached_prev_temp_unlock_until" to cached.tempUnlockUntil,
                "timezone" to (cached.timezone ?: ""),
                "daily_limit_min" to limit,
                "used_today_min" to usedMinutes,
                "used_today_date" to usedTodayDate,
            ),
        )
        DeviceMonitorService.requestScheduleBonusWatchdog(context.applicationContext, untilStr)
    }

    /**
     * Serializes draining with other work that holds WlockNetworkSync.mutex. A kotlinx Mutex is
     * not reentrant, so calling this while already holding that mutex suspends forever; the Unsafe
     * variant takes no lock.
     */
    suspend fun drainPendingQueue(context: Context, deviceId: String): Boolean =
        WlockNetworkSync.mutex.withLock { drainPendingQueueUnsafe(context, deviceId) }

    /**
     * Returns true when the queue is empty or fully drained, and also when sleep mode skips the
     * drain, so true does not imply the queue is empty. Returns false when the drain is deferred
     * or any send fails, and unsent items stay queued.
     */
    suspend fun drainPendingQueueUnsafe(context: Context, deviceId: String): Boolean {
        val store = PendingUseAccumulatedStore(context)
        if (!store.hasPending()) return true
        val cs = CacheService(context.applicationContext)
        val cachedForBonusSkip = cs.loadState()
        cachedForBonusSkip?.let { cached ->
            val zone = DeviceRepository.effectiveZoneForTimezone(cached.timezone)
            if (cs.isSleepTime(cached.sleepTimeStart, cached.sleepTimeEnd, Instant.now(), zone)) {
                Log.i(TAG, "Skip use_accumulated DRAIN: sleep mode active for $deviceId")
                return true
            }
        }
        // While a locally granted bonus window is still open, the queued spends are held back and
        // the call reports false.
        if (cachedForBonusSkip?.tempUnlockFromAccumulated == true) {
            val until =
                ServerTime.parseInstant(
                    cachedForBonusSkip.tempUnlockUntil,
                    DeviceRepository.effectiveZoneForTimezone(cachedForBonusSkip.timezone),
                )
            if (until != null && Instant.now().isBefore(until)) {
                Log.i(TAG, "Defer spend sync: bonus window still active locally")
                return false
            }
        }
        // Each pass peeks, sends and only then removes the item. A failure leaves it at the head,
        // so order is kept and the same item is retried first next time.
        while (true) {
            val item = store.peekFirst() ?: return true
            try {
                WlockRemoteLogs.lineForce(
                    "use_accumulated: DRAIN deductOnly=true minutes=${item.minutes} queue_size=${store.loadList().size}",
                    "warn",
                )
                val r = NetworkClient.api.useAccumulatedTime(
                    deviceId,
                    UseAccumulatedRequest(
                        minutes = item.minutes,
                        deductOnly = true,
                        clientActivatedAt = item.activatedAt,
                    ),
                )
                // A refusal stops the loop without removing the item.
                if (!r.success) {
                    Log.w(TAG, "Drain: server returned success=false for ${item.minutes} minutes")
                    return false
                }
                cs.recordSuccessfulServerContact()
                store.removeFirst()
            } catch (e: HttpException) {
                val code = e.code()
                // Both branches return false and keep the item; they differ only in the log
                // message. A persistent 4xx therefore blocks every later item behind it.
                if (code in 400..499) {
                    Log.w(TAG, "Drain: HTTP $code, stop queue (fix server state or retry later)", e)
                    return false
                }
                Log.w(TAG, "Drain: HTTP $code, will retry", e)
                return false
            } catch (e: IOException) {
                Log.w(TAG, "Drain: network error, will retry", e)
                return false
            } catch (e: Exception) {
                Log.e(TAG, "Drain failed", e)
                return false
            }
        }
    }

    /**
     * Classifies an error as transient. That covers any IOException, plus HTTP 5xx, 408 or 429.
     * For other throwables it checks for substrings in the lowercased message, so "Connection
     * reset" matches, while a null message becomes an empty string and matches nothing.
     * runUseAccumulated uses this to decide whether a generic exception falls back to the offline
     * path.
     */
    fun isNetworkOrIoFailure(t: Throwable): Boolean {
        if (t is IOException) return true
        if (t is HttpException) {
            return t.code() >= 500 || t.code() == 408 || t.code() == 429
        }
        val m = t.message?.lowercase() ?: ""
        return m.contains("unable to resolve") ||
            m.contains("timeout") ||
            m.contains("failed to connect") ||
            m.contains("network") ||
            m.contains("connection")
    }

    /**
     * Builds a readable message from an HTTP error body. A JSON object with a primitive "detail"
     * yields that string, and a structured "detail" yields its JSON text. Without "detail", an
     * "error" field is used, and any other object returns the raw body. A blank body, a non-JSON
     * body, a non-object root or a non-primitive "error" all end in the HTTP status message or
     * "HTTP <code>".
     */
    fun httpErrorMessage(e: HttpException): String {
        return try {
            val body = e.response()?.errorBody()?.string().orEmpty()
            if (body.isBlank()) {
                return e.message() ?: "HTTP ${e.code()}"
            }
            val json = JsonParser.parseString(body).asJsonObject
            when {
                json.has("detail") -> {
                    val d = json.get("detail")
                    if (d.isJsonPrimitive) d.asString else d.toString()
                }
                json.has("error") -> json.get("error").asString
                else -> body
            }
        } catch (_: Exception) {
            e.message() ?: "HTTP ${e.code()}"
        }
    }

    /**
     * Если бэкенд отвечает «bad request» без деталей, пояснить пользователю по локальному кэшу
     * (недостаточно минут или исчерпан дневной лимит).
     */
    private fun describeUseAccumulatedFailureFromCache(
        cacheService: CacheService,
        requestedMinutes: Int,
        serverMessage: String?,
    ): String? {
        // Without a cache there is nothing to explain, so the caller keeps the server text.
        val cached = cacheService.loadState() ?: return null
        val zone = DeviceRepository.effectiveZoneForTimezone(cached.timezone)
        val today = LocalDate.now(zone).toString()
        val usedToday =
            if (cached.accumulatedUsedTodayDate == today) {
                cached.accumulatedUsedTodayMinutes
            } else {
                0
            }
        val limit = cached.accumulatedDailyLimitMinutes
        // For example, limit 60, usedToday 50 and balance 30 give remainingToday 10 and
        // effectiveAvailable 10. A request for 20 then produces the "only 10 available" message
        // with the limit reason.
        val remainingToday = limit?.let { (it - usedToday).coerceAtLeast(0) }
        val effectiveAvailable =
            if (limit != null) {
                minOf(cached.accumulatedMinutes, remainingToday ?: 0)
            } else {
                cached.accumulatedMinutes
            }
        if (requestedMinutes > 0 && requestedMinutes > effectiveAvailable) {
            val reason =
                if (limit != null) {
                    "Лимит на этом устройстве: $limit мин/день, использовано сегодня $usedToday мин, остаток ${remainingToday ?: 0} мин."
                } else {
                    "Недостаточно накопленных минут на счёте."
                }
            return buildString {
                append("Доступно только $effectiveAvailable мин. ")
                append(reason)
                append(" Можно активировать: $effectiveAvailable мин.")
            }
        }
        // Reached when the request fits what the cache shows. A blank or bare "bad request" server
        // text is replaced by a hint to refresh state; any other text returns null, so the caller
        // shows the server's own message.
        val msg = serverMessage?.trim().orEmpty()
        if (msg.equals("bad request", ignoreCase = true) || msg.isBlank()) {
            return "Неверный запрос. Попробуйте обновить состояние устройства (подождите /check) и повторить."
        }
        return null
    }

    /**
     * Online-first activation. The server verdict is final for success=false and for 4xx codes
     * other than 408. HTTP 408, 5xx, IOException and network-like exceptions drop out of their
     * catch blocks into the offline apply at the end. The activation timestamp sent here is not
     * reused offline: applyOfflineAndEnqueue takes its own Instant.now().
     */
    suspend fun runUseAccumulated(
        context: Context,
        deviceId: String,
        cacheService: CacheService,
        minutes: Int,
    ): RunResult {
        val pre = cacheService.loadState()
        val activatedAtStr = DateTimeFormatter.ISO_INSTANT.format(Instant.now())
        WlockRemoteLogs.lineForce(
            "use_accumulated: START device=$deviceId minutes=$minutes cache_acc=${pre?.accumulatedMinutes} temp_until=${pre?.tempUnlockUntil}",
            "info",
        )
        WlockUsageDebugLog.event(
            context.applicationContext,
            "use_accumulated_start",
            mapOf(
                "device_id" to deviceId,
                "minutes" to minutes,
                "cache_acc" to pre?.accumulatedMinutes,
                "cache_temp_until" to pre?.tempUnlockUntil,
            ),
        )
        WlockClientEventLog.add(
            "ACTIVATION start: requested_minutes=$minutes device_id=$deviceId | " +
                "cache acc=${pre?.accumulatedMinutes} temp_until=${pre?.tempUnlockUntil} " +
                "serverBlock=${pre?.serverBlock} devMode=${pre?.deviceMode} " +
                "policies=${pre?.policies?.size} sched=${pre?.schedule?.size}",
        )
        try {
            val r = NetworkClient.api.useAccumulatedTime(
                deviceId,
                UseAccumulatedRequest(
                    minutes = minutes,
                    deductOnly = false,
                    clientActivatedAt = activatedAtStr,
                ),
            )
            // The balance contact is recorded before the cache is updated. A response with
            // success=false returns Failed without any offline fallback.
            if (r.success) {
                cacheService.recordSuccessfulServerContact()
                applyOnlineCacheFromUseResponse(context.applicationContext, cacheService, r, minutes)
                WlockRemoteLogs.lineForce(
                    "use_accumulated: ONLINE_OK remaining=${r.remaining} until=${r.until}",
                    "info",
                )
                WlockUsageDebugLog.event(
                    context.applicationContext,
                    "use_accumulated_online_ok",
                    mapOf("remaining" to r.remaining, "until" to r.until),
                )
                return RunResult.OnlineOk
            }
            WlockRemoteLogs.lineForce("use_accumulated: ONLINE_FAIL success=false err=${r.error}", "warn")
            return RunResult.Failed(r.error?.takeIf { it.isNotBlank() } ?: "Не удалось списать время")
        } catch (e: HttpException) {
            val code = e.code()
            // Every 4xx except 408 ends here with Failed and no local spend. A 403 maps to the
            // sleep-time message, and a 400 first tries a cache-based explanation. Other 4xx codes
            // return the parsed server message.
            if (code in 400..499 && code != 408) {
                val srv = httpErrorMessage(e)
                WlockRemoteLogs.lineForce(
                    "use_accumulated: ONLINE_HTTP_$code $srv",
                    "warn",
                )
                if (code == 403) {
                    return RunResult.Failed("Во время сна нельзя использовать накопленное время.")
                }
                if (code == 400) {
                    describeUseAccumulatedFailureFromCache(cacheService, minutes, srv)
                        ?.let { return RunResult.Failed(it) }
                }
                return RunResult.Failed(srv)
            }
            WlockRemoteLogs.lineForce(
                "use_accumulated: ONLINE_HTTP_$code → offline_apply (will enqueue) msg=${httpErrorMessage(e)}",
                "warn",
            )
        } catch (e: IOException) {
            WlockClientEventLog.add(
                "ACTIVATION: POST IOException → offline apply: ${e.javaClass.simpleName} ${e.message}",
            )
            WlockRemoteLogs.lineForce(
                "use_accumulated: ONLINE_IO ${e.javaClass.simpleName} → offline_apply (will enqueue) msg=${e.message}",
                "warn",
            )
        } catch (e: Exception) {
            // A generic exception falls back to offline only when isNetworkOrIoFailure matches it.
            // Any other exception returns its message, or a generic error text when the message is
            // null.
            if (!isNetworkOrIoFailure(e)) {
                return RunResult.Failed(e.message ?: "Ошибка")
            }
            WlockRemoteLogs.lineForce(
                "use_accumulated: ONLINE_ERR ${e.javaClass.simpleName} → offline_apply (will enqueue) msg=${e.message}",
                "warn",
            )
        }

        // Reached only after a catch that did not return. Each offline outcome maps to a
        // RunResult, and only Success counts as an activation.
        val off = applyOfflineAndEnqueue(context.applicationContext, cacheService, minutes)
        return when (off) {
            is OfflineApplyResult.Success -> RunResult.OfflineOk(off.spent)
            OfflineApplyResult.NoCache -> RunResult.Failed(
                "Нет локальных данных. Нужен хотя бы один успешный опрос сервера.",
            )
            OfflineApplyResult.SleepBlocked -> RunResult.Failed(
                "Во время сна нельзя использовать накопленное время.",
            )
            OfflineApplyResult.NoBalance -> RunResult.Failed("Нет накопленного времени.")
            OfflineApplyResult.DailyLimitReached -> RunResult.Failed(
                "Дневной лимит на этом устройстве исчерпан.",
            )
        }
    }
}
