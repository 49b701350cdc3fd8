package com.mirenex.wlock.service

import com.mirenex.wlock.SyncTestSupport
import com.mirenex.wlock.audit.AuditLog
import com.mirenex.wlock.awaitMain
import com.mirenex.wlock.debug.WlockUsageDebugLog
import com.mirenex.wlock.network.models.UnlockPinItem
import com.mirenex.wlock.repository.DeviceRepository
import com.mirenex.wlock.sync.PendingPauseBonusStore
import com.mirenex.wlock.sync.PendingUnlockPinEntry
import com.mirenex.wlock.sync.PendingUnlockPinStore
import com.mirenex.wlock.sync.PendingUseAccumulatedStore
import com.mirenex.wlock.sync.UnlockPinLocalStore
import com.mirenex.wlock.sync.WlockNetworkSync
import java.time.Instant
import kotlinx.coroutines.Job
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DeviceMonitorServiceTest : SyncTestSupport() {

    private fun deviceActions() = synchronized(server) {
        server.calls.map { it.path.removePrefix("/api/wlock/devices/$did/") }
            .filter { !it.startsWith("/") && it != "logs" }
    }

    private fun join(job: Job) = runBlocking { withTimeout(15_000) { job.join() } }

    /** Where the last call matching [pattern] (in "METHOD path body") stands among the stand-in's calls; -1 if none. */
    private fun lastCall(pattern: String) = synchronized(server) {
        server.calls.indexOfLast { Regex(pattern).containsMatchIn("${it.method} ${it.path} ${it.body}") }
    }

    @Test
    fun reportDrainsTheQueuesInOrderUnderTheMutexThenAppliesTheCheckThenFlushesTheLogs() {
        login("kid")
        device.child = "kid"
        device.balance = 30
        device.debugEventsEnabled = true
        val queuedPin = server.addPin(did, "1111", 5)
        val freshPin = server.addPin(did, "2222", 10)
        PendingUseAccumulatedStore(app).enqueue(4, "2020-01-01T00:00:00Z")
        PendingUnlockPinStore(app).enqueue(PendingUnlockPinEntry(queuedPin.id, queuedPin.code))
        PendingPauseBonusStore(app).markNeedsServerPause("2020-01-01T00:00:00Z")
        // The first audit and debug posts fail, so their own retries wait 5 s; the drain's upload of its log line
        // fails too, so only the report's flush can deliver it.
        for (p in listOf("client-events", "debug-events", "/logs")) server.failNext(p)
        WlockUsageDebugLog.applyServerFlags(debugEventsEnabled = true, logcatMirror = false)
        WlockUsageDebugLog.event(app, "probe")
        runBlocking { WlockUsageDebugLog.drainAllPendingToServer() }
        AuditLog.childLockJournal(did, "probe", "t", "test")
        AuditLog.onNetworkMaybeAvailable()
        awaitMain("failed audit post") { lastCall("client-events.*probe") >= 0 }

        val start = System.nanoTime()
        val job = synchronized(server) {
            val j = DeviceMonitorService.requestImmediateStatusReport(app)
            // The stand-in holds the report's first call: the report must hold the network mutex by then.
            awaitMain("report holds the mutex") { WlockNetworkSync.mutex.isLocked }
            j
        }
        join(job)
        // The pause went out after the PIN opened its window and before the check, which then saw no window.
        assertEquals(listOf("use-accumulated", "unlock-pins/redeem", "pause-bonus", "check"), deviceActions())
        val c = cache.loadState()!!
        assertEquals(26, c.accumulatedMinutes)
        assertNull(c.tempUnlockUntil)
        assertFalse(PendingUseAccumulatedStore(app).hasPending() || PendingUnlockPinStore(app).hasPending())
        assertNull(PendingPauseBonusStore(app).pendingClientActivatedAt())
        assertEquals(listOf(UnlockPinItem(freshPin.id, "2222", 10)), UnlockPinLocalStore(app).loadPins())

        // Each flush reaches the stand-in after the check: forensic, debug and remote logs by the report's end,
        // the audit event (sent 400 ms later) well before its retry could have sent it.
        val check = lastCall("GET .*/check")
        for (p in listOf("client-events.*PauseBonusForensic", "debug-events.*probe", "/logs .*DRAIN")) assertTrue(p, lastCall(p) > check)
        assertTrue(did in server.remoteLogs)
        awaitMain("audit flush") { lastCall("client-events.*probe") > check }
        assertTrue(System.nanoTime() - start < 4_500_000_000)
    }

    @Test
    fun bonusWatchdogReportsWhenTheWindowEnds() {
        login("kid")
        device.child = "kid"
        device.serverBlock = true
        device.debugEventsEnabled = true
        val until = inMinutes(0, 3)
        device.until = until
        device.fromAccumulated = true
        runBlocking { DeviceRepository(cache).checkAndCache(app, did) }
        assertEquals("unlocked", cache.loadState()!!.deviceMode)

        val replaced = DeviceMonitorService.requestScheduleBonusWatchdog(app, inMinutes(30).toString())
        val job = DeviceMonitorService.requestScheduleBonusWatchdog(app, until.toString())
        assertTrue(replaced.isCancelled)
        join(job)
        // Its check came once the window had ended on the server too, and applied the debug flags.
        assertFalse(Instant.now().isBefore(until))
        assertEquals(listOf("check", "check"), deviceActions())
        val c = cache.loadState()!!
        assertEquals("locked", c.deviceMode)
        assertNull(c.tempUnlockUntil)
        assertTrue(WlockUsageDebugLog.isDebugEventsEnabled())
    }
}
