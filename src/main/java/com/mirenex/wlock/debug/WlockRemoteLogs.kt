package com.mirenex.wlock.debug

import android.content.Context
import android.util.Log
import com.mirenex.wlock.network.NetworkClient
import com.mirenex.wlock.network.models.RemoteLogLine
import com.mirenex.wlock.network.models.RemoteLogLinesRequest
import com.mirenex.wlock.util.DeviceId
import java.time.Instant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Строки журнала для сервера: сначала в [PersistentLogQueue] (переживают перезапуск и отсутствие
 * сети), затем выгружаются пакетами; при ошибке остаются в очереди.
 */
object WlockRemoteLogs {
    private const val TAG = "WlockRemoteLogs"
    /**
     * Queue capacity handed to PersistentLogQueue. With MAX_BATCH = 100, a full queue of 500 lines
     * takes five requests.
     */
    private const val MAX_QUEUED = 500
    private const val MAX_BATCH = 100

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Only one flush runs at a time, so two uploads never pop and re-queue interleaved batches.
     */
    private val uploadMutex = Mutex()
    /**
     * Guards every read-modify-write of the queue: append, pop and the re-queue after a failure.
     */
    private val lock = Any()

    @Volatile
    private var appContext: Context? = null

    @Volatile
    private var queue: PersistentLogQueue? = null

    fun init(context: Context) {
        appContext = context.applicationContext
        queue = PersistentLogQueue(context, "wlock_remote_logs", "lines", MAX_QUEUED)
    }

    /** Строка ставится в очередь независимо от флагов отладки и сразу выгружается. */
    fun lineForce(line: String, level: String) {
        Log.i(TAG, "[$level] $line")
        // Before init there is no queue, so the line goes to logcat only.
        val q = queue ?: return
        synchronized(lock) { q.append(PersistentLogQueue.Line(Instant.now().toString(), level, line)) }
        scope.launch { flush() }
    }

    /** Выгружает очередь пакетами до конца или до первой ошибки. */
    suspend fun flush() {
        val q = queue ?: return
        val ctx = appContext ?: return
        uploadMutex.withLock {
            while (true) {
                // The batch leaves the queue before the request is sent. On failure it is put back
                // by the catch below.
                val batch = synchronized(lock) { q.popFirst(MAX_BATCH) }
                if (batch.isEmpty()) return
                try {
                    NetworkClient.api.postRemoteLogs(
                        DeviceId.forServer(ctx),
                        RemoteLogLinesRequest(batch.map { RemoteLogLine(it.loggedAt, it.level, it.message) }),
                    )
                } catch (e: Exception) {
                    Log.w(TAG, "postRemoteLogs failed: ${e.message}")
                    // Back to the head in the original order; lines added meanwhile stay after them.
                    synchronized(lock) { q.replaceAll(batch + q.load()) }
                    // Stop at the first failure. The next lineForce or flush call retries the
                    // remaining lines.
                    return
                }
            }
        }
    }
}
