/*
 * Checks buildChildUiState and ChildUiState against a CacheService on the Robolectric context:
 * bonus time, daily allowance, sleep window and device status, derived either from the cached
 * check or from a hand-built CheckResponse at a fixed instant. The cached timezone is Asia/Tokyo,
 * so dates and clock times here are computed in that zone.
 */
package com.mirenex.wlock.ui.child

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.mirenex.wlock.cache.CacheService
import com.mirenex.wlock.network.models.CheckResponse
import com.mirenex.wlock.ui.child.ChildUiState.DeviceStatus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter

@RunWith(RobolectricTestRunner::class)
class ChildUiStateTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()
    private val cache = CacheService(ctx)
    private val tokyo = ZoneId.of("Asia/Tokyo")
    /**
     * A used-today date other than this resets the daily count.
     */
    private val today = LocalDate.now(tokyo).toString()

    /**
     * Every save sets a server block and 40 accumulated minutes; only limit, usage, bonus end and
     * sleep window vary between tests.
     */
    private fun save(limit: Int?, used: Int, usedDate: String?, until: String? = null, sleep: Pair<String, String>? = null) =
        cache.saveState(
            serverBlock = true, policies = emptyList(), schedule = emptyList(), tempUnlockUntil = until,
            serverTime = "", accumulatedMinutes = 40, sleepTimeStart = sleep?.first, sleepTimeEnd = sleep?.second,
            timezone = "Asia/Tokyo", accumulatedDailyLimitMinutes = limit, accumulatedUsedTodayMinutes = used,
            accumulatedUsedTodayDate = usedDate,
        )

    @Test
    fun cachedBonusBuildsChildHome() {
        // The blank avatar URL must come back as null in the state.
        ctx.getSharedPreferences("wlock_prefs", Context.MODE_PRIVATE).edit()
            .putString("logged_username", "masha").putInt("mirenex_user_id", 7).putString("user_avatar_url", " ").commit()
        // Limit 60 with 15 used today leaves 45; a bonus ending 30 minutes ahead makes the status
        // BonusActive.
        save(limit = 60, used = 15, usedDate = today, until = Instant.now().plus(Duration.ofMinutes(30)).toString())
        cache.recordSuccessfulServerContact()
        val s = buildChildUiState(ctx, cache)
        assertEquals(DeviceStatus.BonusActive, s.deviceStatus)
        // The range allows for the time that passes between saving and reading.
        assertTrue(s.getBonusRemaining()!! in Duration.ofMinutes(29)..Duration.ofMinutes(30))
        assertEquals(listOf(40, 15, 45), listOf(s.getAccumulatedMinutes(), s.getAccumulatedUsedToday(), s.dailyRemainingMinutes))
        assertEquals(listOf("masha", null, today), listOf(s.loggedUsername, s.avatarUrl, s.todayDate))
        assertEquals(7, s.mirenexUserId)
        assertEquals(tokyo, s.zone)
        assertEquals("Интервалы не заданы", s.scheduleText)
        assertEquals("Нет запланированной разблокировки", s.statusLine)
        assertNull(s.sleepLine)
        assertEquals(cache.getLastSuccessfulServerContactMs(), s.lastServerContactMs)
    }

    @Test
    fun dailyCountsFromOtherDayOrOverLimit() {
        val none = buildChildUiState(ctx, cache)
        assertNull(none.cached)
        assertEquals(DeviceStatus.Unknown, none.deviceStatus)
        save(limit = 60, used = 15, usedDate = LocalDate.now(tokyo).minusDays(1).toString())
        // Usage dated yesterday counts as 0, so all 60 minutes remain.
        buildChildUiState(ctx, cache).let { assertEquals(0, it.usedTodayMinutes); assertEquals(60, it.dailyRemainingMinutes) }
        save(limit = 10, used = 15, usedDate = today)
        // 15 used against a limit of 10 gives 0 remaining, not -5.
        assertEquals(0, buildChildUiState(ctx, cache).dailyRemainingMinutes)
        save(limit = null, used = 15, usedDate = today)
        // Without a limit no remainder is given, and with the server block and no bonus the device
        // is Locked.
        buildChildUiState(ctx, cache).let { assertNull(it.dailyRemainingMinutes); assertEquals(DeviceStatus.Locked, it.deviceStatus) }
    }

    @Test
    fun sleepWindowAroundNowGivesSleepStatus() {
        val f = DateTimeFormatter.ofPattern("HH:mm")
        val t = LocalTime.now(tokyo)
        // A window from one hour before now to one hour after; near midnight it wraps, e.g. 23:30
        // gives 22:30 to 00:30, and Sleep is still expected.
        save(limit = null, used = 0, usedDate = null, sleep = t.minusHours(1).format(f) to t.plusHours(1).format(f))
        val s = buildChildUiState(ctx, cache)
        assertEquals(DeviceStatus.Sleep, s.deviceStatus)
        assertTrue(s.isSleepNow())
        assertTrue(s.statusLine.startsWith("Сейчас время сна ("))
    }

    @Test
    fun bonusWinsOverModeAndEndsAtItsInstant() {
        val now = Instant.parse("2025-01-10T12:00:00Z")
        // A fixed now makes the bonus boundary exact.
        fun st(mode: String, until: String?) = ChildUiState(offline = CheckResponse(deviceMode = mode, tempUnlockUntil = until), now = now)
        // One second of bonus left outranks sleep mode, and the device does not count as sleeping.
        st("sleep", "2025-01-10T12:00:01Z").let {
            assertEquals(DeviceStatus.BonusActive, it.deviceStatus)
            assertFalse(it.isSleepNow())
        }
        // A bonus ending exactly at now is over: the end is exclusive.
        st("sleep", "2025-01-10T12:00:00Z").let {
            assertFalse(it.hasBonus)
            assertNull(it.getBonusRemaining())
            assertEquals(DeviceStatus.Sleep, it.deviceStatus)
        }
        // An unparseable end gives no bonus, and an unrecognised mode falls back to Locked.
        assertEquals(DeviceStatus.Locked, st("maintenance", "garbage").deviceStatus)
        assertEquals(DeviceStatus.Unlocked, st("unlocked", null).deviceStatus)
    }
}
