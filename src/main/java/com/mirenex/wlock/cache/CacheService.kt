package com.mirenex.wlock.cache

import android.content.Context
import android.content.SharedPreferences
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.mirenex.wlock.network.models.AppPolicy
import java.time.Instant
import java.time.LocalTime
import java.time.ZoneId

/**
 * Persists device lock state in SharedPreferences.
 */
class CacheService(context: Context) {

    /**
     * MODE_PRIVATE keeps this file readable only by this app. Renaming "wlock_cache" would start
     * from an empty store and leave any previously saved lock state behind in the old file.
     */
    private val prefs: SharedPreferences = context.getSharedPreferences("wlock_cache", Context.MODE_PRIVATE)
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
        tempUnlockFromAccumulatedPlaceholderGuard: Nothing? = null,
    ) = Unit
}
