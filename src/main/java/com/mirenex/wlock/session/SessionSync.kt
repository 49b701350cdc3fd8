/*
 * Refreshes the cached login state from the server when the app resumes, and does nothing if no
 * username is cached. It writes the role, avatar and access flags from the profile response into
 * the "wlock_prefs" preferences. Child accounts then link the device and cache whether a parent
 * exists. Parent accounts link the device and check access, and the no-access screen opens if
 * access is denied. Only an HTTP 401 logs the user out. Network failures, including wrapped ones,
 * are only logged.
 */
package com.mirenex.wlock.session

import android.content.Context
import android.content.Intent
import android.util.Log
import com.mirenex.wlock.WLockApplication
import com.mirenex.wlock.network.NetworkClient
import com.mirenex.wlock.network.models.LinkChildDeviceRequest
import com.mirenex.wlock.service.DeviceMonitorService
import com.mirenex.wlock.ui.auth.NoWlockAccessActivity
import com.mirenex.wlock.util.DeviceId
import com.mirenex.wlock.util.WlockFlowLog
import java.io.IOException
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import retrofit2.HttpException

/**
 * Быстрое восстановление сессии при возврате в приложение.
 */
object SessionSync {

    private const val TAG = "SessionSync"
    /**
     * Shared across callers so that only one sync runs at a time.
     */
    private val inFlight = AtomicBoolean(false)

    suspend fun runOnce(app: WLockApplication) {
        // A call made while another sync is running returns at once; it is dropped, not queued.
        if (!inFlight.compareAndSet(false, true)) return
        try {
            runOnceLocked(app)
        } finally {
            // Reset in finally so that an exception or coroutine cancellation does not block every
            // later sync.
            inFlight.set(false)
        }
    }

    private suspend fun runOnceLocked(app: WLockApplication) {
        val prefs = app.getSharedPreferences("wlock_prefs", Context.MODE_PRIVATE)
        val cachedUser = prefs.getString("logged_username", null)
        if (cachedUser.isNullOrBlank()) return

        try {
            val me = NetworkClient.api.me()
            // The user may have logged out while the request was in flight.
            val user = prefs.getString("logged_username", null)
            if (user.isNullOrBlank()) return

            // Any role other than "parent", including null, is stored as "child". The device-link
            // branch below, though, runs only for the exact role "child", so a role of "admin"
            // gets mode "child" without linking.
            val mode = if (me.role == "parent") "parent" else "child"
            var editor = prefs.edit()
                .putString("user_mode", mode)
                .putString("logged_username", me.username)
                .putString("user_avatar_url", me.avatarUrl)
                .putString("user_avatar_source", me.avatarSource)
            if (mode == "child") {
                editor = editor.putBoolean("parent_is_superadmin", false)
            }
            // commit() writes synchronously, so the mode is saved before the network calls that
            // follow.
            editor.commit()

            try {
                // Failures are ignored so that the status report cannot stop the sync.
                DeviceMonitorService.requestImmediateStatusReport(app.applicationContext)
            } catch (e: Exception) {
            }

            if (me.role == "child") {
                try {
                    val did = DeviceId.forServer(app.applicationContext)
                    val resp = NetworkClient.api.linkChildDevice(LinkChildDeviceRequest(did))
                    // A missing id is stored as 0 rather than left unchanged.
                    val uid = resp.mirenexUserId ?: 0
                    prefs.edit()
                        .putInt("mirenex_user_id", uid)
                        .putLong("mirenex_user_id_updated_at_ms", System.currentTimeMillis())
                        .apply()
                } catch (e: Exception) {
                    // Link and status failures are logged separately, so one failing does not skip
                    // the other.
                    Log.w(TAG, "linkChildDevice after fast resume", e)
                }
                try {
                    val statusResp = NetworkClient.api.childParentsStatus()
                    prefs.edit()
                        .putBoolean("child_has_parent_cached", statusResp.hasParent)
                        .putLong("child_has_parent_cached_at_ms", System.currentTimeMillis())
                        .apply()
                } catch (e: Exception) {
                    Log.w(TAG, "childParentsStatus after fast resume", e)
                }
            }

            // Non-parent accounts stop here.
            if (me.role != "parent") return

            try {
                val did = DeviceId.forServer(app.applicationContext)
                NetworkClient.api.linkParentDevice(LinkChildDeviceRequest(did))
            } catch (e: Exception) {
                Log.w(TAG, "linkParentDevice after fast resume", e)
            }
            // Not caught locally: if this call fails, the outer handlers run and the stored access
            // flags keep their previous values.
            val access = NetworkClient.api.wlockAccess()
            // The access flag tells the login page whether to open the parent home.
            prefs.edit().putBoolean("parent_is_superadmin", access.isSuperadmin)
                .putBoolean("parent_has_wlock_access", access.hasAccess).apply()
            if (!access.hasAccess) {
                // Activities must start on the main thread, and starting one from the application
                // context needs FLAG_ACTIVITY_NEW_TASK.
                withContext(Dispatchers.Main) {
                    val i = Intent(app, NoWlockAccessActivity::class.java).apply {
                        flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
                    }
                    app.startActivity(i)
                }
            }
        } catch (e: HttpException) {
            // Only 401 means the session is invalid; for example, a 500 or 403 keeps the user
            // logged in.
            if (e.code() == 401) {
                WlockFlowLog.i("SessionSync: HTTP 401 — сессия недействительна, выход")
                SessionLogoutHelper.forceLogoutFromInvalidSession(app)
            } else {
                WlockFlowLog.i("SessionSync: HTTP ${e.code()} — не разлогиниваем")
            }
        } catch (e: IOException) {
            WlockFlowLog.i("SessionSync: сеть/таймаут, игнорируем: ${e.message}")
        } catch (e: Exception) {
            // Covers wrappers whose root cause is a network error.
            if (hasIOExceptionCause(e)) {
                WlockFlowLog.i("SessionSync: ошибка связи (обёртка), игнорируем: ${e.message}")
            } else {
                Log.w(TAG, "SessionSync: неожиданная ошибка", e)
            }
        }
    }

    /**
     * Walks the cause chain and returns true at the first IOException at any depth.
     */
    private fun hasIOExceptionCause(e: Throwable): Boolean {
        var t: Throwable? = e
        while (t != null) {
            if (t is IOException) return true
            t = t.cause
        }
        return false
    }
}
