package com.mirenex.wlock.debug

import android.content.Context
import android.util.Log
import com.mirenex.wlock.network.NetworkClient
import com.mirenex.wlock.network.models.WlockDebugEventItem
import com.mirenex.wlock.network.models.WlockDebugEventsBatchRequest
import com.mirenex.wlock.util.DeviceId
import java.io.PrintWriter
import java.io.StringWriter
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
 * Optional client-side debug stream to the server, controlled by server flags:
 * - debug events enabled: events are queued and POSTed in batches.
 * - logcat mirror enabled: each event is also logged as one `key=value` line via logcat tag [WlockUsageDebugLog].
 */
object WlockUsageDebugLog {
    private const val MAX_LOGCAT_PAYLOAD = 800
    private const val MAX_STACK_CHARS = 6000

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    @Volatile private var serverDebugEventsEnabled: Boolean = false

    @Volatile private var serverLogcatMirror: Boolean = false

    /**
     * Applies the current server flags.
     * When debug uploads are turned off, clears the in-app client event log.
     */
    fun applyServerFlags(debugEventsEnabled: Boolean, logcatMirror: Boolean) {
        val prevUpload = serverDebugEventsEnabled
        serverDebugEventsEnabled = debugEventsEnabled
        serverLogcatMirror = logcatMirror
        // The log is cleared only on a switch from enabled to disabled, not on every call while
        // uploads are off.
        if (prevUpload && !debugEventsEnabled) {
            WlockClientEventLog.clear()
        }
    }

    /** Whether structured events are POSTed to the server (batched). */
    fun isDebugEventsEnabled(): Boolean = serverDebugEventsEnabled

    private fun shouldSendToServer(): Boolean = serverDebugEventsEnabled

    private fun shouldMirrorLogcat(): Boolean = serverLogcatMirror

    fun throwablePayload(e: Throwable): Map<String, Any?> {
        val sw = StringWriter()
        e.printStackTrace(PrintWriter(sw))
        var st = sw.toString()
        if (st.length > MAX_STACK_CHARS) {
            // A stack over 6000 characters is cut to 6000 and ends with "…".
            st = st.take(MAX_STACK_CHARS) + "…"
        }
        return mapOf(
            "exception_class" to e.javaClass.name,
            "message" to (e.message ?: ""),
            "stack" to st,
        )
    }

    /**
     * @param context used for [DeviceId] only when debug uploads are enabled.
     * @param eventType short machine key, e.g. `jwt_save_failed`.
     */
    fun event(
        context: Context,
        eventType: String,
        payload: Map<String, Any?>? = null,
    ) {
        val merged = LinkedHashMap<String, Any?>()
        payload?.let { merged.putAll(it) }

        // Logcat mirroring works independently of the upload flag, so events still reach logcat
        // when uploads are off.
        if (shouldMirrorLogcat()) {
            val preview =
                merged.entries.joinToString(prefix = "{", postfix = "}") { (k, v) ->
                    val s = when (v) {
                        null -> "null"
                        is String -> if (v.length > 200) v.take(200) + "…" else v
                        else -> v.toString().take(400)
                    }
                    "$k=$s"
                }.let { if (it.length > MAX_LOGCAT_PAYLOAD) it.take(MAX_LOGCAT_PAYLOAD) + "…" else it }
            Log.i("WlockUsageDebugLog", "$eventType $preview")
        }

        if (!shouldSendToServer()) return

        // Without a device id the event is dropped and never queued.
        val deviceId = try {
            DeviceId.forServer(context)
        } catch (e: Exception) {
            Log.w("WlockUsageDebugLog", "no device id: ${e.message}")
            return
        }

        val item = WlockDebugEventItem(
            eventType = eventType,
            clientTsUtc = Instant.now().toString(),
            payload = merged,
        )
        // The queue never exceeds MAX_QUEUED here because the oldest entry is dropped first.
        // Reaching MAX_BATCH (40) triggers a flush without waiting for the debounce.
        val immediate = synchronized(lock) {
            if (queue.size >= MAX_QUEUED) {
                queue.removeFirst()
            }
            queue.addLast(deviceId to item)
            queue.size >= MAX_BATCH
        }
        if (immediate) {
            // Cancels any pending debounced flush so the full batch is sent at once.
            flushJob?.cancel()
            flushJob = scope.launch { flushBatch() }
        } else {
            scheduleDebouncedFlush()
        }
    }

    /**
     * Cancels the debounce timer and POSTs batches until [queue] is empty or a pass no longer shrinks it.
     * Applies only when debug uploads are enabled; if upload is off, the queue is not used.
     */
    suspend fun drainAllPendingToServer() {
        if (!shouldSendToServer()) return
        flushJob?.cancel()
        while (true) {
            val sizeBefore = synchronized(lock) { queue.size }
            if (sizeBefore == 0) break
            flushBatch()
            val sizeAfter = synchronized(lock) { queue.size }
            // If a pass does not shrink the queue, for example because every POST failed and the
            // events were re-queued, the loop stops instead of spinning.
            if (sizeAfter >= sizeBefore) break
        }
    }

    private fun scheduleDebouncedFlush(delayMs: Long = DEBOUNCE_MS) {
        // Cancelling stops only a waiting timer: a flush already under way runs to its end.
        flushJob?.cancel()
        flushJob = scope.launch {
            delay(delayMs)
            flushBatch()
        }
    }

    private fun trimQueueToMaxLocked() {
        while (queue.size > MAX_QUEUED) {
            queue.removeLast()
        }
    }

    private suspend fun flushBatch(): Unit = withContext(NonCancellable) {
        val batch: MutableList<Pair<String, WlockDebugEventItem>> = ArrayList(MAX_BATCH)
        synchronized(lock) {
            // At most MAX_BATCH events are taken per pass, and the rest wait for the next one.
            for (i in 0 until minOf(MAX_BATCH, queue.size)) {
                batch.add(queue.removeFirst())
            }
        }
        if (batch.isEmpty()) return@withContext

        // Each request carries a single device id, so the batch is split per id. LinkedHashMap
        // keeps the ids in first-seen order.
        val byDevice = LinkedHashMap<String, MutableList<WlockDebugEventItem>>()
        for ((deviceId, item) in batch) {
            byDevice.getOrPut(deviceId) { ArrayList() }.add(item)
        }
        // Only events of devices whose POST failed are put back into the queue.
        val failedPairs = ArrayList<Pair<String, WlockDebugEventItem>>()
        for ((deviceId, items) in byDevice) {
            if (items.isEmpty()) continue
            try {
                val request = WlockDebugEventsBatchRequest(deviceId = deviceId, events = items)
                NetworkClient.api.postWlockDebugEventsBatch(request)
            } catch (e: Exception) {
                Log.w("WlockUsageDebugLog", "postWlockDebugEventsBatch failed: ${e.message}")
                for (item in items) {
                    failedPairs.add(deviceId to item)
                }
            }
        }
        val hadError = failedPairs.isNotEmpty()
        if (hadError) {
            synchronized(lock) {
                // Re-adding in reverse with addFirst puts the failed events back at the head in
                // their original order, ahead of anything queued during the POST.
                for (pair in failedPairs.asReversed()) {
                    queue.addFirst(pair)
                }
                // After re-queueing, the newest events are dropped rather than the failed older
                // ones. For example, 290 queued plus 40 failed gives 330, so the last 30 are
                // removed.
                trimQueueToMaxLocked()
            }
        }
        synchronized(lock) {
            if (queue.isNotEmpty()) {
                // A failed POST waits RETRY_AFTER_FAILURE_MS (5000 ms) before the next pass.
                // Otherwise the usual 1500 ms debounce applies.
                scheduleDebouncedFlush(if (hadError) RETRY_AFTER_FAILURE_MS else DEBOUNCE_MS)
            }
        }
    }

    private const val MAX_BATCH = 40

    private const val MAX_QUEUED = 300

    private const val DEBOUNCE_MS = 1500L

    private const val RETRY_AFTER_FAILURE_MS = 5000L

    private val queue = ArrayDeque<Pair<String, WlockDebugEventItem>>()

    private val lock = Any()

    @Volatile
    private var flushJob: Job? = null
}
