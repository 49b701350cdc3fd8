/*
 * Tests how LockOverlayState is built from a CheckResponse and how LockOverlayUiFormatter (aliased
 * F) formats overlay texts. The policy tests show which apps enter the overlay whitelist and which
 * usage line each mode shows. The schedule tests find the next event across midnight and produce
 * the Russian status, sleep and countdown strings. Every time comes from at in one fixed zone, so
 * results do not depend on the machine's zone.
 */
package com.mirenex.wlock.overlay

import com.mirenex.wlock.network.models.AppPolicy
import com.mirenex.wlock.network.models.CheckResponse
import com.mirenex.wlock.overlay.LockOverlayUiFormatter as F
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import java.time.Duration
import java.time.ZoneId
import java.time.ZonedDateTime

class LockOverlayTest {
    private val zone = ZoneId.of("Asia/Tokyo")
    /**
     * Builds a wall-clock time on the given day of a fixed month in the test zone. day = 11 stands
     * for the next day.
     */
    private fun at(h: Int, m: Int = 0, day: Int = 10) = ZonedDateTime.of(2025, 1, day, h, m, 0, 0, zone)

    @Test
    fun checkResponseBecomesOverlayWithScheduleTexts() {
        // com.books appears twice and only its first policy is kept; the deny-only chat app is
        // left out. Schedule strings keep their list order and are trimmed.
        val state = LockOverlayState.fromCheckResponse(
            CheckResponse(
                deviceMode = "locked", accumulatedMinutes = 12, schedule = listOf(" 18:00-19:00 ", "08:00-09:00"),
                appsPolicies = listOf(
                    AppPolicy("com.books", "Книги", allowed = true, ruleAccess = "allow", usedSeconds = 59),
                    AppPolicy("com.game", "Игра", ruleAccess = "limit", hasExplicitPolicy = true,
                        usedSeconds = 3725, limitSeconds = 3600, remainingSeconds = 0),
                    AppPolicy("com.chat", "Чат", ruleAccess = "deny"),
                    AppPolicy("com.books", "Книги 2", allowed = true, ruleAccess = "deny"),
                ),
            ),
        )
        assertEquals(12, state.accumulatedMinutes)
        assertFalse(state.tempUnlockFromPin)
        assertEquals(
            listOf(
                WhitelistOverlayApp("com.books", "Книги", null, "59с/∞", null, true),
                WhitelistOverlayApp("com.game", "Игра", null, "1ч 2м 5с/1ч", null, false),
            ),
            state.whitelistApps,
        )
        // At 12:00 the 18:00 interval starts in 6 h, so only that line gets the countdown. Sleep
        // at 22:00 is 10 h away, and the status line is empty.
        val b = F.lockScreenScheduleBundle(state.schedule, "22:00", "07:00", false, at(12), "нет")
        assertEquals("", b.statusLine)
        assertEquals("(через 6 ч) 18:00-19:00\n08:00-09:00", b.scheduleText)
        assertEquals("Время сна: 22:00 – 07:00 (через 10 ч)", b.sleepLine)
    }

    /**
     * Returns just the appPath of each whitelisted app, in order.
     */
    private fun paths(vararg p: AppPolicy) =
        LockOverlayState.fromCheckResponse(CheckResponse(appsPolicies = p.toList())).whitelistApps.map { it.appPath }

    @Test
    fun whitelistInclusionRules() {
        // Kept: b, whose "LIMIT" is matched regardless of case, and e, which was used in sleep
        // mode today. Dropped: a (zero limit and zero left), c (allowed with no explicit policy or
        // usage), d (usage only in another mode) and f (allow rule with a limit).
        assertEquals(
            listOf("b", "e"),
            paths(
                AppPolicy("a", limitSeconds = 0, remainingSeconds = 0),
                AppPolicy("b", ruleAccess = "LIMIT", limitSeconds = 60),
                AppPolicy("c", allowed = true, hasExplicitPolicy = false),
                AppPolicy("d", allowed = true, hasExplicitPolicy = false, usageTodayByMode = mapOf("other" to 100L)),
                AppPolicy("e", allowed = true, hasExplicitPolicy = false, usageTodayByMode = mapOf("sleep" to 5L)),
                AppPolicy("f", ruleAccess = "allow", limitSeconds = 60),
            ),
        )
    }

    @Test
    fun usageLinesPerRuleAndMode() {
        // Gives each app its sleep, locked and unlocked usage lines, in that order.
        fun lines(mode: String, vararg p: AppPolicy) =
            LockOverlayState.fromCheckResponse(CheckResponse(deviceMode = mode, appsPolicies = p.toList()))
                .whitelistApps.map { listOf(it.usageLineSleep, it.usageLineLocked, it.usageLineUnlocked) }
        val def = AppPolicy("d", allowed = true, ruleAccess = "default", hasExplicitPolicy = true)
        // With a blank mode, a default rule shows "○" on the unlocked line only.
        assertEquals(listOf(listOf(null, null, "○")), lines(" ", def))
        // In locked mode: the default rule shows "…", and u's 30 s limit with all 30 s left shows
        // "0с/0м 30с". v's 120 s shows "~2м" and w's 61 s shows "~1м 1с". m takes its sleep line
        // from the server, while its blank locked text gives null rather than a computed line.
        assertEquals(
            listOf(
                listOf(null, "…", null),
                listOf(null, "0с/0м 30с", null),
                listOf(null, "~2м", null),
                listOf(null, "~1м 1с", null),
                listOf("S", null, null),
            ),
            lines(
                "locked", def,
                AppPolicy("u", allowed = true, hasExplicitPolicy = true, limitSeconds = 30, remainingSeconds = 30),
                AppPolicy("v", allowed = true, hasExplicitPolicy = true, usedSeconds = 120),
                AppPolicy("w", allowed = true, ruleAccess = "limit", hasExplicitPolicy = true, usedSeconds = 61),
                AppPolicy("m", allowed = true, hasExplicitPolicy = true, usageLinesByMode = mapOf("sleep" to "S", "locked" to " ")),
            ),
        )
    }

    @Test
    fun nextScheduleEventAcrossMidnightAndOrder() {
        // Returns the event time, the index of its interval in the list, and whether the event is
        // that interval's end.
        fun next(s: List<String>, now: ZonedDateTime) = F.findNextScheduleEventDetail(s, now)!!.let {
            Triple(it.at, it.intervalIndex, it.nextEventIsIntervalEnd)
        }
        // At 23:30 inside 22:00-07:00, the next event is the end at 07:00 the following day.
        assertEquals(Triple(at(7, day = 11), 0, true), next(listOf("22:00-07:00"), at(23, 30)))
        // At 06:00 the interval started the evening before, so the next event is its end at 07:00
        // the same day.
        assertEquals(Triple(at(7), 0, true), next(listOf("22:00-07:00"), at(6)))
        // The unparseable entry is skipped but keeps its index. The earliest upcoming start wins
        // over list order, giving index 2.
        assertEquals(Triple(at(18), 2, false), next(listOf("bad", "20:00-21:00", "18:00-19:00"), at(12)))
        // At 11:30 both intervals are active. The end of index 0 at 13:00 is reported, not the
        // earlier 12:00 end.
        assertEquals(Triple(at(13), 0, true), next(listOf("10:00-13:00", "11:00-12:00"), at(11, 30)))
        // no start left today: the earliest listed start tomorrow
        assertEquals(Triple(at(8, day = 11), 1, false), next(listOf("18:00-19:00", "08:00-09:00"), at(20)))
        // A zero-length interval: at 08:00 its start at 09:00 is next. At exactly 09:00 the start
        // moves to the next day.
        assertEquals(Triple(at(9), 0, false), next(listOf("09:00-09:00"), at(8)))
        assertEquals(Triple(at(9, day = 11), 0, false), next(listOf("09:00-09:00"), at(9)))
        // With no parseable interval there is no event.
        assertNull(F.findNextScheduleEventDetail(listOf("x"), at(9)))
    }

    @Test
    fun statusSleepAndCountdownTexts() {
        val sched = listOf("08:00-09:00", " 10:00-12:00 ")
        // With the first flag false the status is empty.
        assertEquals("", F.mainStatusLine(false, emptyList(), null, null, true, at(1)))
        // A missing sleep end shows as "(?)". Times are trimmed, as in the next case.
        assertEquals("Сейчас время сна (?). Доступ по расписанию недоступен.", F.mainStatusLine(true, sched, "22:00", null, true, at(1)))
        assertEquals("Сейчас время сна (22:00–07:00). Доступ по расписанию недоступен.", F.mainStatusLine(true, sched, " 22:00", "07:00 ", true, at(1)))
        // With only unparseable intervals and the fifth flag false, no unlock is reported.
        assertEquals("Нет запланированной разблокировки", F.mainStatusLine(true, listOf("x"), null, null, false, at(1)))
        // At 10:30, inside 10:00-12:00, only that line counts down to its end: 1 h 30 min.
        assertEquals("08:00-09:00\n10:00-12:00 (через 1 ч 30 мин)", F.scheduleIntervalsTextWithCountdown(sched, at(10, 30)))
        // Unparseable entries pass through as written, and an empty list gives "—".
        assertEquals("x", F.scheduleIntervalsTextWithCountdown(listOf("x"), at(1)))
        assertEquals("—", F.scheduleIntervalsTextWithCountdown(emptyList(), at(1)))
        assertEquals("Время сна: 22:00 – 07:00", F.sleepSummaryLine("22:00", "07:00", true, at(23)))
        // A blank sleep end gives no sleep line.
        assertNull(F.sleepSummaryLine("22:00", " ", false, at(12)))
        // At 16:00 the 13:00-15:00 window is over, so the next start is 13:00 tomorrow, 21 h away.
        assertEquals(Duration.ofHours(21), F.timeUntilNextSleepStart("13:00", "15:00", at(16)))
        // Null while inside the sleep window, and also when start and end are equal.
        assertNull(F.timeUntilNextSleepStart("22:00", "07:00", at(23)))
        assertNull(F.timeUntilNextSleepStart("22:00", "22:00", at(12)))
        // Seconds are dropped once hours are shown. Under an hour, minutes and seconds are both
        // shown, and sub-second or negative durations give "0 сек".
        assertEquals("3 ч 17 мин", F.formatVerboseRu(Duration.ofSeconds(3 * 3600 + 17 * 60 + 5)))
        assertEquals("1 мин 1 сек", F.formatVerboseRu(Duration.ofSeconds(61)))
        assertEquals("0 сек", F.formatVerboseRu(Duration.ofMillis(500)))
        assertEquals("0 сек", F.formatVerboseRu(Duration.ofSeconds(-5)))
    }
}
