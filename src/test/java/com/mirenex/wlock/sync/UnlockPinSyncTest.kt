/*
 * Tests UnlockPinSync. runRedeemUnlockPin redeems a typed PIN on the server. On a server error, a
 * timeout or no network, it redeems against the PINs stored on the device instead.
 * drainPendingQueueUnsafe later sends the locally redeemed PINs to the server in order. Codes are
 * compared by their digits only. An online redemption takes the server's until and drops the PIN
 * from the local copy. A local one extends the running unlock by the PIN's minutes (at least one),
 * removes the PIN locally and queues it.
 */
package com.mirenex.wlock.sync

import com.google.gson.JsonParser
import com.mirenex.wlock.SyncTestSupport
import com.mirenex.wlock.network.models.UnlockPinItem
import com.mirenex.wlock.sync.UnlockPinSync.RunResult
import java.time.Duration
import java.time.Instant
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class UnlockPinSyncTest : SyncTestSupport() {

    private val local get() = UnlockPinLocalStore(app)
    private val queue get() = PendingUnlockPinStore(app)

    /**
     * Runs one redemption on the test thread with the shared device id and cache.
     */
    private fun redeem(code: String) = runBlocking { UnlockPinSync.runRedeemUnlockPin(app, did, cache, code) }

    /**
     * Runs the queue drain directly. It returns true only once the queue is empty.
     */
    private fun drain() = runBlocking { UnlockPinSync.drainPendingQueueUnsafe(app, did) }

    /**
     * Parses the cached until for the time comparisons below.
     */
    private fun untilInCache() = Instant.parse(cache.loadState()!!.tempUnlockUntil)

    @Test
    fun onlineRedeemTakesTheServerUntilAndDropsTheLocalCopy() {
        val pin = server.addPin(did, "123456", 15)
        seedChild()
        // The local copy holds the server's PIN plus an unrelated one, so the test can check that
        // only the redeemed PIN is dropped.
        local.replaceAll(listOf(UnlockPinItem(pin.id, pin.code, 15), UnlockPinItem(99, "555", 5)))
        // Dashes and spaces in the typed code are stripped, and the server receives "123456".
        assertEquals(RunResult.OnlineOk, redeem("12-34 56"))
        assertEquals(device.until.toString(), cache.loadState()!!.tempUnlockUntil)
        // The new window lasts about the PIN's 15 minutes from now.
        assertTrue(Duration.between(Instant.now(), untilInCache()).seconds in 14 * 60L..15 * 60L)
        assertTrue(device.pins.isEmpty())
        assertEquals(listOf(99L), local.loadPins().map { it.id })
        assertEquals("123456", JsonParser.parseString(calls("unlock-pins/redeem").single().body).asJsonObject["code"].asString)
    }

    @Test
    fun rejectionsAreFinalWhileServerErrorsTimeoutsAndIoRedeemLocally() {
        seedChild()
        local.replaceAll(listOf(UnlockPinItem(1, "11-22", 20), UnlockPinItem(2, "3344", 0)))
        val running = inMinutes(10)
        saveCache(balance = 0, until = running, fromAccumulated = false)
        // "--" has no digits, so it fails as an empty code.
        assertEquals(RunResult.Failed("Введите код"), redeem("--"))
        // The stand-in knows none of these codes: 404 is final even though the code is on the device.
        assertEquals(RunResult.Failed("Неверный или уже использованный PIN"), redeem("1122"))
        assertEquals(running, untilInCache())

        // Digits only on both sides: "1122" finds "11-22", "33 44" finds "3344"; each extends the running unlock.
        server.failNext("redeem", status = 502)
        assertEquals(RunResult.OfflineOk, redeem("1122"))
        assertEquals(running.plusSeconds(20 * 60), untilInCache())
        server.offline = true
        assertEquals(RunResult.OfflineOk, redeem("33 44"))
        server.offline = false
        // A zero duration still gives one minute.
        assertEquals(running.plusSeconds(21 * 60), untilInCache())
        // Both local PINs are used up, so the fallback finds no match and the local store is
        // empty.
        server.failNext("redeem", 2, 408)
        assertEquals(
            RunResult.Failed("Код не найден на устройстве. Нужна синхронизация с сервером или проверьте ввод."),
            redeem("1122"),
        )
        assertTrue(local.loadPins().isEmpty())
        local.replaceAll(listOf(UnlockPinItem(3, "--", 1)))
        // Codes with no digits never match each other.
        assertNull(local.findByCodeNormalized("-"))
        // Empties the queue by peeking and removing. Both local redemptions were queued in order,
        // each with its code as stored.
        val queued = generateSequence { queue.peekFirst()?.also { queue.removeFirst() } }.toList()
        assertEquals(listOf(PendingUnlockPinEntry(1, "11-22"), PendingUnlockPinEntry(2, "3344")), queued)
    }

    @Test
    fun queueDrainsInOrderAndStopsOnTheFirstFailure() {
        seedChild()
        val a = server.addPin(did, "1111", 5)
        val c = server.addPin(did, "3333", 7)
        // Pin 99 is gone on the server, which answers success=false: the drain stops there and drops it.
        listOf(PendingUnlockPinEntry(a.id, a.code), PendingUnlockPinEntry(99, "9999"), PendingUnlockPinEntry(c.id, c.code)).forEach(queue::enqueue)
        // Pin a redeems. Pin 99 gets success=false, so it is dropped and the drain stops with pin
        // c still queued.
        assertFalse(drain())
        assertEquals(listOf(c.id), device.pins.map { it.id })
        assertEquals(PendingUnlockPinEntry(c.id, c.code), queue.peekFirst())

        // A 500 keeps pin c at the head of the queue and returns false.
        server.failNext("redeem", status = 500)
        assertFalse(drain())
        assertEquals(listOf(c.id), device.pins.map { it.id })
        // The retry redeems pin c and empties the queue, so the drain returns true.
        assertTrue(drain())
        assertFalse(queue.hasPending())
        assertTrue(device.pins.isEmpty())
        val sent = calls("unlock-pins/redeem").map { JsonParser.parseString(it.body).asJsonObject }
        // Pin c appears twice because the 500 attempt was sent too.
        assertEquals(listOf("1111", "9999", "3333", "3333"), sent.map { it["code"].asString })
        assertEquals(listOf(a.id, 99L, c.id, c.id), sent.map { it["pin_id"].asLong })
        // A 4xx refusal is final too: the entry is dropped.
        queue.enqueue(PendingUnlockPinEntry(7, "7777"))
        // A 404 drops the entry instead of keeping it for a retry.
        server.failNext("redeem", status = 404)
        assertFalse(drain())
        assertFalse(queue.hasPending())
    }
}
