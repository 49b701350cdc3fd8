/*
 * Keeps PINs redeemed while offline as a first-in-first-out list, held as one JSON string in
 * private preferences. Each call reads and parses the whole list, and each change rewrites all of
 * it.
 */
package com.mirenex.wlock.sync

import android.content.Context
import android.content.SharedPreferences
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

/** PIN, погашенный офлайн и ожидающий подтверждения сервером. */
data class PendingUnlockPinEntry(val pinId: Long, val code: String)

/**
 * Очередь офлайн-гашений PIN (FIFO), JSON в SharedPreferences.
 */
class PendingUnlockPinStore(context: Context) {

    private val prefs: SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    private val gson = Gson()

    fun hasPending(): Boolean = loadList().isNotEmpty()

    fun enqueue(entry: PendingUnlockPinEntry) {
        // Appends at the tail by rewriting the full list; apply() writes to disk asynchronously,
        // but later reads from these preferences already see the change.
        saveList(loadList() + entry)
    }

    fun peekFirst(): PendingUnlockPinEntry? = loadList().firstOrNull()

    /**
     * Removing from an empty queue does nothing.
     */
    fun removeFirst() {
        val list = loadList()
        if (list.isNotEmpty()) saveList(list.drop(1))
    }

    private fun loadList(): List<PendingUnlockPinEntry> {
        // Nothing stored reads as an empty queue.
        val json = prefs.getString(KEY_QUEUE, null) ?: return emptyList()
        return try {
            val type = object : TypeToken<List<PendingUnlockPinEntry>>() {}.type
            gson.fromJson<List<PendingUnlockPinEntry>>(json, type) ?: emptyList()
        } catch (_: Exception) {
            // Unreadable or null JSON also reads as empty, so the next enqueue writes a fresh list
            // over the stored text.
            emptyList()
        }
    }

    private fun saveList(list: List<PendingUnlockPinEntry>) {
        prefs.edit().putString(KEY_QUEUE, gson.toJson(list)).apply()
    }

    companion object {
        private const val PREFS_NAME = "wlock_pending_unlock_pin"
        private const val KEY_QUEUE = "queue"
    }
}
