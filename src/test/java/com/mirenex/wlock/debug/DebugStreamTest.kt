/*
 * Drives WlockUsageDebugLog's upload of debug events against the server fixture reached through
 * stand, calls and s from AppStandInTest. It also covers WlockClientEventLog, which the same
 * server flags turn on and off, and the persistent line queue behind WlockRemoteLogs. Each event
 * takes the device id stored in the wlock_device preferences at the moment it is logged, so tests
 * switch ids between events to see per-device batches. Uploads are grouped per device on drain,
 * failed devices are requeued, and a pass in which every POST fails stops until the next drain.
 */
package com.mirenex.wlock.debug

import android.content.Context
import com.mirenex.wlock.AppStandInTest
import com.mirenex.wlock.util.DeviceId
import com.mirenex.wlock.awaitMain
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The debug event stream, the client event log and the remote log lines. */
@RunWith(RobolectricTestRunner::class)
class DebugStreamTest : AppStandInTest() {

    /**
     * commit returns only after the write, so the next event logged already sees the new device
     * id.
     */
    private fun useDevice(id: String) =
        app.getSharedPreferences("wlock_device", Context.MODE_PRIVATE).edit().putString("device_id", id).commit()

    /**
     * Renders each stored event as "device:event_type", for example "dev-A:a1", in the order the
     * server stored them.
     */
    private fun received() = stand { debugEvents.map { "${it.get("device_id").asString}:${it.get("event_type").asString}" } }

    @Test
    fun serverFlagsGateUploadsAndEachBatchCarriesOneDevice() = runBlocking {
        useDevice("dev-A")
        // Logged before the flags allow uploads. It never reaches the server, so events logged
        // while off are dropped rather than held.
        WlockUsageDebugLog.event(app, "while_off")
        WlockUsageDebugLog.applyServerFlags(debugEventsEnabled = true, logcatMirror = true)
        WlockUsageDebugLog.event(app, "a1", mapOf("k" to 1))
        useDevice("dev-B")
        WlockUsageDebugLog.event(app, "b1")
        useDevice("dev-A")
        // throwablePayload builds a payload whose exception_class is the class name and whose
        // stack starts with the exception's toString.
        WlockUsageDebugLog.event(app, "a2", WlockUsageDebugLog.throwablePayload(IllegalStateException("boom")))
        // dev-A's a1 and a2 go in one batch and dev-B's b1 in another, giving two POSTs even
        // though a2 was logged after b1.
        WlockUsageDebugLog.drainAllPendingToServer()
        assertEquals(listOf("dev-A:a1", "dev-A:a2", "dev-B:b1"), received())
        assertEquals(2, calls("debug-events/batch").size)
        val a2 = stand { debugEvents[1].getAsJsonObject("payload") }
        assertEquals("java.lang.IllegalStateException", a2.get("exception_class").asString)
        assertTrue(a2.get("stack").asString.startsWith("java.lang.IllegalStateException: boom"))
        assertEquals(1, stand { debugEvents[0].getAsJsonObject("payload").get("k").asInt })
    }

    @Test
    fun onlyAFailedDevicesEventsAreRequeuedAndAFullyFailedPassWaitsForTheNextDrain() = runBlocking {
        WlockUsageDebugLog.applyServerFlags(debugEventsEnabled = true, logcatMirror = false)
        useDevice("dev-A")
        WlockUsageDebugLog.event(app, "a1")
        WlockUsageDebugLog.event(app, "a2")
        useDevice("dev-B")
        WlockUsageDebugLog.event(app, "b1")
        // Only the next batch POST fails. dev-A's batch goes first and fails, dev-B's succeeds,
        // then dev-A's events are requeued and sent later in the same drain. That gives calls A,
        // B, A and the stored order b1, a1, a2.
        s.failNext("debug-events/batch")
        WlockUsageDebugLog.drainAllPendingToServer()
        assertEquals(listOf("dev-B:b1", "dev-A:a1", "dev-A:a2"), received())
        assertEquals(listOf("dev-A", "dev-B", "dev-A"), calls("debug-events/batch").map { it.body.substringAfter("\"device_id\":\"").substringBefore('"') })
        WlockUsageDebugLog.event(app, "b2")
        // b2 is the only pending event, so its single POST fails. With no successful POST in the
        // pass, the drain stops without retrying.
        s.failNext("debug-events/batch")
        WlockUsageDebugLog.drainAllPendingToServer()
        assertEquals("a pass where every POST fails stops the drain", 3, received().size)
        // The next drain sends the event left from the failed pass.
        WlockUsageDebugLog.drainAllPendingToServer()
        assertEquals("dev-B:b2", received().last())
    }

    @Test
    fun anEventLoggedWhileABatchIsPostedLeavesThatPostToFinishAndEachEventIsSentOnce() {
        WlockUsageDebugLog.applyServerFlags(debugEventsEnabled = true, logcatMirror = false)
        useDevice("dev-A")
        // The delayed response keeps a1's POST in flight while a2 is logged.
        s.slowMs = 1_000
        WlockUsageDebugLog.event(app, "a1")
        // No drain is called: with uploads enabled, logging an event starts a POST by itself.
        awaitMain("post under way") { calls("debug-events/batch").isNotEmpty() }
        s.slowMs = 0
        WlockUsageDebugLog.event(app, "a2")
        awaitMain("a2") { "dev-A:a2" in received() }
        // a1 appears once and before a2, so the in-flight POST was neither cancelled nor repeated.
        assertEquals(listOf("dev-A:a1", "dev-A:a2"), received())
    }

    @Test
    fun clientEventLogKeepsLinesOnlyWhileEnabledCappedAndClearedWhenSwitchedOff() = runBlocking {
        // The client log is process-wide state, so it is cleared before the test.
        WlockClientEventLog.clear()
        WlockClientEventLog.add("while off")
        // While the flags are off, add is ignored and the appendix starts with the "log off" text.
        assertTrue(WlockClientEventLog.formatAppendix().startsWith("(журнал выключен"))
        WlockUsageDebugLog.applyServerFlags(debugEventsEnabled = true, logcatMirror = false)
        assertTrue(WlockClientEventLog.formatAppendix().startsWith("(пока нет событий"))
        // 65 lines against a cap of 60 drops the oldest five, leaving line-5 through line-64.
        // Entries in the appendix are separated by a blank line.
        repeat(65) { WlockClientEventLog.add("line-$it") }
        // Changing only logcatMirror while events stay enabled keeps the stored lines.
        WlockUsageDebugLog.applyServerFlags(debugEventsEnabled = true, logcatMirror = true)
        val lines = WlockClientEventLog.formatAppendix().split("\n\n")
        assertEquals(60, lines.size)
        assertTrue(lines.first().endsWith("  line-5") && lines.last().endsWith("  line-64"))
        WlockUsageDebugLog.drainAllPendingToServer()
        // Each line also goes to the server as a client_event_log event.
        awaitMain("server copies") {
            // The server receives all 65 lines, including the five that fell out of the local cap.
            // The text after the first double space is the line itself.
            stand { debugEvents.filter { it.get("event_type").asString == "client_event_log" } }
                .map { it.getAsJsonObject("payload").get("text").asString.substringAfter("  ") }.toSet() == (0 until 65).map { "line-$it" }.toSet()
        }
        // Turning events off clears the log, so turning them back on shows the empty-log text.
        WlockUsageDebugLog.applyServerFlags(debugEventsEnabled = false, logcatMirror = false)
        WlockUsageDebugLog.applyServerFlags(debugEventsEnabled = true, logcatMirror = false)
        assertTrue(WlockClientEventLog.formatAppendix().startsWith("(пока нет событий"))
    }

    @Test
    fun remoteLogLinesAreUploadedAndLinesOfAFailedUploadStayQueued() = runBlocking {
        // Remote lines are stored on the server under DeviceId.forServer.
        val did = DeviceId.forServer(app)
        WlockRemoteLogs.lineForce("hello", "info")
        WlockRemoteLogs.lineForce("world", "warn")
        // lineForce uploads on its own: both lines arrive before any flush.
        awaitMain("2 lines") { stand { remoteLogs[did]?.size } == 2 }
        WlockRemoteLogs.flush()
        assertEquals(listOf("info:hello", "warn:world"), stand { remoteLogs[did]!!.map { "${it.get("level").asString}:${it.get("message").asString}" } })
        // Every logged_at is sent as a UTC instant ending in Z.
        assertTrue(stand { remoteLogs[did]!!.all { it.get("logged_at").asString.endsWith("Z") } })

        // Opens the same queue the uploader uses (wlock_remote_logs prefs, key lines, cap 500) so
        // the test can fill it directly.
        val queue = PersistentLogQueue(app, "wlock_remote_logs", "lines", 500)
        queue.replaceAll((1..500).map { PersistentLogQueue.Line("t", "info", "old-$it") })
        // Two failures: the upload started by lineForce and the flush at the next step both get
        // 503.
        s.failNext("/logs", times = 2, status = 503)
        val tried = calls("/logs").size
        WlockRemoteLogs.lineForce("newest", "error")
        awaitMain("upload tried") { calls("/logs").size > tried }
        WlockRemoteLogs.flush()
        val kept = queue.load().map { it.message }
        // Adding "newest" to the full queue dropped old-1, so after both failures the queue still
        // holds 500 lines, from old-2 through newest.
        assertEquals(listOf("old-2", "old-3"), kept.take(2))
        assertEquals(listOf(500, "newest"), listOf(kept.size, kept.last()))
        // The third attempt succeeds, sends the whole queue in order and empties it.
        WlockRemoteLogs.flush()
        assertEquals(listOf("hello", "world") + (2..500).map { "old-$it" } + "newest", stand { remoteLogs[did]!!.map { it.get("message").asString } })
        assertTrue(queue.load().isEmpty())
    }
}
