package com.mirenex.wlock.audit

import com.google.gson.JsonObject
import com.mirenex.wlock.AppStandInTest
import com.mirenex.wlock.debug.WlockClientEventLog
import com.mirenex.wlock.debug.WlockUsageDebugLog
import com.mirenex.wlock.util.DeviceId
import com.mirenex.wlock.awaitMain
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The audit journal queue and the pause-bonus forensic spool, both to postAuditClientEvents. */
@RunWith(RobolectricTestRunner::class)
class AuditJournalTest : AppStandInTest() {

    /**
     * Returns null for a missing key and for a JSON null alike, so a field can be compared
     * directly with null.
     */
    private fun JsonObject.s(k: String) = get(k)?.takeUnless { it.isJsonNull }?.asString
    private fun JsonObject.meta(k: String) = getAsJsonObject("metadata").get(k)?.asString

    @Test
    fun journalEventsReachTheServerWithTheirFields() {
        // The nanoTime suffix makes the device unique, so filtering pages that contain it picks up
        // only this test's events.
        val dev = "dev-${System.nanoTime()}"
        // The padded device id still gives a page without spaces, and the leading slash of the
        // path is not doubled.
        AuditLog.childLockJournal(" $dev ", "/screen_locked", "lock", "monitor", mapOf("source" to "override"))
        AuditLog.preLockWarningShown(dev, "bonus", 1_700_000_060L, 59L, "overlay")
        AuditLog.accumulatedBonusWindowExpiredLock(dev, "2030-01-01T10:00:00Z", "watchdog")
        AuditLog.accumulatedBonusWindowExpiredLock(dev, null, "check")
        // A blank device here and a blank path on the next line are dropped. That is why eight
        // calls give five events.
        AuditLog.childLockJournal("  ", "x", "dropped", "t")
        AuditLog.childLockJournal(dev, " / ", "dropped", "t")
        // A click keeps the given screen name as its page and is typed android_click, not
        // android_flow.
        AuditLog.click("Home-$dev", "unlock_button")
        // Prompts sending now instead of waiting for the debounce.
        AuditLog.onNetworkMaybeAvailable()
        awaitMain("5 events") { audit { dev in it.s("page").orEmpty() }.size == 5 }
        val got = audit { dev in it.s("page").orEmpty() }
        assertEquals(
            listOf("/wlock/device/$dev/screen_locked", "/wlock/device/$dev/child_warning_1min_before_lock",
                "/wlock/device/$dev/accumulated_bonus_expired_lock", "/wlock/device/$dev/accumulated_bonus_expired_lock", "Home-$dev"),
            got.map { it.s("page") },
        )
        assertEquals(listOf("android_flow", "android_flow", "android_flow", "android_flow", "android_click"), got.map { it.s("event_type") })
        assertEquals(listOf("lock", "pre_lock_warning_1min", "accumulated_bonus_expired_lock", "accumulated_bonus_expired_lock", "unlock_button"), got.map { it.s("target") })
        assertTrue(got.all { it.s("service") == "wlock-android" && it.meta("platform") == "android" && it.s("ts") != null })
        // Only the first four are flow events carrying a source in their metadata.
        assertEquals(listOf("override", "overlay", "watchdog", "check"), got.take(4).map { it.meta("source") })
        // The numbers arrive as strings in the metadata.
        assertEquals(listOf("bonus", "1700000060", "59"), listOf("warning_kind", "target_end_epoch_sec", "remaining_sec").map { got[1].meta(it) })
        assertEquals("2030-01-01T10:00:00Z", got[2].meta("expired_bonus_until"))
        // A null until leaves the key out entirely rather than storing a null.
        assertFalse(got[3].getAsJsonObject("metadata").has("expired_bonus_until"))
    }

    @Test
    fun aFullBatchIsSentAtOnceAndAfterAFailedPostALaterFlushDeliversItInOrder() {
        val dev = "dev-${System.nanoTime()}"
        // Only the first post fails, so the retry below goes through.
        s.failNext("POST /api/audit/client-events")
        // Forty-nine events leave the batch one short of 50.
        repeat(49) { AuditLog.childLockJournal(dev, "e$it", "t", "test") }
        val start = System.nanoTime()
        AuditLog.childLockJournal(dev, "e49", "t", "test")
        awaitMain("failed post") { calls("POST /api/audit/client-events").any { dev in it.body } }
        // The 50th event sent the batch at once, not the 2 s debounce it restarted.
        assertTrue(System.nanoTime() - start < 2_000_000_000)
        // The failed post stored nothing.
        assertTrue(audit { dev in it.s("page").orEmpty() }.isEmpty())
        AuditLog.onNetworkMaybeAvailable()
        awaitMain("50 events") { audit { dev in it.s("page").orEmpty() }.size == 50 }
        // The retry delivers all 50 in the order they were logged.
        assertEquals((0 until 50).map { "/wlock/device/$dev/e$it" }, audit { dev in it.s("page").orEmpty() }.map { it.s("page") })
        // Two posts: the failed one and its retry, each carrying the whole batch.
        assertEquals(2, calls("POST /api/audit/client-events").count { dev in it.body })
    }

    @Test
    fun anEventLoggedWhileABatchIsPostedLeavesThatPostToFinishAndEachEventIsSentOnce() {
        val dev = "dev-${System.nanoTime()}"
        // Holds each response for a second, so e1 is logged while e0's post is still open.
        s.slowMs = 1_000
        AuditLog.childLockJournal(dev, "e0", "t", "test")
        AuditLog.onNetworkMaybeAvailable()
        awaitMain("post under way") { calls("POST /api/audit/client-events").any { dev in it.body } }
        s.slowMs = 0
        AuditLog.childLockJournal(dev, "e1", "t", "test")
        awaitMain("e1") { audit { it.s("page") == "/wlock/device/$dev/e1" }.isNotEmpty() }
        // Each page appears once, so e0 was not sent again alongside e1.
        assertEquals(listOf("e0", "e1").map { "/wlock/device/$dev/$it" }, audit { dev in it.s("page").orEmpty() }.map { it.s("page") })
    }

    @Test
    fun forensicRowsFlushAsAuditEventsAndOnlyChildKindsMirrorToTheEventLog() = runBlocking {
        // Setup leaves debug events off; this test turns them on.
        WlockUsageDebugLog.applyServerFlags(debugEventsEnabled = true, logcatMirror = false)
        // Emptied so the appendix below holds only this test's lines.
        WlockClientEventLog.clear()
        // Fields end up nested under detail.detail, as the assertion on credited shows.
        PauseBonusForensicLog.record(app, "pause_online_ok", trigger = "home", fields = mapOf("credited" to 7))
        PauseBonusForensicLog.recordTap(app, "overlay")
        PauseBonusForensicLog.record(app, "pending_pause_sync_ok", fields = mapOf("client_activated_at" to "t1"))
        PauseBonusForensicLog.record(app, "pause_offline_apply")
        // flushPending suspends until the post is done, so results are read right after it without
        // awaitMain.
        PauseBonusForensicLog.flushPending(app)
        val did = DeviceId.forServer(app)
        val got = audit { it.s("tag") == "PauseBonusForensic" }
        assertEquals(listOf("pause_online_ok", "pause_bonus_tap", "pending_pause_sync_ok", "pause_offline_apply"), got.map { it.s("message") })
        assertTrue(got.all { it.s("source") == "android_flow" && it.s("app_version") == "wlock-android" && it.s("client_event_at") != null })
        val d = got[0].getAsJsonObject("detail")
        assertEquals(listOf("pause_online_ok", "home", did), listOf("forensic_kind", "forensic_source", "device_id").map { d.get(it).asString })
        assertEquals(7, d.getAsJsonObject("detail").get("credited").asInt)
        // A row recorded without fields has no nested detail object.
        assertFalse(got[3].getAsJsonObject("detail").has("detail"))
        PauseBonusForensicLog.flushPending(app)
        // The second flush sends nothing, because a successful flush empties the spool.
        assertEquals("spool cleared after success", 1, calls("POST /api/audit/client-events").count { "PauseBonusForensic" in it.body })

        val log = WlockClientEventLog.formatAppendix()
        // A mirrored line reads PAUSE_BONUS, the kind, src=, dev=, then the fields after a bar.
        assertTrue(log, "PAUSE_BONUS pause_online_ok src=home dev=$did | credited=7" in log)
        assertTrue(log, "PAUSE_BONUS pause_bonus_tap src=overlay" in log && "PAUSE_BONUS pause_offline_apply" in log)
        // This kind is recorded and sent to the server but does not appear in the appendix.
        assertFalse(log, "pending_pause_sync_ok" in log)
    }

    @Test
    fun aRowRecordedWhileTheSpoolIsPostedStaysForTheNextFlush() = runBlocking {
        PauseBonusForensicLog.record(app, "pending_pause_sync_ok")
        s.slowMs = 1_000
        val flush = launch(Dispatchers.IO) { PauseBonusForensicLog.flushPending(app) }
        awaitMain("post under way") { calls("POST /api/audit/client-events").any { "PauseBonusForensic" in it.body } }
        PauseBonusForensicLog.record(app, "pending_pause_sync_failed")
        flush.join()
        s.slowMs = 0
        PauseBonusForensicLog.flushPending(app)
        // The first row was not resent and the second was not lost with the spool the first flush
        // sent.
        assertEquals(listOf("pending_pause_sync_ok", "pending_pause_sync_failed"), audit { it.s("tag") != null }.map { it.s("message") })
    }

    @Test
    fun failedFlushKeepsTheSpoolCappedToTheNewest80() = runBlocking {
        repeat(85) { PauseBonusForensicLog.record(app, "pending_pause_sync_failed", fields = mapOf("n" to it)) }
        s.failNext("POST /api/audit/client-events")
        // The failed flush stores nothing but keeps the spool for the next flush.
        PauseBonusForensicLog.flushPending(app)
        assertTrue(audit { it.s("tag") != null }.isEmpty())
        PauseBonusForensicLog.flushPending(app)
        val got = audit { it.s("tag") != null }
        // The 85 rows shrink to 80, so rows 0 to 4 are gone. The values are compared as doubles,
        // so the check holds whether n comes back as 5 or 5.0.
        assertEquals((5 until 85).map { it.toDouble() }, got.map { it.getAsJsonObject("detail").getAsJsonObject("detail").get("n").asDouble })
    }
}
