/*
 * Checks that CacheService stores and reloads the cached device state and that DeviceRepository
 * decides the offline mode from it. Each time is a Tokyo wall-clock time on one fixed day built by
 * at, so the cached zone and the instant checked agree. The save helper fixes one policy, 42
 * accumulated minutes and the Tokyo zone, and varies only the unlock, block, schedule, sleep and
 * preserve inputs.
 */
package com.mirenex.wlock.cache

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.mirenex.wlock.network.models.AppPolicy
import com.mirenex.wlock.repository.DeviceRepository
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.time.Instant
import java.time.ZoneId
import java.time.ZonedDateTime

/**
 * Robolectric supplies the application context whose SharedPreferences the cache writes.
 */
@RunWith(RobolectricTestRunner::class)
class CacheServiceTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()
    private val cache = CacheService(ctx)
    private val repo = DeviceRepository(cache)
    private val tokyo = ZoneId.of("Asia/Tokyo")
    /**
     * Tokyo is UTC+9, so at(23, 0) is 14:00 UTC.
     */
    private fun at(h: Int, m: Int) = ZonedDateTime.of(2025, 1, 10, h, m, 0, 0, tokyo).toInstant()

    private fun save(
        until: String? = null, block: Boolean = false, schedule: List<String> = emptyList(),
        sleep: Pair<String?, String?> = null to null, preserve: Boolean = false, fromPin: Boolean = false,
    ) = cache.saveState(
        serverBlock = block, policies = listOf(AppPolicy(appPath = "com.game", limitSeconds = 600)),
        schedule = schedule, tempUnlockUntil = until, serverTime = "2025-01-10T00:00:00Z", accumulatedMinutes = 42,
        sleepTimeStart = sleep.first, sleepTimeEnd = sleep.second, tempUnlockFromPin = fromPin,
        timezone = "Asia/Tokyo", preserveLocalTempUnlock = preserve,
    )

    @Test
    fun savedStateGivesOfflineCheckAndServerContact() {
        // An empty cache loads as null and reports no server contact as 0.
        assertNull(cache.loadState())
        assertEquals(0L, cache.getLastSuccessfulServerContactMs())
        save(until = "2025-01-10T21:30:00", schedule = listOf("08:00-09:00"), sleep = "22:00" to "07:00")
        // At 21:00 the 21:30 unlock is live, and 21:00 is outside both the 22:00–07:00 sleep
        // window and the 08:00–09:00 schedule.
        val r = repo.buildOfflineCheckResponse(cache.loadState()!!, at(21, 0))
        assertEquals("unlocked", r.deviceMode)
        assertEquals(42, r.accumulatedMinutes)
        assertEquals("com.game", r.appsPolicies.single().appPath)
        assertEquals(600, r.appsPolicies.single().limitSeconds)
        assertFalse(r.isSleepTime)
        // the local until is read in the cached zone: 21:30 Tokyo has passed at 21:31
        assertEquals("locked", repo.buildOfflineCheckResponse(cache.loadState()!!, at(21, 31)).deviceMode)
        // At 23:00 the device is inside the 22:00–07:00 window, so the mode is sleep.
        val sleep = repo.buildOfflineCheckResponse(cache.loadState()!!, at(23, 0))
        assertEquals("sleep", sleep.deviceMode)
        assertTrue(sleep.isSleepTime)
        val before = System.currentTimeMillis()
        cache.recordSuccessfulServerContact()
        // The stored contact time falls between two clock readings taken around the call.
        assertTrue(cache.getLastSuccessfulServerContactMs() in before..System.currentTimeMillis())
    }

    @Test
    fun sleepWindowBoundsAndMidnight() {
        fun sleep(s: String?, e: String?, h: Int, m: Int) = cache.isSleepTime(s, e, at(h, m), tokyo)
        // The start is inclusive and the end exclusive. A start later than the end wraps past
        // midnight, so 06:59 is inside and 07:00 is outside.
        assertTrue(sleep("22:00", "07:00", 22, 0))
        assertTrue(sleep("22:00", "07:00", 6, 59))
        assertFalse(sleep("22:00", "07:00", 7, 0))
        assertFalse(sleep("22:00", "07:00", 21, 59))
        assertTrue(sleep("13:00", "15:00", 13, 0))
        assertFalse(sleep("13:00", "15:00", 15, 0))
        assertFalse(sleep("13:00", "15:00", 23, 0))
        // Equal start and end never count as sleep.
        assertFalse(sleep("22:00", "22:00", 22, 0))
        // A blank or unreadable start gives false rather than an error.
        assertFalse(sleep(" ", "07:00", 23, 0))
        assertFalse(sleep("late", "07:00", 23, 0))
        // 23:00 in Tokyo is 14:00 UTC: the zone decides
        assertFalse(cache.isSleepTime("22:00", "07:00", at(23, 0), ZoneId.of("UTC")))
    }

    @Test
    fun deviceModeOrderSleepBonusBlockSchedule() {
        val sched = listOf("10:00-12:00", "18:00-19:00")
        fun mode(block: Boolean, until: String?, h: Int, schedule: List<String> = sched) =
            repo.resolveDeviceMode(
                CachedState(block, emptyList(), schedule, until, "", 0, "22:00", "07:00", false,
                    timezone = "Asia/Tokyo", timestamp = 1), at(h, 30))
        // At 23:30 the sleep window wins over an unlock that lasts until 09:00 Tokyo the next day.
        assertEquals("sleep", mode(false, "2025-01-11T00:00:00Z", 23))
        // At 19:30 an unlock until 20:00 Tokyo wins over the server block.
        assertEquals("unlocked", mode(true, "2025-01-10T20:00:00+09:00", 19))
        // The same block with the unlock ended at 19:00 gives locked.
        assertEquals("locked", mode(true, "2025-01-10T19:00:00+09:00", 19))
        // 11:30 falls inside the 10:00–12:00 entry, and the mode is unlocked.
        assertEquals("unlocked", mode(false, null, 11))
        // At 13:30, outside both entries, an unreadable until grants no unlock, so the mode is
        // locked.
        assertEquals("locked", mode(false, "bad", 13))
        // With an empty schedule and no block, 13:30 is unlocked.
        assertEquals("unlocked", mode(false, null, 13, emptyList()))
        // unknown zone falls back to the system zone instead of failing
        assertEquals(ZoneId.systemDefault(), DeviceRepository.effectiveZoneForTimezone("Mars/Base"))
    }

    @Test
    fun preserveLocalTempUnlockKeepsOnlyLaterLiveWindow() {
        val later = Instant.now().plusSeconds(3600).toString()
        val sooner = Instant.now().plusSeconds(600).toString()
        save(until = later, fromPin = true)
        // A preserving save with a sooner until keeps the stored later one and its PIN flag.
        save(until = sooner, preserve = true)
        assertEquals(later, cache.loadState()!!.tempUnlockUntil)
        assertTrue(cache.loadState()!!.tempUnlockFromPin)
        // Without preserve, the new until and the default PIN flag replace the stored values.
        save(until = sooner)
        assertEquals(sooner, cache.loadState()!!.tempUnlockUntil)
        assertFalse(cache.loadState()!!.tempUnlockFromPin)
        save(until = Instant.now().minusSeconds(60).toString())
        // The stored until had already passed, so preserving keeps nothing and the null is saved.
        save(until = null, preserve = true)
        assertNull(cache.loadState()!!.tempUnlockUntil)
    }

    @Test
    fun omittedArgsKeepStoredValuesAndNullLimitClears() {
        cache.saveState(false, emptyList(), emptyList(), null, "t", 1, null, null, sleepSessionKey = "s1",
            timezone = "Asia/Tokyo", accumulatedDailyLimitMinutes = 60, accumulatedUsedTodayMinutes = 15,
            accumulatedUsedTodayDate = "2025-01-10")
        // Named arguments left out keep their stored values, while the positional balance 2
        // replaces 1.
        cache.saveState(false, emptyList(), emptyList(), null, "t", 2, null, null)
        var s = cache.loadState()!!
        assertEquals(listOf("s1", "Asia/Tokyo", "2025-01-10"), listOf(s.sleepSessionKey, s.timezone, s.accumulatedUsedTodayDate))
        assertEquals(listOf(60, 15, 2), listOf(s.accumulatedDailyLimitMinutes, s.accumulatedUsedTodayMinutes, s.accumulatedMinutes))
        // Passing null explicitly clears the limit, unlike leaving the argument out.
        cache.saveState(false, emptyList(), emptyList(), null, "t", 2, null, null, accumulatedDailyLimitMinutes = null)
        assertNull(cache.loadState()!!.accumulatedDailyLimitMinutes)
        // unreadable stored JSON reads as empty, not as a crash
        ctx.getSharedPreferences("wlock_cache", Context.MODE_PRIVATE).edit().putString("policies_json", "{oops").commit()
        assertEquals(emptyList<AppPolicy>(), cache.loadState()!!.policies)
    }

    @Test
    fun clearTempUnlockAfterPauseLeavesAnEmptyCacheEmpty() {
        // Clearing an unlock on an empty cache does not create a state.
        cache.clearLocalTempUnlockAfterPauseOnServer()
        assertNull(cache.loadState())
    }
}
