/*
 * Holds a local copy of UnlockPinItem records as one JSON array in SharedPreferences. Each change
 * rewrites the full list through replaceAll, and each lookup parses the stored JSON again.
 */
package com.mirenex.wlock.sync

import android.content.Context
import android.content.SharedPreferences
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.mirenex.wlock.network.models.UnlockPinItem

/** Локальная копия PIN‑кодов. */
class UnlockPinLocalStore(context: Context) {

    private val prefs: SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    private val gson = Gson()

    fun replaceAll(pins: List<UnlockPinItem>) {
        prefs.edit().putString(KEY_PINS, gson.toJson(pins)).apply()
    }

    fun loadPins(): List<UnlockPinItem> {
        val json = prefs.getString(KEY_PINS, null) ?: return emptyList()
        return try {
            val type = object : TypeToken<List<UnlockPinItem>>() {}.type
            // A JSON null, or stored text that cannot be parsed, gives an empty list instead of an
            // exception.
            gson.fromJson(json, type) ?: emptyList()
        } catch (_: Exception) {
            emptyList()
        }
    }

    fun removeById(id: Long) {
        // Every entry with that id is removed. If none match, the unchanged list is still written
        // back.
        val next = loadPins().filter { it.id != id }
        replaceAll(next)
    }

    /**
     * Ищет PIN с тем же нормализованным кодом (только цифры).
     */
    fun findByCodeNormalized(normalized: String): UnlockPinItem? {
        // Only digits are compared, so "12-34" matches a stored "1234". Input with no digits
        // returns null rather than matching codes that also have no digits.
        val n = normalized.filter { it.isDigit() }
        if (n.isEmpty()) return null
        return loadPins().firstOrNull { e -> e.code.filter { it.isDigit() } == n }
    }

    companion object {
        private const val PREFS_NAME = "wlock_unlock_pin_local"
        private const val KEY_PINS = "pins"
    }
}
