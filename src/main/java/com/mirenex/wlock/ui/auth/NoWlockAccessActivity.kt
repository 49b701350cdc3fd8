/*
 * Shows a screen whose only action is logout, and defines the logout that the child portal and the
 * parent home screen also use. Logout tells the server first, then wipes cookies and the app's
 * preferences, and starts the login screen as the root of a new task.
 */
package com.mirenex.wlock.ui.auth

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.webkit.CookieManager
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.mirenex.wlock.databinding.ActivityNoWlockBinding
import com.mirenex.wlock.prefs.WlockPrefs
import com.mirenex.wlock.ui.parent.logoutOnIo
import kotlinx.coroutines.launch

/** У учётной записи нет доступа к WLock: остаётся только выйти. */
class NoWlockAccessActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val b = ActivityNoWlockBinding.inflate(layoutInflater)
        setContentView(b.root)
        b.logoutButton.setOnClickListener {
            // Disabled at once so a second tap cannot start another logout.
            b.logoutButton.isEnabled = false
            lifecycleScope.launch { logoutToAuth() }
        }
    }
}

/** Выход: сервер, cookie и локальная сессия, затем страница входа в новой задаче. */
internal suspend fun Activity.logoutToAuth() {
    logoutOnIo()
    CookieManager.getInstance().removeAllCookies(null)
    CookieManager.getInstance().flush()
    // clear() drops every key in these preferences, including the stored user name, so the login
    // screen shows its form; commit() finishes before the next activity starts.
    getSharedPreferences(WlockPrefs.NAME, Context.MODE_PRIVATE).edit().clear().commit()
    // NEW_TASK together with CLEAR_TASK removes every activity of the task, so Back cannot reach a
    // logged-in screen.
    startActivity(
        Intent(this, AuthActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK),
    )
    finish()
}
