/*
 * Keeps a bounded first-in-first-out queue of log lines as one JSON array under a single
 * SharedPreferences key. Each change loads the whole list, edits it in memory and saves it back
 * through replaceAll, which keeps only the newest maxQueued entries.
 */
package com.mirenex.wlock.debug

import android.content.Context
import android.content.SharedPreferences
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

internal class PersistentLogQueue(
    context: Context,
    prefsName: String,
    private val key: String,
    private val maxQueued: Int,
) {
    private val prefs = context.applicationContext.getSharedPreferences(prefsName, Context.MODE_PRIVATE)
    private val gson = Gson()

    data class Line(
        val loggedAt: String,
        val level: String,
        val message: String,
    )

    fun load(): List<Line> {
        val json = prefs.getString(key, null) ?: return emptyList()
        return try {
            val type = object : TypeToken<List<Line>>() {}.type
            gson.fromJson<List<Line>>(json, type) ?: emptyList()
        } catch (_: Exception) {
            emptyList()
        }
    }

    fun replaceAll(lines: List<Line>) {
        val trimmed = if (lines.size > maxQueued) {
            // With maxQueued 3 and five lines, only the last three are kept.
            lines.takeLast(maxQueued)
        } else {
            lines
        }
        prefs.edit().putString(key, gson.toJson(trimmed)).apply()
    }

    fun append(line: Line) {
        val cur = load().toMutableList()
        cur.add(line)
        if (cur.size > maxQueued) {
            val drop = cur.size - maxQueued
            cur.subList(0, drop).clear()
        }
        replaceAll(cur)
    }

    fun popFirst(n: Int): List<Line> {
        if (n <= 0) {
            return emptyList()
        }
        val cur = load().toMutableList()
        if (cur.isEmpty()) {
            return emptyList()
        }
        // Asking for 5 with 2 queued returns both and stores an empty list.
        val out = cur.take(minOf(n, cur.size))
        cur.subList(0, out.size).clear()
        replaceAll(cur)
        return out
    }
}
