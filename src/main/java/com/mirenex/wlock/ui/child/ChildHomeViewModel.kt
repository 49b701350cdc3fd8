/*
 * Builds the child screen's state snapshot in one pass from the cached server state, shared
 * preferences (user name, id and avatar) and the last successful server contact time. Without a
 * cache it stops after the user data. Otherwise it resolves a zone from the cached timezone and
 * derives an offline check response. It asks the overlay formatter for the status, schedule and
 * sleep lines, computes today's usage and remaining limit, and packs everything into ChildUiState.
 */
package com.mirenex.wlock.ui.child

import android.content.Context

import com.mirenex.wlock.cache.CacheService
import com.mirenex.wlock.overlay.LockOverlayUiFormatter
import com.mirenex.wlock.repository.DeviceRepository

import java.time.Instant
import java.time.LocalDate
import java.time.ZonedDateTime

/**
 * Собирает снимок состояния экрана ребёнка из кэша и локальных настроек.
 * Без кэша возвращает состояние только с данными пользователя и временем последнего
 * успешного контакта с сервером.
 */
fun buildChildUiState(context: Context, cacheService: CacheService): ChildUiState {
    val repository = DeviceRepository(cacheService)
    val cached = cacheService.loadState()
    val now = Instant.now()
    val prefs = context.getSharedPreferences("wlock_prefs", Context.MODE_PRIVATE)
    // Blank stored strings become null, so the UI sees one absent value for both empty and missing
    // keys.
    val loggedUsername = prefs.getString("logged_username", null)
        ?.takeIf { it.isNotBlank() }
    // Defaults to 0 when no id was ever saved.
    val mirenexUserId = prefs.getInt("mirenex_user_id", 0)
    val avatarUrl = prefs.getString("user_avatar_url", null)
        ?.takeIf { it.isNotBlank() }
    val avatarSource = prefs.getString("user_avatar_source", null)
        ?.takeIf { it.isNotBlank() }
    val lastSuccessfulServerContactMs = cacheService.getLastSuccessfulServerContactMs()

    // Here the state keeps its defaults: null cached and offline data, empty lines and the system
    // zone, so deviceStatus later reads Unknown.
    if (cached == null) {
        return ChildUiState(
            now = now,
            loggedUsername = loggedUsername,
            mirenexUserId = mirenexUserId,
            avatarUrl = avatarUrl,
            avatarSource = avatarSource,
            lastServerContactMs = lastSuccessfulServerContactMs
        )
    }
    // All date and sleep checks below use this zone derived from the cached timezone.
    val zone = DeviceRepository.effectiveZoneForTimezone(cached.timezone)
    val offlineQuickStatus = repository.buildOfflineCheckResponse(cached, now)
    val isSleep = cacheService.isSleepTime(
        cached.sleepTimeStart,
        cached.sleepTimeEnd,
        now,
        zone
    )
    // The formatter gets the same instant in the same zone, so its lines agree with isSleep.
    val lockOverlay = LockOverlayUiFormatter.lockScreenScheduleBundle(
        schedule = cached.schedule,
        sleepStart = cached.sleepTimeStart,
        sleepEnd = cached.sleepTimeEnd,
        isSleepTime = isSleep,
        now = ZonedDateTime.ofInstant(now, zone),
        emptySchedulePlaceholder = "Интервалы не заданы"
    )
    val todayDateStr = LocalDate.now(zone).toString()
    // Stored usage counts only if it was saved for today's date in that zone, so it resets to 0
    // after midnight there.
    val usedTodayMin = if (cached.accumulatedUsedTodayDate == todayDateStr) {
        cached.accumulatedUsedTodayMinutes
    } else {
        0
    }
    // A missing limit gives null; otherwise the limit minus usage, floored at 0. For example,
    // limit 60 with 75 used gives 0.
    val dailyRemaining = cached.accumulatedDailyLimitMinutes?.let { lim ->
        (lim - usedTodayMin).coerceAtLeast(0)
    }

    return ChildUiState(
        cached = cached,
        offline = offlineQuickStatus,
        now = now,
        zone = zone,
        loggedUsername = loggedUsername,
        mirenexUserId = mirenexUserId,
        avatarUrl = avatarUrl,
        avatarSource = avatarSource,
        lastServerContactMs = lastSuccessfulServerContactMs,
        statusLine = lockOverlay.statusLine,
        scheduleText = lockOverlay.scheduleText,
        sleepLine = lockOverlay.sleepLine,
        todayDate = todayDateStr,
        usedTodayMinutes = usedTodayMin,
        dailyRemainingMinutes = dailyRemaining
    )
}
