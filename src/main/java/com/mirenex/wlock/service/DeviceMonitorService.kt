/*
 * Sends the device's pending offline work to the server and refreshes its cached state, on demand,
 * when the service is started, or at a scheduled moment. Each of these paths ends in
 * runStatusReport, launched in the application's coroutine scope, so a report keeps running after
 * the screen or service that asked for it is gone. Inside the shared sync mutex it drains the
 * accumulated-time and PIN queues, sends a stored pause, then runs the check; log uploads follow
 * after the lock is released. Only one scheduled report is kept, because scheduling again cancels
 * the previous timer job.
 */
package com.mirenex.wlock.service

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import android.util.Log
import com.mirenex.wlock.WLockApplication
import com.mirenex.wlock.audit.AuditLog
import com.mirenex.wlock.audit.PauseBonusForensicLog
import com.mirenex.wlock.cache.CacheService
import com.mirenex.wlock.debug.WlockRemoteLogs
import com.mirenex.wlock.debug.WlockUsageDebugLog
import com.mirenex.wlock.network.NetworkClient
import com.mirenex.wlock.network.isNoActiveBonusWindowHttpError
import com.mirenex.wlock.network.models.PauseBonusRequest
import com.mirenex.wlock.repository.DeviceRepository
import com.mirenex.wlock.sync.PendingPauseBonusStore
import com.mirenex.wlock.sync.UnlockPinLocalStore
import com.mirenex.wlock.sync.UnlockPinSync
import com.mirenex.wlock.sync.UseAccumulatedSync
import com.mirenex.wlock.sync.WlockNetworkSync
import com.mirenex.wlock.util.DeviceId
import com.mirenex.wlock.util.ServerTime
import java.time.Duration
import java.time.Instant
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.withLock
import retrofit2.HttpException

/**
 * Отчёт о состоянии устройства: отправка очередей, проверка на сервере, выгрузка журналов.
 * Работа идёт в [WLockApplication.applicationScope]; запуск службы делает то же самое.
 */
class DeviceMonitorService : Service() {

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // The service lives only while the report job runs; completion, including cancellation,
        // calls stopSelf with this start's id, which Android ignores if a newer start has arrived,
        // so overlapping starts keep the service up until the last one ends.
        requestImmediateStatusReport(this).invokeOnCompletion { stopSelf(startId) }
        // If the process is killed, the system does not restart the service; the next report has
        // to come from another start or request.
        return START_NOT_STICKY
    }

    companion object {
        private const val TAG = "DeviceMonitorService"

        /**
         * Last scheduled report job, assigned only inside the synchronized scheduling method;
         * volatile so any thread reads the latest job.
         */
        @Volatile
        private var watchdog: Job? = null

        /** Отчёт сейчас; возвращает его [Job]. */
        fun requestImmediateStatusReport(context: Context): Job {
            val app = context.applicationContext as WLockApplication
            return app.applicationScope.launch { runStatusReport(app) }
        }

        /** Отчёт в момент [untilIso] (конец окна бонуса); заменяет прежний таймер. */
        @Synchronized
        fun requestScheduleBonusWatchdog(context: Context, untilIso: String): Job {
            val app = context.applicationContext as WLockApplication
            // The cached state's timezone, or null when nothing is cached, decides the zone used
            // to read the window end.
            val zone = DeviceRepository.effectiveZoneForTimezone(CacheService(app).loadState()?.timezone)
            val until = ServerTime.parseInstant(untilIso, zone)
            // Cancelling before launching keeps at most one timer pending; if the old job has
            // already reached its report, it is stopped at its next suspension point.
            watchdog?.cancel()
            return app.applicationScope.launch {
                // An unparsable time gives null and the report runs at once, and a past time is
                // clamped to zero; an end 90 s after now gives a 90000 ms delay.
                if (until != null) delay(Duration.between(Instant.now(), until).toMillis().coerceAtLeast(0L))
                runStatusReport(app)
            }.also { watchdog = it }
        }

        /**
         * Под [WlockNetworkSync.mutex]: очереди списаний, PIN и паузы, затем `check` (кэш, PIN,
         * флаги отладки). После — выгрузка журналов. Ошибки сети только пишутся в logcat.
         */
        suspend fun runStatusReport(context: Context) {
            val app = context.applicationContext
            val deviceId = DeviceId.forServer(app)
            val cache = CacheService(app)
            // The queue drains, pause send and check all run while this mutex is held, so they
            // cannot overlap with other code that takes the same mutex.
            WlockNetworkSync.mutex.withLock {
                // Queued offline actions go out before the check, so the state the check caches is
                // read after the server has received them.
                UseAccumulatedSync.drainPendingQueueUnsafe(app, deviceId)
                UnlockPinSync.drainPendingQueueUnsafe(app, deviceId)
                syncPendingPauseUnsafe(app, deviceId, cache)
                // A failed check is logged and swallowed, and the local PIN list and debug flags
                // keep their previous values.
                try {
                    val r = DeviceRepository(cache).checkAndCache(app, deviceId)
                    // The server's PIN list replaces the local one as a whole rather than being
                    // merged into it.
                    UnlockPinLocalStore(app).replaceAll(r.unlockPins)
                    WlockUsageDebugLog.applyServerFlags(r.debugEventsEnabled, r.logcatMirror)
                } catch (e: Exception) {
                    Log.w(TAG, "check failed: ${e.message}")
                }
            }
            // These uploads run after the lock is released, whether or not the check succeeded.
            AuditLog.onNetworkMaybeAvailable()
            PauseBonusForensicLog.flushPending(app)
            WlockUsageDebugLog.drainAllPendingToServer()
            WlockRemoteLogs.flush()
        }

        /** Офлайн-пауза бонуса на сервер; снимается при успехе или если окна там уже нет. */
        private suspend fun syncPendingPauseUnsafe(app: Context, deviceId: String, cache: CacheService) {
            val store = PendingPauseBonusStore(app)
            // Nothing stored means there is no offline pause to send.
            val at = store.pendingClientActivatedAt() ?: return
            try {
                // Only the device-side pause moment is sent; remaining minutes are left null.
                NetworkClient.api.pauseBonusUnlock(deviceId, PauseBonusRequest(clientActivatedAt = at, remainingMinutes = null))
                cache.recordSuccessfulServerContact()
                // The entry is cleared only after the call succeeds, so a failed request leaves it
                // in place for the next report.
                store.clear()
                PauseBonusForensicLog.record(app, "pending_pause_sync_ok", fields = mapOf("client_activated_at" to at))
            } catch (e: HttpException) {
                // The server has no active bonus window, so there is nothing left to pause and the
                // stored entry is dropped.
                if (isNoActiveBonusWindowHttpError(e)) {
                    store.clear()
                    PauseBonusForensicLog.record(app, "pending_pause_sync_no_active_window", fields = mapOf("client_activated_at" to at))
                } else {
                    // Any other HTTP error, like the generic exception below, leaves the entry
                    // stored so that the next report sends it again.
                    PauseBonusForensicLog.record(app, "pending_pause_sync_http_error", fields = mapOf("http_code" to e.code()))
                }
            } catch (e: Exception) {
                PauseBonusForensicLog.record(app, "pending_pause_sync_failed", fields = mapOf("exception" to e.javaClass.simpleName))
            }
        }
    }
}
