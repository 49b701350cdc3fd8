package com.mirenex.wlock.sync

import android.content.Context
import android.content.SharedPreferences

/**
 * Пауза бонуса, применённая офлайн и ещё не отправленная на сервер: хранится момент паузы
 * на устройстве (clientActivatedAt).
 */
class PendingPauseBonusStore(context: Context) {

    private val prefs: SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /** Сохраняется первая неотправленная пауза: именно с её момента сервер должен остановить окно. */
    fun markNeedsServerPause(clientActivatedAt: String) {
        // While a pause is pending, later pauses are ignored. The first moment stays until
        // clear().
        if (prefs.contains(KEY_CLIENT_ACTIVATED_AT)) return
        prefs.edit().putString(KEY_CLIENT_ACTIVATED_AT, clientActivatedAt).apply()
    }

    fun pendingClientActivatedAt(): String? = prefs.getString(KEY_CLIENT_ACTIVATED_AT, null)

    fun clear() {
        // apply() writes to disk in the background. A read right after this call already sees the
        // key as removed.
        prefs.edit().remove(KEY_CLIENT_ACTIVATED_AT).apply()
    }

    companion object {
        private const val PREFS_NAME = "wlock_pending_pause_bonus"
        private const val KEY_CLIENT_ACTIVATED_AT = "client_activated_at"
    }
}
