/*
 * Redeems one-time unlock codes. runRedeemUnlockPin asks the server first; on success it writes
 * the returned end time into the cached state and removes the matching local PIN. On network-type
 * failures it falls back to applyOfflineRedeem, which extends the temporary unlock from local PIN
 * data, removes the PIN and queues its id and code. drainPendingQueueUnsafe later replays that
 * queue in order to confirm offline redemptions with the server. Both redeem paths need a cached
 * state from an earlier poll and refuse during the cached sleep window, and both rewrite the whole
 * state through saveState before scheduling the bonus watchdog with the new end time.
 */
package com.mirenex.wlock.sync

import android.content.Context
import android.util.Log
import com.mirenex.wlock.cache.CacheService
import com.mirenex.wlock.cache.CachedState
import com.mirenex.wlock.debug.WlockClientEventLog
import com.mirenex.wlock.network.NetworkClient
import com.mirenex.wlock.network.models.RedeemUnlockPinRequest
import com.mirenex.wlock.network.models.RedeemUnlockPinResponse
import com.mirenex.wlock.repository.DeviceRepository
import com.mirenex.wlock.service.DeviceMonitorService
import com.mirenex.wlock.util.ServerTime
import java.io.IOException
import java.time.Duration
import java.time.Instant
import java.time.format.DateTimeFormatter
import retrofit2.HttpException

/**
 * Однократные коды: онлайн-гашение, дренирование очереди гашений, офлайн-гашение.
 */
object UnlockPinSync {

    private const val TAG = "UnlockPinSync"

    /**
     * Outcome handed to the caller. OnlineOk means the server accepted the code. OfflineOk means
     * the local fallback was applied and queued for confirmation. Failed carries a user-facing
     * message.
     */
    sealed class RunResult {
        data object OnlineOk : RunResult()
        data object OfflineOk : RunResult()
        data class Failed(val message: String) : RunResult()
    }

    /**
     * Повторно шлёт на сервер все гашения из очереди (FIFO). Без повторного вызова
     * [CacheService.applyFromApiResponse]. Офлайн делает [applyOfflineRedeem] немедленно и кладёт pin_id в очередь;
     * здесь подтверждаем на сервере. Остановка при любой ошибке и при ответе со `success=false`
     * (HTTP 4xx, кроме 408, останавливает очередь; 5xx/408 — повтор позже).
     *
     * @return true если очередь пуста после попытки
     */
    suspend fun drainPendingQueueUnsafe(context: Context, deviceId: String): Boolean {
        val pending = PendingUnlockPinStore(context)
        // An empty queue counts as drained and makes no network call.
        if (!pending.hasPending()) return true
        return try {
            while (true) {
                // An entry is removed once the server accepts or finally refuses it (success=false,
                // 4xx other than 408). On any other failure it stays at the head for the next drain.
                val entry = pending.peekFirst() ?: return true
                val response = NetworkClient.api.redeemUnlockPin(
                    deviceId,
                    RedeemUnlockPinRequest(code = entry.code, pinId = entry.pinId),
                )
                if (!response.success) {
                    Log.w(TAG, "Drain PIN: success=false")
                    pending.removeFirst()
                    return false
                }
                // Contact is recorded before the entry is removed; if that call throws, the
                // generic catch returns false and the entry stays at the head to be resent.
                CacheService(context.applicationContext).recordSuccessfulServerContact()
                pending.removeFirst()
            }
            @Suppress("UNREACHABLE_CODE")
            true
        } catch (e: HttpException) {
            val code = e.code()
            // Both branches return false. A final refusal drops the head entry, so it cannot block
            // later ones; 5xx and 408 leave it queued.
            if (code in 400..499 && code != 408) {
                Log.w(TAG, "Drain PIN: HTTP $code, stop queue", e)
                pending.removeFirst()
                return false
            }
            Log.w(TAG, "Drain PIN: HTTP $code, retry later", e)
            false
        } catch (e: IOException) {
            // A network failure leaves the head entry in place for the next drain.
            Log.w(TAG, "Drain PIN: network", e)
            false
        } catch (e: Exception) {
            // Any other exception also leaves the queue untouched and reports it as not drained.
            Log.e(TAG, "Drain PIN failed", e)
            false
        }
    }

    /**
     * Does nothing when the response has no until, or only a blank one, so such a response changes
     * neither the cache nor the watchdog. The server's value is stored as-is, while the offline
     * path computes its own end time.
     */
    private fun applyCacheFromRedeemResponse(
        context: Context,
        cacheService: CacheService,
        cached: CachedState,
        resp: RedeemUnlockPinResponse,
    ) {
        val until = resp.until?.trim()?.takeIf { it.isNotEmpty() } ?: return
        // serverTime is stamped with the device clock at write time, not taken from the response.
        val serverTimeWrite = DateTimeFormatter.ISO_INSTANT.format(Instant.now())
        // Every field is copied from the reloaded state except tempUnlockUntil, serverTime and
        // dailyLimitExceeded, which is cleared; preserveLocalTempUnlock is passed as true.
        cacheService.saveState(
            serverBlock = cached.serverBlock,
            policies = cached.policies,
            schedule = cached.schedule,
            tempUnlockUntil = until,
            serverTime = serverTimeWrite,
            accumulatedMinutes = cached.accumulatedMinutes,
            sleepTimeStart = cached.sleepTimeStart,
            sleepTimeEnd = cached.sleepTimeEnd,
            dailyLimitExceeded = false,
            stateFromLiveServer = true,
            deviceMode = cached.deviceMode,
            sleepSessionKey = cached.sleepSessionKey,
            timezone = cached.timezone,
            preserveLocalTempUnlock = true,
        )
        DeviceMonitorService.requestScheduleBonusWatchdog(context.applicationContext, until)
    }

    suspend fun runRedeemUnlockPin(
        context: Context,
        deviceId: String,
        cacheService: CacheService,
        codeRaw: String,
    ): RunResult {
        // All non-digits are stripped, so "12-34 56" becomes "123456"; input with no digits fails
        // before any cache or network work.
        val normalized = codeRaw.replace(Regex("\\D"), "")
        if (normalized.isEmpty()) {
            return RunResult.Failed("Введите код")
        }
        // The cache is required even online, because applying the response copies every other
        // field from it.
        val cached = cacheService.loadState()
            ?: return RunResult.Failed("Нет локальных данных. Нужен хотя бы один успешный опрос сервера.")
        val zone = DeviceRepository.effectiveZoneForTimezone(cached.timezone)
        // The sleep check runs before the request, so no code is sent to the server during the
        // cached sleep window; the zone comes from the cached timezone.
        if (cacheService.isSleepTime(
                cached.sleepTimeStart,
                cached.sleepTimeEnd,
                Instant.now(),
                zone,
            )
        ) {
            return RunResult.Failed("Во время сна нельзя активировать код.")
        }

        try {
            val r = NetworkClient.api.redeemUnlockPin(
                deviceId,
                RedeemUnlockPinRequest(code = normalized, pinId = null),
            )
            if (r.success) {
                cacheService.recordSuccessfulServerContact()
                // State is reloaded after recordSuccessfulServerContact instead of reusing cached,
                // so the copy is made from what is stored at that point.
                val reloaded = cacheService.loadState()
                    ?: return RunResult.Failed("Нет локальных данных после ответа сервера.")
                applyCacheFromRedeemResponse(context.applicationContext, cacheService, reloaded, r)
                val store = UnlockPinLocalStore(context)
                val pinIdFromResp = r.pinId
                // The local PIN is removed by the server's pinId when present, otherwise by
                // matching the normalized code; if neither matches, nothing is removed.
                if (pinIdFromResp != null) {
                    store.removeById(pinIdFromResp)
                } else {
                    store.findByCodeNormalized(normalized)?.let { store.removeById(it.id) }
                }
                return RunResult.OnlineOk
            }
            // A plain success=false is final and does not trigger the offline fallback.
            return RunResult.Failed("Не удалось активировать код")
        } catch (e: HttpException) {
            val code = e.code()
            // A 4xx other than 408 is a definite refusal and returns the server's message; 5xx and
            // 408 fall through to the offline path below.
            if (code in 400..499 && code != 408) {
                return RunResult.Failed(UseAccumulatedSync.httpErrorMessage(e))
            }
            // Не клиентская ошибка (5xx / 408 и т.п.): попробуем офлайн
        } catch (e: IOException) {
            WlockClientEventLog.add("PIN redeem: IOException → offline: ${e.message}")
        } catch (e: Exception) {
            // Other exceptions fall back offline only when isNetworkOrIoFailure accepts them;
            // otherwise their message, or "Ошибка", is returned.
            if (!UseAccumulatedSync.isNetworkOrIoFailure(e)) {
                return RunResult.Failed(e.message ?: "Ошибка")
            }
        }

        // Reached only after a network-type failure; each offline outcome maps to its own message.
        return when (applyOfflineRedeem(context.applicationContext, cacheService, normalized)) {
            is OfflineRedeemResult.Success -> RunResult.OfflineOk
            is OfflineRedeemResult.SleepBlocked -> RunResult.Failed("Во время сна нельзя активировать код.")
            is OfflineRedeemResult.NoPin -> RunResult.Failed(
                "Код не найден на устройстве. Нужна синхронизация с сервером или проверьте ввод.",
            )
            is OfflineRedeemResult.NoCache -> RunResult.Failed("Нет локальных данных.")
        }
    }

    private sealed class OfflineRedeemResult {
        data object Success : OfflineRedeemResult()
        data object NoCache : OfflineRedeemResult()
        data object SleepBlocked : OfflineRedeemResult()
        data object NoPin : OfflineRedeemResult()
    }

    private fun applyOfflineRedeem(
        context: Context,
        cacheService: CacheService,
        normalizedCode: String,
    ): OfflineRedeemResult {
        // Cache and sleep window are checked again with a fresh Instant.now(), after the network
        // attempt.
        val cached = cacheService.loadState()
            ?: return OfflineRedeemResult.NoCache
        val zone = DeviceRepository.effectiveZoneForTimezone(cached.timezone)
        if (cacheService.isSleepTime(
                cached.sleepTimeStart,
                cached.sleepTimeEnd,
                Instant.now(),
                zone,
            )
        ) {
            return OfflineRedeemResult.SleepBlocked
        }
        val store = UnlockPinLocalStore(context)
        val pin = store.findByCodeNormalized(normalizedCode)
            ?: return OfflineRedeemResult.NoPin
        // Zero or negative durations are raised to one minute.
        val dur = pin.durationMinutes.coerceAtLeast(1)
        val now = Instant.now()
        val localUntil = ServerTime.parseInstant(cached.tempUnlockUntil, zone)
        // Продлеваем от текущего окончания разблокировки, если оно ещё не прошло
        val base = if (localUntil != null && now.isBefore(localUntil)) localUntil else now
        val newUntil = base.plus(Duration.ofMinutes(dur.toLong()))
        val tempUntilStr = DateTimeFormatter.ISO_INSTANT.format(newUntil)
        val serverTimeWrite = DateTimeFormatter.ISO_INSTANT.format(now)
        // Same field copy and flags as the online path, with the locally computed end time.
        cacheService.saveState(
            serverBlock = cached.serverBlock,
            policies = cached.policies,
            schedule = cached.schedule,
            tempUnlockUntil = tempUntilStr,
            serverTime = serverTimeWrite,
            accumulatedMinutes = cached.accumulatedMinutes,
            sleepTimeStart = cached.sleepTimeStart,
            sleepTimeEnd = cached.sleepTimeEnd,
            dailyLimitExceeded = false,
            stateFromLiveServer = true,
            deviceMode = cached.deviceMode,
            sleepSessionKey = cached.sleepSessionKey,
            timezone = cached.timezone,
            preserveLocalTempUnlock = true,
        )
        // The PIN is removed before queueing, so the same code cannot be redeemed offline twice;
        // the queue keeps both id and code, which the drain sends back to the server.
        store.removeById(pin.id)
        PendingUnlockPinStore(context).enqueue(
            PendingUnlockPinEntry(
                pinId = pin.id,
                code = pin.code,
            ),
        )
        WlockClientEventLog.add(
            "PIN redeem offline: pin_id=${pin.id} until=$tempUntilStr",
        )
        // The watchdog is scheduled with the computed ISO end time, matching what was saved.
        DeviceMonitorService.requestScheduleBonusWatchdog(context.applicationContext, tempUntilStr)
        return OfflineRedeemResult.Success
    }
}
