/*
 * Keeps one snapshot of the device's lock state in a private SharedPreferences file and rebuilds
 * it as a CachedState. saveState writes every field through one editor, and the write time it
 * stamps also tells loadState whether a snapshot exists at all. Parameters left at their defaults
 * keep the stored sleep key, timezone and daily counters. When asked, saveState first reads the
 * stored snapshot so that a later-ending local temporary unlock survives a server update.
 * clearLocalTempUnlockAfterPauseOnServer edits that snapshot in place and asks DeviceRepository
 * for the new device mode, and isSleepTime checks a clock-time window in a given zone.
 */
package com.mirenex.wlock.cache

import android.content.Context
import android.content.SharedPreferences
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.mirenex.wlock.network.models.AppPolicy
import com.mirenex.wlock.repository.DeviceRepository
import com.mirenex.wlock.util.ServerTime
import java.time.Instant
import java.time.LocalTime
import java.time.ZoneId

/**
 * Persists device lock state in SharedPreferences.
 */
class CacheService(context: Context) {

    /**
     * All values live in this one file, under the K_ constants declared in the companion object.
     */
    private val prefs: SharedPreferences = context.getSharedPreferences("wlock_cache", Context.MODE_PRIVATE)
    /**
     * One Gson instance turns the policy and schedule lists into JSON strings and reads them back
     * in fromJson.
     */
    private val gson = Gson()

    /**
     * [tempUnlockFromAccumulated] — true cuando el temp unlock vigente proviene del consumo de
     * minutos acumulados y no de un PIN.
     */
    /**
     * [accumulatedDailyLimitMinutes] límite diario local (`null` = sin límite; se borra la clave).
     * [accumulatedUsedTodayMinutes] minutos consumidos hoy, con su fecha en [accumulatedUsedTodayDate].
     */
    fun saveState(
        serverBlock: Boolean,
        policies: List<AppPolicy>,
        schedule: List<String>,
        tempUnlockUntil: String?,
        serverTime: String,
        accumulatedMinutes: Int,
        sleepTimeStart: String?,
        sleepTimeEnd: String?,
        tempUnlockFromAccumulated: Boolean = false,
        tempUnlockFromPin: Boolean = false,
        deviceMode: String = "unlocked",
        // Не переданные ключ сна, зона и дневные счётчики остаются прежними.
        sleepSessionKey: String? = prefs.getString(K_SLEEP_SESSION_KEY, null),
        timezone: String? = prefs.getString(K_TIMEZONE, null),
        accumulatedDailyLimitMinutes: Int? = intOrNull(K_DAILY_LIMIT),
        accumulatedUsedTodayMinutes: Int = prefs.getInt(K_USED_TODAY, 0),
        accumulatedUsedTodayDate: String? = prefs.getString(K_USED_TODAY_DATE, null),
        sessionExtensionAvailable: Boolean = false,
        sessionExtensionGranted: Boolean = false,
        maintenanceActive: Boolean = false,
        dailyLimitExceeded: Boolean = false,
        stateFromLiveServer: Boolean = false,
        /** Сохранить локальный temp unlock, если он действует и заканчивается позже нового. */
        preserveLocalTempUnlock: Boolean = false,
        allowBackwardUntilForScheduleFloor: Boolean = false,
        /** Пауза бонуса применена локально и ещё не дошла до сервера. */
        pauseBonusSyncPending: Boolean = false,
    ) {
        // Both unlock times are parsed with this same zone, so they are compared on one scale.
        val zone = DeviceRepository.effectiveZoneForTimezone(timezone)
        // The stored snapshot is read only when preserving is requested; otherwise local stays
        // null and keepLocal is false.
        val local = if (preserveLocalTempUnlock) loadState() else null
        val localUntil = ServerTime.parseInstant(local?.tempUnlockUntil, zone)
        val newUntil = ServerTime.parseInstant(tempUnlockUntil, zone)
        // The local unlock wins only if it is still in the future and the new one is absent or
        // ends earlier. Example: with a local until of 18:30, a current time of 18:00 and a new
        // until of 18:10, keepLocal is true; a new 19:00 or a local 17:50 makes it false.
        val keepLocal = local != null && localUntil != null && localUntil.isAfter(Instant.now()) &&
            (newUntil == null || localUntil.isAfter(newUntil))
        // All fields go into one editor and are applied together. When the local unlock is kept,
        // its two source flags are carried along with it so the until time and its origin stay
        // consistent.
        val e = prefs.edit()
            .putBoolean(K_SERVER_BLOCK, serverBlock)
            .putString(K_POLICIES, gson.toJson(policies))
            .putString(K_SCHEDULE, gson.toJson(schedule))
            .putString(K_TEMP_UNLOCK_UNTIL, if (keepLocal) local!!.tempUnlockUntil else tempUnlockUntil)
            .putString(K_SERVER_TIME, serverTime)
            .putInt(K_ACCUMULATED, accumulatedMinutes)
            .putString(K_SLEEP_START, sleepTimeStart)
            .putString(K_SLEEP_END, sleepTimeEnd)
            .putBoolean(K_FROM_ACCUMULATED, if (keepLocal) local!!.tempUnlockFromAccumulated else tempUnlockFromAccumulated)
            .putBoolean(K_FROM_PIN, if (keepLocal) local!!.tempUnlockFromPin else tempUnlockFromPin)
            .putString(K_DEVICE_MODE, deviceMode)
            .putString(K_SLEEP_SESSION_KEY, sleepSessionKey)
            .putString(K_TIMEZONE, timezone)
            .putInt(K_USED_TODAY, accumulatedUsedTodayMinutes)
            .putString(K_USED_TODAY_DATE, accumulatedUsedTodayDate)
            .putBoolean(K_SESSION_EXTENSION_AVAILABLE, sessionExtensionAvailable)
            .putBoolean(K_SESSION_EXTENSION_GRANTED, sessionExtensionGranted)
            .putBoolean(K_MAINTENANCE_ACTIVE, maintenanceActive)
            .putBoolean(K_DAILY_LIMIT_EXCEEDED, dailyLimitExceeded)
            .putBoolean(K_STATE_FROM_LIVE_SERVER, stateFromLiveServer)
            .putBoolean(K_ALLOW_BACKWARD_UNTIL, allowBackwardUntilForScheduleFloor)
            .putBoolean(K_PAUSE_BONUS_SYNC_PENDING, pauseBonusSyncPending)
            .putLong(K_TIMESTAMP, System.currentTimeMillis())
        // putInt cannot store null, so "no limit" is kept as a missing key, which intOrNull reads
        // back as null.
        if (accumulatedDailyLimitMinutes == null) e.remove(K_DAILY_LIMIT) else e.putInt(K_DAILY_LIMIT, accumulatedDailyLimitMinutes)
        // apply writes to disk in the background, but a loadState straight afterwards already sees
        // the new values through the preferences' in-memory map.
        e.apply()
    }

    /** null, если состояние ещё ни разу не сохранялось. */
    fun loadState(): CachedState? {
        // Every saveState writes the timestamp, so a missing timestamp means nothing has been
        // saved yet. The server-contact time uses a different key and does not count.
        if (!prefs.contains(K_TIMESTAMP)) return null
        // Missing keys fall back to false, zero, null or empty lists. deviceMode falls back to
        // "unlocked", the same default saveState uses, and serverTime falls back to an empty
        // string.
        return CachedState(
            serverBlock = prefs.getBoolean(K_SERVER_BLOCK, false),
            policies = fromJson<List<AppPolicy>>(K_POLICIES, object : TypeToken<List<AppPolicy>>() {}) ?: emptyList(),
            schedule = fromJson<List<String>>(K_SCHEDULE, object : TypeToken<List<String>>() {}) ?: emptyList(),
            tempUnlockUntil = prefs.getString(K_TEMP_UNLOCK_UNTIL, null),
            serverTime = prefs.getString(K_SERVER_TIME, null).orEmpty(),
            accumulatedMinutes = prefs.getInt(K_ACCUMULATED, 0),
            sleepTimeStart = prefs.getString(K_SLEEP_START, null),
            sleepTimeEnd = prefs.getString(K_SLEEP_END, null),
            tempUnlockFromAccumulated = prefs.getBoolean(K_FROM_ACCUMULATED, false),
            tempUnlockFromPin = prefs.getBoolean(K_FROM_PIN, false),
            deviceMode = prefs.getString(K_DEVICE_MODE, null) ?: "unlocked",
            sleepSessionKey = prefs.getString(K_SLEEP_SESSION_KEY, null),
            timezone = prefs.getString(K_TIMEZONE, null),
            accumulatedDailyLimitMinutes = intOrNull(K_DAILY_LIMIT),
            accumulatedUsedTodayMinutes = prefs.getInt(K_USED_TODAY, 0),
            accumulatedUsedTodayDate = prefs.getString(K_USED_TODAY_DATE, null),
            sessionExtensionAvailable = prefs.getBoolean(K_SESSION_EXTENSION_AVAILABLE, false),
            sessionExtensionGranted = prefs.getBoolean(K_SESSION_EXTENSION_GRANTED, false),
            timestamp = prefs.getLong(K_TIMESTAMP, 0L),
        )
    }

    /** Сервер принял паузу: окна бонуса больше нет, режим пересчитывается без него. */
    fun clearLocalTempUnlockAfterPauseOnServer() {
        // This copy without the bonus window is used only to work out the new mode. If there is no
        // snapshot, the method returns without changing anything.
        val state = loadState()?.copy(
            tempUnlockUntil = null,
            tempUnlockFromAccumulated = false,
            tempUnlockFromPin = false,
        ) ?: return
        // The until key is removed rather than overwritten, so loadState reads it back as null.
        // The pending flag is reset in the same edit as the mode.
        prefs.edit()
            .remove(K_TEMP_UNLOCK_UNTIL)
            .putBoolean(K_FROM_ACCUMULATED, false)
            .putBoolean(K_FROM_PIN, false)
            .putString(K_DEVICE_MODE, DeviceRepository(this).resolveDeviceMode(state, Instant.now()))
            .putBoolean(K_PAUSE_BONUS_SYNC_PENDING, false)
            .apply()
    }

    /**
     * This time is stored apart from the snapshot, and saveState never writes this key, so the
     * value survives every saveState.
     */
    fun recordSuccessfulServerContact() {
        prefs.edit().putLong(K_LAST_SERVER_CONTACT_MS, System.currentTimeMillis()).apply()
    }

    /** 0 — успешного обмена с сервером ещё не было. */
    fun getLastSuccessfulServerContactMs(): Long = prefs.getLong(K_LAST_SERVER_CONTACT_MS, 0L)

    /**
     * Интервал сна HH:mm в [zone]: начало включительно, конец нет; 22:00–07:00 идёт через полночь.
     * Пустые или нечитаемые границы и равные границы — не сон.
     */
    fun isSleepTime(start: String?, end: String?, now: Instant, zone: ZoneId): Boolean {
        // A null, blank or unparsable boundary makes the whole check return false.
        val s = parseTime(start) ?: return false
        val e = parseTime(end) ?: return false
        val t = now.atZone(zone).toLocalTime()
        // Example for 22:00–07:00: s is later than e, so the second branch applies; 23:30 and
        // 06:59 count as sleep, while 07:00 and 21:59 do not.
        return if (s <= e) t >= s && t < e else t >= s || t < e
    }

    /**
     * LocalTime.parse accepts ISO forms such as 07:00 or 07:00:30. Any other text throws and is
     * turned into null.
     */
    private fun parseTime(v: String?): LocalTime? = try {
        v?.trim()?.takeIf { it.isNotEmpty() }?.let { LocalTime.parse(it) }
    } catch (_: Exception) {
        null
    }

    /**
     * Used for keys that are stored only when a value exists, so a missing key reads as null
     * instead of 0.
     */
    private fun intOrNull(key: String): Int? = if (prefs.contains(key)) prefs.getInt(key, 0) else null

    /**
     * The TypeToken keeps the generic element type, so Gson builds AppPolicy objects rather than
     * generic maps.
     */
    private fun <T> fromJson(key: String, type: TypeToken<T>): T? = try {
        prefs.getString(key, null)?.let { gson.fromJson<T>(it, type.type) }
    } catch (_: Exception) {
        // Unreadable JSON counts as missing.
        null
    }

    /**
     * Renaming any of these strings leaves values already saved under the old name unread.
     */
    private companion object {
        const val K_SERVER_BLOCK = "server_block"
        const val K_POLICIES = "policies_json"
        const val K_SCHEDULE = "schedule_json"
        const val K_TEMP_UNLOCK_UNTIL = "temp_unlock_until"
        const val K_SERVER_TIME = "server_time"
        const val K_ACCUMULATED = "accumulated_minutes"
        const val K_SLEEP_START = "sleep_time_start"
        const val K_SLEEP_END = "sleep_time_end"
        const val K_FROM_ACCUMULATED = "temp_unlock_from_accumulated"
        const val K_FROM_PIN = "temp_unlock_from_pin"
        const val K_DEVICE_MODE = "device_mode"
        const val K_SLEEP_SESSION_KEY = "sleep_session_key"
        const val K_TIMEZONE = "timezone"
        const val K_DAILY_LIMIT = "accumulated_daily_limit_minutes"
        const val K_USED_TODAY = "accumulated_used_today_minutes"
        const val K_USED_TODAY_DATE = "accumulated_used_today_date"
        const val K_SESSION_EXTENSION_AVAILABLE = "session_extension_available"
        const val K_SESSION_EXTENSION_GRANTED = "session_extension_granted"
        const val K_MAINTENANCE_ACTIVE = "maintenance_active"
        const val K_DAILY_LIMIT_EXCEEDED = "daily_limit_exceeded"
        const val K_STATE_FROM_LIVE_SERVER = "state_from_live_server"
        const val K_ALLOW_BACKWARD_UNTIL = "allow_backward_until_for_schedule_floor"
        const val K_PAUSE_BONUS_SYNC_PENDING = "pause_bonus_sync_pending"
        const val K_TIMESTAMP = "timestamp"
        const val K_LAST_SERVER_CONTACT_MS = "last_server_contact_ms"
    }
}
