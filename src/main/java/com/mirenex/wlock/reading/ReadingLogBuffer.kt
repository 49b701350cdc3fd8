/*
 * Keeps a capped, in-memory log of reading events and turns it into a versioned JSON string. Both
 * add and toDbJsonString are synchronized on the instance, so the entry list and the shared
 * SimpleDateFormat, which is not thread-safe, are only touched under that lock.
 */
package com.mirenex.wlock.reading

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class ReadingLogBuffer(private val maxEntries: Int = 500) {
    data class Entry(
        val tsMs: Long,
        val tsStr: String,
        val kind: String,
        val category: String,
        val tag: String,
        val message: String,
    )

    private val df = SimpleDateFormat("HH:mm:ss.SSS", Locale.US)

    private val entries = ArrayList<Entry>(64)

    @Synchronized
    fun add(
        kind: String,
        category: String,
        tag: String,
        message: String,
    ) {
        val now = System.currentTimeMillis()
        val e =
            Entry(
                tsMs = now,
                tsStr = df.format(Date(now)),
                kind = kind,
                category = category,
                tag = tag,
                message = message,
            )
        entries += e
        /**
         * Oldest entries are trimmed from the front, so with the default cap of 500, adding entry
         * 501 removes the first one.
         */
        if (entries.size > maxEntries) {
            val overflow = entries.size - maxEntries
            entries.subList(0, overflow).clear()
        }
    }

    @Synchronized
    @Throws(JSONException::class)
    fun toDbJsonString(): String {
        val root = JSONObject()
        root.put("v", 1)
        val arr = JSONArray()
        // Entries are written in insertion order, so the array runs from oldest to newest.
        entries.forEach { e ->
            arr.put(
                JSONObject()
                    .put("tsMs", e.tsMs)
                    .put("tsStr", e.tsStr)
                    .put("kind", e.kind)
                    .put("category", e.category)
                    .put("tag", e.tag)
                    .put("message", e.message),
            )
        }
        root.put("entries", arr)
        return root.toString()
    }
}
