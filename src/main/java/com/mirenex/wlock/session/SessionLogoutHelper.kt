/*
 * Handles a session the server no longer accepts. On the application scope it tries a server
 * logout on the IO dispatcher and ignores any failure. It then switches to the main thread, wipes
 * all cookies and every key in "wlock_prefs", shows a toast, and opens the login screen.
 */
package com.mirenex.wlock.session

import android.content.Context
import android.content.Intent
import android.webkit.CookieManager
import android.widget.Toast
import com.mirenex.wlock.R
import com.mirenex.wlock.WLockApplication
import com.mirenex.wlock.network.NetworkClient
import com.mirenex.wlock.ui.auth.AuthActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 会话无效时的统一收尾：尝试注销，清 Cookie 与本地会话并跳转登录页。
 */
object SessionLogoutHelper {

    fun forceLogoutFromInvalidSession(app: WLockApplication) {
        app.applicationScope.launch(Dispatchers.IO) {
            try {
                NetworkClient.api.logout()
            } catch (_: Exception) {
            }
            withContext(Dispatchers.Main) {
                // This cleanup runs whether or not logout succeeded; clear() also removes any
                // child session backup.
                CookieManager.getInstance().removeAllCookies(null)
                CookieManager.getInstance().flush()
                app.getSharedPreferences("wlock_prefs", Context.MODE_PRIVATE)
                    .edit().clear().apply()
                Toast.makeText(app, R.string.auth_session_invalid_logged_out, Toast.LENGTH_LONG).show()
                val intent = Intent(app, AuthActivity::class.java)
                // Starting from an application context requires NEW_TASK, and CLEAR_TASK drops the
                // existing activities so Back cannot return to them.
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                app.startActivity(intent)
            }
        }
    }
}
