/*
 * Buffers client audit events in memory and posts them to the server in batches through
 * NetworkClient.api. Every public method builds a ClientAuditEventItem with platform and sdk
 * metadata and passes it to enqueueItem. enqueueItem appends the item under lock, flushes at once
 * when MAX_BATCH items are waiting, and otherwise restarts the debounce timer. flushBatch takes up
 * to MAX_BATCH items under the lock and posts them outside it. On failure it puts them back at the
 * head and retries later; on success it reschedules itself if items remain. Each scheduling call
 * cancels the previous flushJob before launching a new one.
 */
package com.mirenex.wlock.audit

import android.os.Build
import android.util.Log
import com.mirenex.wlock.network.NetworkClient
import com.mirenex.wlock.network.models.ClientAuditEventItem
import com.mirenex.wlock.network.models.ClientAuditEventsRequest
import java.time.Instant
import java.util.ArrayDeque
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Очередь событий журнала на сервере: activity, клики, чекбоксы, system back, навигация, flow.
 * Пакет до [MAX_BATCH] или после тишины debounce ([DEBOUNCE_MS]).
 */
object AuditLog {
    private const val TAG = "AuditLog"
    private const val MAX_BATCH = 50
    private const val DEBOUNCE_MS = 2_000L
    private const val RETRY_AFTER_FAILURE_MS = 5_000L
    /**
     * This caps the buffer. At the cap, enqueueItem drops the oldest event, and a failed flush
     * trims the newest events after requeueing its batch.
     */
    private const val MAX_QUEUED = 500

    /**
     * With a SupervisorJob, a failing child coroutine does not cancel the scope, so later flushes
     * can still be launched.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val queue = ArrayDeque<ClientAuditEventItem>()
    /**
     * This guards queue, because ArrayDeque is not thread-safe and callers and IO coroutines touch
     * it concurrently.
     */
    private val lock = Any()
    @Volatile
    private var flushJob: Job? = null

    // ─── Публичные методы ──────────────────────────────────────────────────────

    fun activity(screen: String, lifecycle: String, meta: Map<String, Any>? = null) =
        event("android_activity", screen, lifecycle, meta)

    fun click(screen: String, target: String, meta: Map<String, Any>? = null) =
        event("android_click", screen, target, meta)

    /**
     * The "checked" entry is listed first, so a "checked" key in meta replaces it, because the
     * right-hand map wins in Kotlin's map plus.
     */
    fun check(screen: String, target: String, checked: Boolean, meta: Map<String, Any>? = null) =
        event("android_check", screen, target, (mapOf<String, Any>("checked" to checked) + meta.orEmpty()))

    fun back(screen: String, meta: Map<String, Any>? = null) =
        event("android_back", screen, "system_back", meta)

    fun nav(screen: String, target: String, meta: Map<String, Any>? = null) =
        event("android_nav", screen, target, meta)

    fun flow(screen: String, decision: String, meta: Map<String, Any>? = null) =
        event("android_flow", screen, decision, meta)

    /**
     * При «бонус до …» уже в прошлом — переход в полный child-lock.
     * Отправляется с устройства в журнал.
     */
    fun accumulatedBonusWindowExpiredLock(deviceId: String, expiredUntilIso: String?, source: String) {
        childLockJournal(
            deviceId = deviceId,
            pathSuffix = "accumulated_bonus_expired_lock",
            target = "accumulated_bonus_expired_lock",
            source = source,
            meta = if (expiredUntilIso.isNullOrBlank()) {
                // A null or blank expiry sends no extra metadata, so only platform, sdk and source
                // are recorded.
                null
            } else {
                mapOf("expired_bonus_until" to expiredUntilIso)
            },
        )
    }

    fun childLockJournal(
        deviceId: String,
        pathSuffix: String,
        target: String,
        source: String,
        meta: Map<String, Any>? = null,
    ) {
        // A blank deviceId or pathSuffix drops the event silently. For example, deviceId "42" with
        // pathSuffix " /foo" becomes page "/wlock/device/42/foo".
        val d = deviceId.trim()
        if (d.isEmpty()) return
        val p = pathSuffix.trim().removePrefix("/")
        if (p.isEmpty()) return
        val merged = mutableMapOf<String, Any>(
            "platform" to "android",
            "sdk" to Build.VERSION.SDK_INT,
            "source" to source,
        )
        // meta is merged last, so its keys override platform, sdk and source.
        if (meta != null) merged.putAll(meta)
        val item = ClientAuditEventItem(
            eventType = "android_flow",
            page = "/wlock/device/$d/$p",
            service = "wlock-android",
            target = target,
            metadata = merged,
            ts = Instant.now().toString(),
        )
        enqueueItem(item)
    }

    private fun enqueueItem(item: ClientAuditEventItem) {
        val shouldFlushNow = synchronized(lock) {
            // With 500 items already queued, adding one removes the head first, so the size stays
            // at 500.
            if (queue.size >= MAX_QUEUED) queue.removeFirst()
            queue.addLast(item)
            // This threshold is computed inside the lock so that it matches the size just after
            // this add.
            queue.size >= MAX_BATCH
        }

        if (shouldFlushNow) {
            // Cancelling stops only a pending delay. A flush already posting runs under
            // NonCancellable and completes.
            flushJob?.cancel()
            flushJob = scope.launch { flushBatch() }
        } else {
            scheduleDebouncedFlush()
        }
    }

    /**
     * Примерно за 1 мин до блокировки показано напоминание.
     * [warningKind] — вид предупреждения, [targetEndEpochSec] — окончание цели, [remainingSec] — оставшееся время.
     */
    fun preLockWarningShown(
        deviceId: String,
        warningKind: String,
        targetEndEpochSec: Long,
        remainingSec: Long,
        source: String,
    ) {
        val meta = mutableMapOf<String, Any>(
            "warning_kind" to warningKind,
            "target_end_epoch_sec" to targetEndEpochSec,
            "remaining_sec" to remainingSec,
        )
        childLockJournal(
            deviceId = deviceId,
            pathSuffix = "child_warning_1min_before_lock",
            target = "pre_lock_warning_1min",
            source = source,
            meta = meta,
        )
    }

    /**
     * После появления сети или восстановления процесса — попытка выгрузить накопленные события
     * (кнопки/флоу могли накопиться офлайн). Заменяет активный debounce-таймер.
     */
    fun onNetworkMaybeAvailable() {
        flushJob?.cancel()
        flushJob = scope.launch {
            // This uses a short 400 ms wait instead of the 2-second debounce, because connectivity
            // has just returned.
            delay(400L)
            flushBatch()
        }
    }

    private fun scheduleDebouncedFlush(delayMs: Long = DEBOUNCE_MS) {
        // Each call restarts the timer, so a burst flushes only after DEBOUNCE_MS of silence. A
        // flush already under way is not cancellable and runs to its end.
        flushJob?.cancel()
        flushJob = scope.launch {
            delay(delayMs)
            flushBatch()
        }
    }

    /**
     * NonCancellable keeps a new event's cancel from aborting the post after the batch has left
     * the queue, which would otherwise lose the batch.
     */
    private suspend fun flushBatch(): Unit = withContext(NonCancellable) {
        val batch = mutableListOf<ClientAuditEventItem>()
        synchronized(lock) {
            // This return leaves the whole flush, so an empty queue sends nothing and schedules
            // nothing.
            if (queue.isEmpty()) return@withContext
            // With 120 items queued, 50 are taken and 70 remain.
            repeat(minOf(MAX_BATCH, queue.size)) { batch += queue.removeFirst() }
        }
        try {
            // The post runs outside the lock, so enqueueItem is not blocked during network I/O.
            NetworkClient.api.postAuditClientEvents(ClientAuditEventsRequest(batch))
        } catch (e: Exception) {
            Log.w(TAG, "postAuditClientEvents failed: ${e.message}")
            // ставим недоставленное обратно в начало очереди
            synchronized(lock) {
                // Adding in reverse keeps the original order: batch [a, b, c] is added as c, then
                // b, then a, which leaves a, b, c at the head.
                for (i in batch.indices.reversed()) queue.addFirst(batch[i])
                // Trimming from the tail discards the newest events that arrived while the post
                // was failing.
                while (queue.size > MAX_QUEUED) queue.removeLast()
            }
            scheduleDebouncedFlush(RETRY_AFTER_FAILURE_MS)
            return@withContext
        }
        synchronized(lock) {
            // Leftover items, such as the 70 remaining from 120, are sent by another flush after
            // DEBOUNCE_MS.
            if (queue.isNotEmpty()) scheduleDebouncedFlush(DEBOUNCE_MS)
        }
    }

    // ─── Приватные хелперы ─────────────────────────────────────────────────────

    private fun event(eventType: String, page: String, target: String? = null, meta: Map<String, Any?>? = null) {
        // meta here allows null values. Its keys are applied after platform and sdk, so they can
        // override them.
        val metadata = mutableMapOf<String, Any?>(
            "platform" to "android",
            "sdk" to Build.VERSION.SDK_INT,
        )
        if (meta != null) metadata.putAll(meta)

        val item = ClientAuditEventItem(
            eventType = eventType,
            page = page,
            service = "wlock-android",
            target = target,
            metadata = metadata,
            ts = Instant.now().toString(),
        )

        enqueueItem(item)
    }
}
