/*
 * Tests UseAccumulatedSync. runUseAccumulated spends accumulated minutes online and opens a server
 * window. Client errors fail with a message taken from the cache or the server. On a server error,
 * a timeout or no network, it falls back to applyOfflineAndEnqueue. That path checks, in order,
 * the cache, sleep, the balance and the daily limit. It then spends the least of the request, the
 * balance and the rest of the day, extends the local window and queues the spend.
 * drainPendingQueue sends queued spends in order as deduct_only requests. It skips during sleep,
 * waits while a window still runs, and stops at the first failure.
 */
package com.mirenex.wlock.sync

import com.google.gson.JsonParser
import com.mirenex.wlock.SyncTestSupport
import com.mirenex.wlock.repository.DeviceRepository
import com.mirenex.wlock.sync.UseAccumulatedSync.OfflineApplyResult
import com.mirenex.wlock.sync.UseAccumulatedSync.RunResult
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class UseAccumulatedSyncTest : SyncTestSupport() {

    private val queue get() = PendingUseAccumulatedStore(app)

    /**
     * One online attempt, with the offline fallback, for the given number of minutes.
     */
    private fun use(minutes: Int) = runBlocking { UseAccumulatedSync.runUseAccumulated(app, did, cache, minutes) }

    /**
     * The offline path alone. It needs no server.
     */
    private fun spendOffline(minutes: Int) = UseAccumulatedSync.applyOfflineAndEnqueue(app, cache, minutes)

    /**
     * Sends the queue. It returns true only when nothing is left to send or the drain is skipped.
     */
    private fun drain() = runBlocking { UseAccumulatedSync.drainPendingQueue(app, did) }

    private fun untilInCache() = Instant.parse(cache.loadState()!!.tempUnlockUntil)

    @Test
    fun onlineSpendOpensTheServerWindowAndMirrorsItInTheCache() {
        seedChild { balance = 30 }
        // The server balance drops from 30 to 20, and the cache mirrors the server's until and
        // balance.
        assertEquals(RunResult.OnlineOk, use(10))
        assertEquals(20, device.balance)
        val c = cache.loadState()!!
        assertEquals(device.until.toString(), c.tempUnlockUntil)
        assertEquals(20, c.accumulatedMinutes)
        assertEquals(10, c.accumulatedUsedTodayMinutes)
        assertTrue(c.tempUnlockFromAccumulated)
        // An online spend opens a window, so it is not sent as deduct_only.
        assertFalse(JsonParser.parseString(calls("use-accumulated").single().body).asJsonObject["deduct_only"].asBoolean)
        assertFalse(queue.hasPending())
    }

    @Test
    fun clientErrorsAreFinalWhileServerErrorsTimeoutsAndIoSpendOffline() {
        seedChild { balance = 8 }
        // The stand-in refuses 20 of 8 minutes with 400; the reason is told from the cache.
        assertEquals(
            RunResult.Failed("Доступно только 8 мин. Недостаточно накопленных минут на счёте. Можно активировать: 8 мин."),
            use(20),
        )
        // 0 minutes: the cache explains nothing, so the server's own reason is shown.
        assertEquals(RunResult.Failed("Число минут должно быть больше нуля"), use(0))
        server.failNext("use-accumulated", status = 403, body = """{"detail":"sleep"}""")
        // The server's "sleep" detail is shown as a local message about sleep time.
        assertEquals(RunResult.Failed("Во время сна нельзя использовать накопленное время."), use(2))
        assertFalse(queue.hasPending())
        // None of the refusals queued a spend or opened a window.
        assertNull(cache.loadState()!!.tempUnlockUntil)

        // Start time for measuring how far the three offline windows stack.
        val start = Instant.now()
        // OkHttp itself repeats a request answered 408 once, so the app sees the second 408.
        for (fail in listOf({ server.failNext("use-accumulated", status = 500) }, { server.failNext("use-accumulated", 2, 408) }, { server.offline = true })) {
            fail()
            // Each fallback spends 2 minutes locally, taking the cached balance from 8 down to 2.
            assertEquals(RunResult.OfflineOk(2), use(2))
        }
        server.offline = false
        // The drain holds the spends back while their window runs; the check then keeps that window and takes them off the server's 8.
        assertFalse(drain())
        // The check must keep the local window and subtract the 6 queued minutes from the server's
        // 8.
        runBlocking { DeviceRepository(cache).checkAndCache(app, did) }
        assertEquals(listOf(2, 2, 2), queue.loadList().map { it.minutes })
        // 8 on the server minus 6 queued gives 2.
        assertEquals(2, cache.loadState()!!.accumulatedMinutes)
        assertEquals(8, device.balance)
        // Each offline spend stacks on the window the one before opened.
        val stacked = Duration.between(start, untilInCache()).toSeconds()
        // Three spends of 2 minutes stack to about 6 minutes after start. A few seconds of slack
        // cover the test's run time.
        assertTrue("window $stacked s", stacked in 6 * 60L..6 * 60L + 5)
    }

    @Test
    fun offlineSpendChecksCacheThenSleepThenBalanceThenDailyLimit() {
        assertEquals(OfflineApplyResult.NoCache, spendOffline(5))
        // Balance 0 and the day used up, but sleep is reported first because it is checked before
        // both.
        saveCache(balance = 0, limit = 10, used = 10, sleep = true)
        assertEquals(OfflineApplyResult.SleepBlocked, spendOffline(5))
        saveCache(balance = 0, limit = 10, used = 10)
        // No balance is reported before the daily limit, which is also reached here.
        assertEquals(OfflineApplyResult.NoBalance, spendOffline(5))
        saveCache(balance = 30, limit = 10, used = 10)
        // Balance is present, but 10 of 10 minutes are used, so the limit blocks the spend.
        assertEquals(OfflineApplyResult.DailyLimitReached, spendOffline(5))
        assertFalse(queue.hasPending())
        assertNull(cache.loadState()!!.tempUnlockUntil)
    }

    @Test
    fun offlineSpendIsTheLeastOfRequestBalanceAndDayRemainderAndANewDayStartsAtZero() {
        val today = LocalDate.now().toString()
        // (balance, limit, used today, requested) to the expected spend
        val cases = listOf(listOf(30, 60, 50, 3) to 3, listOf(5, 60, 50, 20) to 5, listOf(30, 60, 50, 20) to 10)
        for ((c, spent) in cases) {
            saveCache(balance = c[0], limit = c[1], used = c[2])
            // Success carries the spent minutes and the balance left after them.
            assertEquals(OfflineApplyResult.Success(spent, c[0] - spent), spendOffline(c[3]))
            assertEquals(c[2] + spent, cache.loadState()!!.accumulatedUsedTodayMinutes)
        }
        // Each successful offline spend is queued in order.
        assertEquals(listOf(3, 5, 10), queue.loadList().map { it.minutes })
        // Yesterday's 50 used minutes do not count today.
        saveCache(balance = 30, limit = 60, used = 50, usedDate = LocalDate.now().minusDays(1).toString())
        // Yesterday's date resets used today to 0, so 20 of 60 fits. The balance goes from 30 to
        // 10.
        assertEquals(OfflineApplyResult.Success(20, 10), spendOffline(20))
        val c = cache.loadState()!!
        assertEquals(20, c.accumulatedUsedTodayMinutes)
        // The used-today date moves to today.
        assertEquals(today, c.accumulatedUsedTodayDate)
    }

    @Test
    fun queueDrainsInOrderAsDeductionsAndStopsOnTheFirstFailure() {
        seedChild { balance = 30 }
        listOf(5 to "t1", 7 to "t2", 3 to "t3").forEach { (m, at) -> queue.enqueue(m, at) }
        // Sleep time skips the drain; a bonus window opened offline and still running holds the queue back.
        saveCache(balance = 15, sleep = true)
        // Sleep skips the drain, which counts as done but sends nothing.
        assertTrue(drain())
        saveCache(balance = 15, until = inMinutes(5))
        // A window still running 5 minutes ahead holds the queue back, so the drain returns false.
        assertFalse(drain())
        assertTrue(calls("use-accumulated").isEmpty())

        // The window ended a minute ago, so the drain goes ahead.
        saveCache(balance = 15, until = inMinutes(-1))
        server.failNext("use-accumulated", status = 500)
        assertFalse(drain())
        // A 500 on the first spend stops the drain with the whole queue intact, and the server
        // balance stays at 30.
        assertEquals(listOf(5, 7, 3), queue.loadList().map { it.minutes })
        assertEquals(30, device.balance)

        assertTrue(drain())
        assertFalse(queue.hasPending())
        // 5 + 7 + 3 = 15 are deducted from 30. No window opens because the spends are deduct_only.
        assertEquals(15, device.balance)
        assertNull(device.until)
        // More than the server's 15 left: it answers success=false and the spend stays queued.
        queue.enqueue(20, "t4")
        assertFalse(drain())
        // 20 exceeds the remaining 15. The server answers success=false and the spend stays
        // queued.
        assertEquals(listOf(20), queue.loadList().map { it.minutes })
        val sent = calls("use-accumulated").map { JsonParser.parseString(it.body).asJsonObject }
        assertEquals(listOf(5, 5, 7, 3, 20), sent.map { it["minutes"].asInt })
        // Each spend carries the time it was made. "t1" appears twice because the 500 attempt was
        // sent too.
        assertEquals(listOf("t1", "t1", "t2", "t3", "t4"), sent.map { it["client_activated_at"].asString })
        assertTrue(sent.all { it["deduct_only"].asBoolean })
    }
}
