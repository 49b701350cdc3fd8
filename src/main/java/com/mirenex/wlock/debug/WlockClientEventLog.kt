/*
 * Records timestamped client events and holds the newest 60 in memory, but only while debug events
 * are enabled. Each event is also forwarded to the server through WlockUsageDebugLog.event once
 * init has supplied a context. The shared deque is read and written only inside lock, and
 * formatAppendix renders it, or a placeholder when logging is off or nothing is stored.
 */
package com.mirenex.wlock.debug

import android.content.Context
import java.time.Instant
import java.time.format.DateTimeFormatter

/**
 * Краткий журнал событий WLock на устройстве.
 * Каждая запись также отправляется на сервер как событие "client_event_log".
 */
object WlockClientEventLog {
    private const val MAX_LINES = 60
    /** Максимальная длина текста события, отправляемого на сервер. */
    private const val MAX_SERVER_TEXT_CHARS = 6000
    @Volatile
    private var appContext: Context? = null

    private val lines = ArrayDeque<String>()
    private val lock = Any()

    fun init(context: Context) {
        appContext = context.applicationContext
    }

    fun add(message: String) {
        val ts = DateTimeFormatter.ISO_INSTANT.format(Instant.now())
        val line = "$ts  $message"
        synchronized(lock) {
            // локально копим только при включённом журнале в админке
            if (WlockUsageDebugLog.isDebugEventsEnabled()) {
                lines.addLast(line)
                while (lines.size > MAX_LINES) {
                    lines.removeFirst()
                }
            }
        }
        // Before init no server event is sent, though the line may still be kept locally.
        val ctx = appContext ?: return
        // A 6500-character line is cut to its first 6000 characters plus an ellipsis.
        val text = if (line.length > MAX_SERVER_TEXT_CHARS) line.take(MAX_SERVER_TEXT_CHARS) + "…" else line
        WlockUsageDebugLog.event(ctx, "client_event_log", mapOf("text" to text))
    }

    fun formatAppendix(): String {
        synchronized(lock) {
            if (!WlockUsageDebugLog.isDebugEventsEnabled()) {
                return "(журнал выключен: включите «События на сервер» в админке WLock)"
            }
            if (lines.isEmpty()) return "(пока нет событий — активируйте минуту, ждите /check)"
            return lines.joinToString("\n\n")
        }
    }

    fun clear() {
        synchronized(lock) { lines.clear() }
    }
}
