/*
 * Keeps a capped, time-ordered spool of audit rows as one JSON list in SharedPreferences and later
 * uploads it as a batch. `record` appends a row under `lock` and may write a one-line text copy
 * elsewhere. `flushPending` parses the whole list, maps each row to an audit item and posts the
 * batch. Afterwards it re-reads the list under the same lock so it can remove only what it sent.
 * Both methods do a read-modify-write on the single `KEY` entry, so they share `lock`.
 */
package com.mirenex.wlock.audit

import android.content.Context
import android.util.Log
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.mirenex.wlock.debug.WlockClientEventLog
import com.mirenex.wlock.network.NetworkClient
import com.mirenex.wlock.network.models.ClientAuditEventItem
import com.mirenex.wlock.network.models.ClientAuditEventsRequest
import com.mirenex.wlock.util.DeviceId
import java.time.Instant
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 暂停奖励 / 同步现场审计：本地 spool，经 postAuditClientEvents 上报。
 * **儿童** 侧与暂停提交相关的类型（以及 pause_offline_apply）同时镜像到 [WlockClientEventLog]；
 * pending_pause_sync_* 及其他类型只走 spool。
 */
object PauseBonusForensicLog {

    private const val TAG = "PauseBonusForensic"
    private const val PREFS = "wlock_pause_bonus_forensic"
    private const val KEY = "pending_json"
    /**
     * Adding the 81st row drops the oldest one, so rows not flushed in time are lost.
     */
    private const val MAX_ROWS = 80
    private val gson = Gson()
    private val lock = Any()

    /** 镜像到 [WlockClientEventLog] 的儿童侧暂停提交类型 */
    private val childActionForensicKinds = setOf(
        "pause_bonus_tap",
        "pause_run_start",
        "pause_online_ok",
        "pause_online_no_active_window",
        "pause_online_http_reject",
        "pause_network_io",
        "pause_try_offline_apply",
        "pause_offline_failed_no_cache",
        "pause_offline_failed_no_active_bonus",
        "pause_unexpected_exception",
        "pause_network_like_exception",
    )

    /**
     * Joins entries as "key=value" with spaces, then turns newlines into spaces and cuts to 280
     * characters; for example, {code=200, msg=ok} gives "code=200 msg=ok".
     */
    private fun summarizePayload(p: Map<String, Any?>?): String {
        if (p.isNullOrEmpty()) return ""
        return p.entries.joinToString(" ") { "${it.key}=${it.value}" }
            .replace('\n', ' ')
            .take(280)
    }

    /**
     * The prefix check runs first, so a kind starting with "pending_pause_sync_" is refused before
     * the exact-match checks.
     */
    private fun shouldMirrorChildForensicToClientEventLog(kind: String, source: String?): Boolean {
        if (kind.startsWith("pending_pause_sync_")) return false
        if (kind == "pause_offline_apply") return true
        if (childActionForensicKinds.contains(kind)) return true
        return false
    }

    private fun mirrorToClientEventLog(
        kind: String,
        source: String?,
        deviceId: String?,
        payload: Map<String, Any?>?,
    ) {
        // For example, kind pause_online_ok, source "btn", device "d1" and payload {code=200} give
        // "PAUSE_BONUS pause_online_ok src=btn dev=d1 | code=200"; an empty summary drops the " |
        // " part.
        val txt = buildString {
            append("PAUSE_BONUS ").append(kind)
            if (!source.isNullOrBlank()) append(" src=").append(source)
            if (!deviceId.isNullOrBlank()) append(" dev=").append(deviceId)
            val sum = summarizePayload(payload)
            if (sum.isNotEmpty()) append(" | ").append(sum)
        }
        WlockClientEventLog.add(txt)
    }

    fun recordTap(context: Context, source: String) {
        record(context, "pause_bonus_tap", source, null)
    }

    fun record(
        context: Context,
        kind: String,
        trigger: String? = null,
        fields: Map<String, Any?>? = null,
    ) {
        val app = context.applicationContext
        // If the device id lookup fails, the row is still stored with a null id, and the id then
        // never appears in the uploaded detail.
        val did = try {
            DeviceId.forServer(app)
        } catch (_: Exception) {
            null
        }
        val row = Row(
            ts = Instant.now().toString(),
            kind = kind,
            source = trigger,
            deviceId = did,
            payload = fields,
        )
        // This lock keeps concurrent `record` calls and the removal step in `flushPending` from
        // overwriting each other's copy of the list.
        synchronized(lock) {
            val sp = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            val type = object : TypeToken<MutableList<Row>>() {}.type
            // Unparsable stored JSON is replaced by an empty list, so the earlier rows are
            // overwritten by this write.
            val list: MutableList<Row> = try {
                gson.fromJson(sp.getString(KEY, "[]"), type) ?: mutableListOf()
            } catch (_: Exception) {
                mutableListOf()
            }
            list.add(row)
            while (list.size > MAX_ROWS) {
                list.removeAt(0)
            }
            // `commit` writes synchronously on the calling thread, while the flush uses `apply`.
            sp.edit().putString(KEY, gson.toJson(list)).commit()
        }
        // Mirroring and logging happen outside the lock, after the row is saved.
        if (shouldMirrorChildForensicToClientEventLog(kind, trigger)) {
            mirrorToClientEventLog(kind, trigger, did, fields)
        }
        Log.i(TAG, "record kind=$kind source=$trigger deviceId=$did")
    }

    suspend fun flushPending(context: Context) = withContext(Dispatchers.IO) {
        val app = context.applicationContext
        val raw = synchronized(lock) {
            app.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY, null)
        } ?: return@withContext
        if (raw.isBlank()) return@withContext
        val type = object : TypeToken<MutableList<Row>>() {}.type
        val batch: List<Row> = try {
            gson.fromJson<List<Row>>(raw, type) ?: return@withContext
        } catch (_: Exception) {
            return@withContext
        }
        if (batch.isEmpty()) return@withContext
        // Each row keeps its kind as the message and its timestamp as `clientEventAt`; detail keys
        // for source, device id and payload are added only when non-null.
        val items = batch.map { r ->
            val detail = LinkedHashMap<String, Any?>()
            detail["forensic_kind"] = r.kind
            r.source?.let { detail["forensic_source"] = it }
            r.deviceId?.let { detail["device_id"] = it }
            r.payload?.let { detail["detail"] = it }
            ClientAuditEventItem(
                source = "android_flow",
                tag = "PauseBonusForensic",
                appVersion = "wlock-android",
                message = r.kind,
                detail = detail,
                clientEventAt = r.ts,
            )
        }
        // The sent rows leave the spool only after the post returns without throwing; rows recorded
        // during the post stay. On any exception, every row stays for the next flush.
        try {
            NetworkClient.api.postAuditClientEvents(ClientAuditEventsRequest(items))
            synchronized(lock) {
                val sp = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                val left: MutableList<Row> = gson.fromJson(sp.getString(KEY, "[]"), type) ?: mutableListOf()
                // Row is a data class, so each sent row removes one field-equal entry from the
                // re-read list.
                batch.forEach { left.remove(it) }
                sp.edit().putString(KEY, gson.toJson(left)).apply()
            }
            Log.i(TAG, "flushed ${items.size} forensic rows to audit_log")
        } catch (e: Exception) {
            Log.w(TAG, "flush failed, keep local spool: ${e.message}")
        }
    }

    /**
     * Gson serializes this shape; `ts` is the ISO-8601 text produced by `Instant.toString`.
     */
    private data class Row(
        val ts: String,
        val kind: String,
        val source: String? = null,
        val deviceId: String? = null,
        val payload: Map<String, Any?>? = null,
    )
}
