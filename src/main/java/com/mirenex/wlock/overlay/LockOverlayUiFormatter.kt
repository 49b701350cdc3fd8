/*
 * Builds the Russian text for the lock overlay: a status line, the schedule intervals with a
 * countdown mark, and a sleep-window line. Schedule entries are "HH:mm-HH:mm" strings and sleep
 * bounds are "HH:mm" strings, all parsed with one formatter. Entries that fail to parse are
 * skipped, not reported. findNextScheduleEventDetail finds the nearest interval start or end after
 * now, and the status line, countdown text and bundle all build on it. Every function takes now as
 * an argument and keeps no state between calls.
 */
package com.mirenex.wlock.overlay

import java.time.Duration
import java.time.LocalTime
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter

/** Форматирование текста блокировки и расписания (время разблокировки, длительность, сон). */
object LockOverlayUiFormatter {

    /**
     * Parsing expects two-digit hours and minutes separated by a colon.
     */
    private val HM = DateTimeFormatter.ofPattern("HH:mm")

    /**
     * Trims first and turns any parse failure into null, so callers treat a bad value as absent.
     */
    private fun parseHm(s: String): LocalTime? {
        val t = s.trim()
        return try {
            LocalTime.parse(t, HM)
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Момент ближайшего события расписания (начала или конца интервала) относительно [now].
     */
    fun findNextScheduleEvent(schedule: List<String>, now: ZonedDateTime): ZonedDateTime? =
        findNextScheduleEventDetail(schedule, now)?.at

    /** Длительность словами: «3 ч 17 мин», секунды только при нуле часов. */
    fun formatVerboseRu(d: Duration): String {
        // A negative duration means the moment has already passed, and it shows as zero.
        if (d.isNegative || d.isZero) return "0 сек"
        val totalSec = d.seconds.coerceAtLeast(0)
        val h = totalSec / 3600
        val m = (totalSec % 3600) / 60
        val s = totalSec % 60
        // Example: 11825 s gives h=3, m=17, s=5; seconds are dropped because h>0, giving "3 ч 17
        // мин".
        val parts = buildList {
            if (h > 0) add("$h ч")
            if (m > 0) add("$m мин")
            if (s > 0 && h == 0L) add("$s сек")
        }
        // A positive duration under one second leaves parts empty, so the zero text is needed here
        // too.
        return parts.joinToString(" ").ifEmpty { "0 сек" }
    }

    /** Сколько до начала следующего сна, если сейчас в интервале сна — null. */
    fun timeUntilNextSleepStart(
        sleepStart: String?,
        sleepEnd: String?,
        now: ZonedDateTime,
    ): Duration? {
        if (sleepStart.isNullOrBlank() || sleepEnd.isNullOrBlank()) return null
        val ss = parseHm(sleepStart) ?: return null
        val se = parseHm(sleepEnd) ?: return null
        // Equal bounds make an empty window that isSleepTimeLocal never matches, so no countdown
        // is given.
        if (ss == se) return null
        // Inside the sleep window there is no "time until" to show, so the caller gets null.
        if (isSleepTimeLocal(sleepStart, sleepEnd, now)) return null
        val nowT = now.toLocalTime()
        val today = now.toLocalDate()
        val zone = now.zone
        val nextStart = when {
            ss < se -> {
                // Same-day window 13:00–15:00: at 10:00 the next start is today 13:00; at 16:00 it
                // is tomorrow 13:00.
                if (nowT < ss) ZonedDateTime.of(today, ss, zone) else ZonedDateTime.of(today.plusDays(1), ss, zone)
            }
            else -> {
                // интервал через полночь; мы вне сна из-за правил в isSleepTimeLocal — ближайший старт сна сегодня
                ZonedDateTime.of(today, ss, zone)
            }
        }
        val d = Duration.between(now, nextStart)
        // A non-positive gap is treated like being in the window: null.
        return if (d.isNegative || d.isZero) null else d
    }

    private fun isSleepTimeLocal(sleepStart: String?, sleepEnd: String?, now: ZonedDateTime): Boolean {
        if (sleepStart.isNullOrBlank() || sleepEnd.isNullOrBlank()) return false
        val ss = parseHm(sleepStart) ?: return false
        val se = parseHm(sleepEnd) ?: return false
        val t = now.toLocalTime()
        // Start after end means the window crosses midnight. Equal bounds take the else branch and
        // are never sleep time.
        return if (ss > se) {
            // Через полночь: 22:00–07:00
            t >= ss || t < se
        } else {
            t >= ss && t < se
        }
    }

    fun isSleepTimeNow(sleepStart: String?, sleepEnd: String?, now: ZonedDateTime): Boolean =
        isSleepTimeLocal(sleepStart, sleepEnd, now)

    /** Строка «Время сна: …» для блока с расписанием. */
    fun sleepSummaryLine(
        sleepStart: String?,
        sleepEnd: String?,
        isSleepTime: Boolean,
        now: ZonedDateTime,
    ): String? {
        if (sleepStart.isNullOrBlank() || sleepEnd.isNullOrBlank()) return null
        // This range uses a spaced dash; mainStatusLine writes it without spaces.
        val range = "${sleepStart.trim()} – ${sleepEnd.trim()}"
        if (isSleepTime) {
            return "Время сна: $range"
        }
        // If the times don't parse, the raw range still prints, only without the countdown tail.
        val d = timeUntilNextSleepStart(sleepStart, sleepEnd, now)
        val tail = if (d != null) " (через ${formatVerboseRu(d)})" else ""
        return "Время сна: $range$tail"
    }

    /**
     * Первая строка экрана блокировки: сон, наступившее время разблокировки или отсутствие расписания.
     */
    fun mainStatusLine(
        locked: Boolean,
        schedule: List<String>,
        sleepStart: String?,
        sleepEnd: String?,
        isSleepTime: Boolean,
        now: ZonedDateTime,
    ): String {
        if (!locked) return ""
        // The sleep flag comes from the caller and is not recomputed from sleepStart/sleepEnd;
        // missing bounds print "?".
        if (isSleepTime) {
            val range = if (bothNotBlank(sleepStart, sleepEnd)) {
                "${sleepStart!!.trim()}–${sleepEnd!!.trim()}"
            } else {
                "?"
            }
            return "Сейчас время сна ($range). Доступ по расписанию недоступен."
        }
        if (schedule.isNotEmpty()) {
            // Null here means no entry had a parsable start, because the next-day pass otherwise
            // always finds one.
            val next = findNextScheduleEvent(schedule, now) ?: return "Нет запланированной разблокировки"
            val rem = Duration.between(now, next)
            if (rem.isNegative || rem.isZero) {
                return "Время разблокировки по расписанию"
            }
            // While an event lies ahead the status line stays empty, and the countdown appears in
            // the schedule text instead.
            return ""
        }
        return "Нет запланированной разблокировки"
    }

    private fun bothNotBlank(a: String?, b: String?) = !a.isNullOrBlank() && !b.isNullOrBlank()

    data class LockScreenScheduleBundle(
        val statusLine: String,
        /** Многострочно, без «Расписание:». */
        val scheduleText: String,
        val sleepLine: String?,
    )

    /**
     * Полный текст для блокировки: статус + строки расписания + опционально «Время сна: …».
     */
    fun lockScreenScheduleBundle(
        schedule: List<String>,
        sleepStart: String?,
        sleepEnd: String?,
        isSleepTime: Boolean,
        now: ZonedDateTime,
        /** Текст вместо расписания, если интервалов нет. */
        emptySchedulePlaceholder: String,
    ): LockScreenScheduleBundle {
        // The bundle is only built for a locked screen, so locked is forced to true.
        val statusLine = mainStatusLine(
            locked = true,
            schedule = schedule,
            sleepStart = sleepStart,
            sleepEnd = sleepEnd,
            isSleepTime = isSleepTime,
            now = now,
        )
        // With no intervals the caller's placeholder replaces the "—" that the schedule helpers
        // would return.
        val scheduleText = if (schedule.isNotEmpty()) {
            scheduleIntervalsTextWithCountdown(schedule, now)
        } else {
            emptySchedulePlaceholder
        }
        val sleepLine = sleepSummaryLine(sleepStart, sleepEnd, isSleepTime, now)
        return LockScreenScheduleBundle(statusLine, scheduleText, sleepLine)
    }

    /** Интервалы расписания построчно, без пробелов по краям. */
    fun scheduleIntervalsText(schedule: List<String>): String {
        if (schedule.isEmpty()) return "—"
        return schedule.joinToString("\n") { it.trim() }
    }

    /**
     * Расписание с пометкой у интервала, в котором ожидается ближайшее событие (начало или конец интервала).
     */
    fun scheduleIntervalsTextWithCountdown(schedule: List<String>, now: ZonedDateTime): String {
        if (schedule.isEmpty()) return "—"
        val detail = findNextScheduleEventDetail(schedule, now) ?: return scheduleIntervalsText(schedule)
        val rem = Duration.between(now, detail.at)
        // Without a positive remaining time, the plain list is shown with no mark.
        if (rem.isNegative || rem.isZero) return scheduleIntervalsText(schedule)
        val p = "(через ${formatVerboseRu(rem)})"
        return schedule.mapIndexed { i, line ->
            val trimmed = line.trim()
            if (i == detail.intervalIndex) {
                // An ending interval gets the countdown after it, and a starting one before it.
                // Example: at 10:00, "09:00-12:00" becomes "09:00-12:00 (через 2 ч)".
                if (detail.nextEventIsIntervalEnd) {
                    "$trimmed $p"
                } else {
                    "$p $trimmed"
                }
            } else {
                trimmed
            }
        }.joinToString("\n")
    }

    data class ScheduleNextEvent(
        val at: ZonedDateTime,
        val intervalIndex: Int,
        /** true — ближайшее событие конец интервала; false — начало. */
        val nextEventIsIntervalEnd: Boolean,
    )

    fun findNextScheduleEventDetail(schedule: List<String>, now: ZonedDateTime): ScheduleNextEvent? {
        if (schedule.isEmpty()) return null
        val nowTime = now.toLocalTime()
        val today = now.toLocalDate()
        val zone = now.zone
        var best: ScheduleNextEvent? = null
        schedule.forEachIndexed { idx, interval ->
            val parts = interval.split("-")
            if (parts.size != 2) return@forEachIndexed
            val start = parseHm(parts[0]) ?: return@forEachIndexed
            val end = parseHm(parts[1]) ?: return@forEachIndexed
            // End before start is an overnight interval. Equal bounds go to the same-day branch,
            // where now can never be inside, so only their start counts.
            if (end < start) {
                // For 22:00-07:00: at 23:00 the end is tomorrow 07:00; at 03:00 it is today 07:00;
                // at 12:00 the interval is not active.
                val inInterval = if (nowTime >= start) {
                    true
                } else {
                    nowTime < end
                }
                if (inInterval) {
                    val at = if (nowTime >= start) {
                        ZonedDateTime.of(today.plusDays(1), end, zone)
                    } else {
                        ZonedDateTime.of(today, end, zone)
                    }
                    best = ScheduleNextEvent(at, idx, nextEventIsIntervalEnd = true)
                    // Because forEachIndexed is inline, this returns from the whole function. The
                    // first active interval in list order wins, even if a later start is sooner.
                    return best!!
                }
            } else if (!nowTime.isBefore(start) && nowTime.isBefore(end)) {
                best = ScheduleNextEvent(
                    ZonedDateTime.of(today, end, zone),
                    idx,
                    nextEventIsIntervalEnd = true,
                )
                return best!!
            }
            // Starts already reached today can't be the next event.
            if (!nowTime.isBefore(start)) return@forEachIndexed
            val cand = ZonedDateTime.of(today, start, zone)
            // Keeps the earliest remaining start today; on equal times the earlier index stays.
            if (best == null || cand.isBefore(best!!.at)) {
                best = ScheduleNextEvent(cand, idx, nextEventIsIntervalEnd = false)
            }
        }
        /**
         * When no start remains today, the next event is the earliest listed start on the
         * following day.
         */
        if (best == null) schedule.forEachIndexed { idx, interval ->
            val parts = interval.split("-")
            if (parts.size == 2) {
                val start = parseHm(parts[0])
                // All candidates fall on tomorrow, so comparing times of day is enough; the
                // earliest start wins, with ties going to the first listed.
                if (start != null && (best == null || start < best!!.at.toLocalTime())) {
                    best = ScheduleNextEvent(
                        ZonedDateTime.of(today.plusDays(1), start, zone),
                        idx,
                        nextEventIsIntervalEnd = false,
                    )
                }
            }
        }
        return best
    }
}
