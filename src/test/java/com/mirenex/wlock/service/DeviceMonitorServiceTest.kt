package com.mirenex.wlock.service

import com.mirenex.wlock.SyncTestSupport
import com.mirenex.wlock.debug.WlockUsageDebugLog
import com.mirenex.wlock.network.models.UnlockPinItem
import com.mirenex.wlock.repository.DeviceRepository
import com.mirenex.wlock.sync.PendingPauseBonusStore
import com.mirenex.wlock.sync.PendingUnlockPinEntry
import com.mirenex.wlock.sync.PendingUnlockPinStore
import com.mirenex.wlock.sync.PendingUseAccumulatedStore
import com.mirenex.wlock.sync.UnlockPinLocalStore
import com.mirenex.wlock.sync.WlockNetworkSync
import java.time.Duration
import java.time.Instant
import kotlinx.coroutines.Job
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.withLock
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

    @Test
    fun reportDrainsTheQueuesInOrderUnderTheMutexThenAppliesTheCheck() {
        login("kid")
        device.child = "kid"
        device.balance = 30
        device.debugEventsEnabled = true
        val queuedPin = server.addPin(did, "1111", 5)
        val freshPin = server.addPin(did, "2222", 10)
        PendingUseAccumulatedStore(app).enqueue(4, "2020-01-01T00:00:00Z")
        PendingUnlockPinStore(app).enqueue(PendingUnlockPinEntry(queuedPin.id, queuedPin.code))
        PendingPauseBonusStore(app).markNeedsServerPause("2020-01-01T00:00:00Z")

        val job = runBlocking {
            WlockNetworkSync.mutex.withLock {
                val j = DeviceMonitorService.requestImmediateStatusReport(app)
                Thread.sleep(300)
                assertEquals(emptyList<String>(), deviceActions())
                j
            }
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
        assertTrue(WlockUsageDebugLog.isDebugEventsEnabled())
    }

    @Test
    fun bonusWatchdogReportsWhenTheWindowEnds() {
        login("kid")
        device.child = "kid"
        device.serverBlock = true
        val until = inMinutes(0, 3)
        device.until = until
        device.fromAccumulated = true
        runBlocking { DeviceRepository(cache).checkAndCache(app, did) }
        assertEquals("unlocked", cache.loadState()!!.deviceMode)

        val replaced = DeviceMonitorService.requestScheduleBonusWatchdog(app, inMinutes(30).toString())
        val job = DeviceMonitorService.requestScheduleBonusWatchdog(app, until.toString())
        assertTrue(replaced.isCancelled)
        Thread.sleep((Duration.between(Instant.now(), until).toMillis() - 400).coerceAtLeast(0))
        assertEquals(listOf("check"), deviceActions())
        join(job)
        assertFalse(Instant.now().isBefore(until))
        assertEquals(listOf("check", "check"), deviceActions())
        val c = cache.loadState()!!
        assertEquals("locked", c.deviceMode)
        assertNull(c.tempUnlockUntil)
    }
}
