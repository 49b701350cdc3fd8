/*
 * Saves the child's session into backup keys in the "wlock_prefs" preferences before a parent
 * signs in, and puts it back afterwards. The backup holds the username, the mode, the numeric user
 * id with its timestamp, and the cookie string for the server base URL. backupBeforeParentLogin
 * must run before the parent login overwrites the live keys. hasBackup reports whether a backup
 * username exists. restoreChildSession wipes all cookies, copies the backup into the live keys,
 * deletes the backup, replays the saved cookies, requests a status report, and then calls
 * onComplete on the UI thread.
 */
package com.mirenex.wlock.session

import android.app.Activity
import android.content.Context
import android.webkit.CookieManager
import com.mirenex.wlock.network.NetworkClient
import com.mirenex.wlock.service.DeviceMonitorService

/**
 * 家长登录前备份的儿童会话还原：清空 Cookie 后写回用户名/模式。
 */
object ChildSessionRestore {

    /**
     * Checks only the username. restoreChildSession also needs a non-blank backed-up mode, so this
     * can return true for a backup that restore skips.
     */
    fun hasBackup(context: Context): Boolean {
        val sp = context.getSharedPreferences("wlock_prefs", Context.MODE_PRIVATE)
        return !sp.getString("child_session_backup_username", null).isNullOrBlank()
    }

    /** 在家长登录覆盖会话前调用，备份当前儿童身份与 Cookie。 */
    fun backupBeforeParentLogin(activity: Activity) {
        val sp = activity.getSharedPreferences("wlock_prefs", Context.MODE_PRIVATE)
        val savedUser = sp.getString("logged_username", "")
        val savedMode = sp.getString("user_mode", "child")
        // Trailing slashes are trimmed so that backup and restore use the same cookie URL; a base
        // ending in "/" loses it.
        val base = NetworkClient.baseUrl.trimEnd('/')
        // Any CookieManager exception is turned into an empty cookie string, so the identity
        // backup is still written.
        val cookieStr = try {
            CookieManager.getInstance().getCookie(base).orEmpty()
        } catch (_: Exception) { "" }
        // commit writes synchronously, so the backup is on disk before the parent login replaces
        // the live keys; a missing user id is stored as 0 and a missing timestamp as 0L.
        sp.edit()
            .putString("child_session_backup_username", savedUser)
            .putString("child_session_backup_mode", savedMode)
            .putString("child_session_backup_cookies", cookieStr)
            .putInt("child_session_backup_mirenex_user_id", sp.getInt("mirenex_user_id", 0))
            .putLong(
                "child_session_backup_mirenex_user_id_updated_at_ms",
                sp.getLong("mirenex_user_id_updated_at_ms", 0L)
            )
            .commit()
    }

    /** 清除家长会话 Cookie，并从备份还原儿童用户名与模式。 */
    fun restoreChildSession(activity: Activity, onComplete: () -> Unit) {
        val sp = activity.getSharedPreferences("wlock_prefs", Context.MODE_PRIVATE)
        val childUsername = sp.getString("child_session_backup_username", null)
        val childMode = sp.getString("child_session_backup_mode", null)
        val cookieStr = sp.getString("child_session_backup_cookies", null).orEmpty()

        // Without a usable backup, no cookies are cleared and the caller continues at once.
        if (childUsername.isNullOrBlank() || childMode.isNullOrBlank()) {
            onComplete()
            return
        }

        val base = NetworkClient.baseUrl.trimEnd('/')
        // All later steps run inside the removeAllCookies callback, so cookies are replayed only
        // after the wipe has finished and are not erased by it.
        CookieManager.getInstance().removeAllCookies {
            // The live keys are restored and the backup keys are removed in one commit, so a
            // second call finds no backup and only runs onComplete.
            sp.edit()
                .putString("logged_username", childUsername)
                .putString("user_mode", childMode)
                .putInt(
                    "mirenex_user_id",
                    sp.getInt("child_session_backup_mirenex_user_id", 0)
                )
                .putLong(
                    "mirenex_user_id_updated_at_ms",
                    sp.getLong("child_session_backup_mirenex_user_id_updated_at_ms", 0L)
                )
                .remove("child_session_backup_username")
                .remove("child_session_backup_mode")
                .remove("child_session_backup_cookies")
                .remove("child_session_backup_mirenex_user_id")
                .remove("child_session_backup_mirenex_user_id_updated_at_ms")
                .commit()

            // A blank backup, for example after getCookie failed, leaves the device with no
            // cookies at all.
            if (cookieStr.isNotBlank()) {
                // The stored string has the form "name=value; name=value", so each trimmed pair is
                // set back on the base URL; empty pieces are skipped and a failing pair is
                // ignored.
                cookieStr.split(';').forEach { nv ->
                    val trimmed = nv.trim()
                    if (trimmed.isNotEmpty()) {
                        try {
                            CookieManager.getInstance().setCookie(base, trimmed)
                        } catch (_: Exception) {
                        }
                    }
                }
            }
            // Persists the replayed cookies to storage.
            CookieManager.getInstance().flush()

            // The cookie callback may run off the UI thread, so this block is posted to the UI
            // thread; a failing report request still lets onComplete run.
            activity.runOnUiThread {
                try {
                    DeviceMonitorService.requestImmediateStatusReport(activity.applicationContext)
                } catch (_: Exception) {
                }
                onComplete()
            }
        }
    }
}
