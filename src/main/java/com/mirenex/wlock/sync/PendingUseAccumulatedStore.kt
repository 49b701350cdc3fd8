/*
 * Keeps a first-in, first-out queue of positive minute amounts, each with an optional activatedAt
 * string, as one JSON array under a single SharedPreferences key. There is no in-memory copy:
 * every call reads and parses the stored list, and every change rewrites the whole list with
 * apply(). A sender can take the head with peekFirst and drop it with removeFirst once it is
 * handled, while a refund trims the newest entry instead.
 */
package com.mirenex.wlock.sync

import android.content.Context
import android.content.SharedPreferences
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

/**
 * Очередь локально списанных минут накопленного баланса, ожидающих отправки.
 * Хранится в SharedPreferences в виде JSON; поддерживает старый формат (список чисел).
 */
class PendingUseAccumulatedStore(context: Context) {

    private val prefs: SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    private val gson = Gson()

    data class PendingUseAccumulatedItem(val minutes: Int, val activatedAt: String? = null)

    fun hasPending(): Boolean = loadList().isNotEmpty()

    fun enqueue(minutes: Int, activatedAt: String? = null) {
        // Zero or negative amounts are ignored, matching the filter applied on load.
        if (minutes <= 0) return
        val list = loadList().toMutableList()
        list.add(PendingUseAccumulatedItem(minutes, activatedAt))
        saveList(list)
    }

    fun loadList(): List<PendingUseAccumulatedItem> {
        val json = prefs.getString(KEY_QUEUE, null) ?: return emptyList()
        return try {
            val type = object : TypeToken<List<PendingUseAccumulatedItem>>() {}.type
            val parsed: List<PendingUseAccumulatedItem>? = gson.fromJson(json, type)
            // Entries with non-positive minutes are dropped on read, and a null parse result gives
            // an empty queue.
            parsed?.filter { it.minutes > 0 } ?: emptyList()
        } catch (e: Exception) {
            // If the item format fails to parse, the value is retried as the older plain list of
            // integers, each becoming an item without activatedAt. If both fail, the queue reads
            // as empty, but the stored string stays until the next save.
            try {
                val type = object : TypeToken<List<Int>>() {}.type
                val legacy: List<Int>? = gson.fromJson(json, type)
                (legacy ?: emptyList())
                    .filter { it > 0 }
                    .map { PendingUseAccumulatedItem(it, null) }
            } catch (_: Exception) {
                emptyList()
            }
        }
    }

    private fun saveList(list: List<PendingUseAccumulatedItem>) {
        prefs.edit().putString(KEY_QUEUE, gson.toJson(list)).apply()
    }

    fun removeFirst() {
        val list = loadList().toMutableList()
        if (list.isEmpty()) return
        list.removeAt(0)
        saveList(list)
    }

    fun peekFirst(): PendingUseAccumulatedItem? = loadList().firstOrNull()

    /**
     * Возврат минут на баланс: уменьшаем последнюю запись очереди (тот же activatedAt),
     * а если минут не осталось — удаляем её.
     */
    fun refundLastQueuedSpendMinutes(minutesReturnedToBalance: Int) {
        if (minutesReturnedToBalance <= 0) return
        val list = loadList().toMutableList()
        if (list.isEmpty()) return
        val i = list.lastIndex
        // Example: a last entry of 10 minutes with a refund of 4 keeps 6. A refund of 15 clamps to
        // 0 and removes the entry, and the extra 5 is not taken from earlier entries.
        val nv = (list[i].minutes - minutesReturnedToBalance).coerceAtLeast(0)
        if (nv == 0) list.removeAt(i) else list[i] = list[i].copy(minutes = nv)
        saveList(list)
    }

    companion object {
        private const val PREFS_NAME = "wlock_pending_use_accumulated"
        private const val KEY_QUEUE = "queue"
    }
}
