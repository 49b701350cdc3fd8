/*
 * Tests PauseBonusSync.runPauseBonusUnlock, which ends a running bonus window early. Online, it
 * posts pause-bonus with the remaining minutes, mirrors the server's locked state and clears the
 * pending-pause mark. On a server error, a timeout or no network, it closes the window locally. If
 * the minutes came from the accumulated balance, it returns the whole minutes and keeps the mark
 * for a later send. A 409 for a missing window counts as done, while other rejections are final
 * and change nothing.
 */
package com.mirenex.wlock.sync

import com.google.gson.JsonParser
import com.mirenex.wlock.SyncTestSupport
import com.mirenex.wlock.sync.PauseBonusSync.RunResult
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PauseBonusSyncTest : SyncTestSupport() {

    /**
     * Read on each access, so the store reflects what the sync last wrote.
     */
    private val pending get() = PendingPauseBonusStore(app)

    private fun pause() = runBlocking { PauseBonusSync.runPauseBonusUnlock(app, did, cache) }

    @Test
    fun onlinePauseCreditsTheServerAndClearsTheLocalWindow() {
        seedChild {
            balance = 20
            until = inMinutes(10, 30)
            fromAccumulated = true
            serverBlock = true
        }
        // A pending pause is marked first, so the test can show that a successful online pause
        // clears it.
        pending.markNeedsServerPause("2020-01-01T00:00:00Z")
        assertEquals(RunResult.OnlineOk, pause())
        // The body reports 10 remaining minutes, and the server credits them: balance 20 becomes
        // 30.
        assertEquals(10, JsonParser.parseString(calls("pause-bonus").single().body).asJsonObject["remaining_minutes"].asInt)
        assertEquals(30, device.balance)
        val c = cache.loadState()!!
        assertNull(c.tempUnlockUntil)
        assertFalse(c.tempUnlockFromAccumulated)
        assertEquals("locked", c.deviceMode)
        assertNull(pending.pendingClientActivatedAt())
    }

    @Test
    fun serverErrorsTimeoutsAndIoPauseLocallyReturningWholeMinutesOnlyToTheBalance() {
        seedChild()
        // 408 is failed twice because OkHttp repeats a 408 once on its own.
        val failures = listOf({ server.failNext("pause-bonus", status = 500) }, { server.failNext("pause-bonus", 2, 408) }, { server.offline = true })
        for (fail in failures) {
            pending.clear()
            // 15 minutes are used today and 15 are queued, so there is something for the returned
            // minutes to come off.
            saveCache(balance = 20, until = inMinutes(10, 30), used = 15)
            PendingUseAccumulatedStore(app).enqueue(15)
            fail()
            // Ten whole minutes come back. The balance goes from 20 to 30, used today from 15 to
            // 5, and the last queued spend from 15 to 5.
            assertEquals(RunResult.OfflineOk(10), pause())
            server.offline = false
            val c = cache.loadState()!!
            assertNull(c.tempUnlockUntil)
            assertEquals(30, c.accumulatedMinutes)
            assertEquals(5, c.accumulatedUsedTodayMinutes)
            // The pause stays marked, so it can still reach the server later.
            assertNotNull(pending.pendingClientActivatedAt())
        }
        // Each pause took its 10 minutes back off the spend queued last.
        assertEquals(listOf(5, 5, 5), PendingUseAccumulatedStore(app).loadList().map { it.minutes })

        // A window from a PIN gives nothing back.
        saveCache(balance = 20, until = inMinutes(10, 30), fromAccumulated = false)
        // This window came from a PIN (fromAccumulated false), so the offline pause returns 0
        // minutes and the balance and queue stay untouched.
        server.failNext("pause-bonus", status = 503)
        assertEquals(RunResult.OfflineOk(0), pause())
        assertEquals(20, cache.loadState()!!.accumulatedMinutes)
        assertEquals(listOf(5, 5, 5), PendingUseAccumulatedStore(app).loadList().map { it.minutes })
    }

    @Test
    fun noActiveWindowOnTheServerCountsAsDoneWhileOtherRejectionsAreFinal() {
        seedChild()
        saveCache(balance = 20, until = inMinutes(10))
        pending.markNeedsServerPause("2020-01-01T00:00:00Z")
        server.failNext("pause-bonus", status = 403, body = """{"detail":"Пауза недоступна"}""")
        // A 403 is final. Its detail text becomes the failure message, and both the window and the
        // pending mark survive.
        assertEquals(RunResult.Failed("Пауза недоступна"), pause())
        assertNotNull(cache.loadState()!!.tempUnlockUntil)
        assertNotNull(pending.pendingClientActivatedAt())
        // The stand-in has no window and answers 409 no_active_bonus_window.
        assertEquals(RunResult.OnlineOk, pause())
        val c = cache.loadState()!!
        assertNull(c.tempUnlockUntil)
        assertEquals(20, c.accumulatedMinutes)
        assertNull(pending.pendingClientActivatedAt())
    }
}
