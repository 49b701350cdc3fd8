package com.mirenex.wlock.ui.auth

import android.content.ClipData
import android.content.ClipboardManager
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.mirenex.wlock.R
import com.mirenex.wlock.WLockApplication
import com.mirenex.wlock.databinding.ActivityAuthBinding
import com.mirenex.wlock.network.NetworkClient
import com.mirenex.wlock.network.models.LoginRequest
import com.mirenex.wlock.prefs.WlockPrefs
import com.mirenex.wlock.session.SessionSync
import com.mirenex.wlock.sync.UseAccumulatedSync
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import retrofit2.HttpException

/** Страница входа: логин и пароль, затем синхронизация сессии ([SessionSync]). */
class AuthActivity : AppCompatActivity() {

    private lateinit var b: ActivityAuthBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        b = ActivityAuthBinding.inflate(layoutInflater)
        setContentView(b.root)
        b.submitButton.setOnClickListener { login() }
        b.copyErrorButton.setOnClickListener {
            getSystemService(ClipboardManager::class.java)
                ?.setPrimaryClip(ClipData.newPlainText("error", b.errorText.text))
        }
    }

    private fun login() {
        val username = b.usernameInput.text?.toString()?.trim().orEmpty()
        val password = b.passwordInput.text?.toString().orEmpty()
        if (username.isEmpty() || password.isEmpty()) {
            showError("Введите логин и пароль")
            return
        }
        showError(null)
        b.submitButton.isEnabled = false
        b.sessionProgressOverlay.visibility = View.VISIBLE
        b.sessionProgressTitle.text = "Вход…"
        b.sessionProgressLogText.text = ""
        progress("Вход на сервер")
        lifecycleScope.launch {
            try {
                val me = withContext(Dispatchers.IO) { NetworkClient.api.login(LoginRequest(username, password)) }
                getSharedPreferences(WlockPrefs.NAME, MODE_PRIVATE).edit()
                    .putString(WlockPrefs.LOGGED_USERNAME, me.username.ifBlank { username })
                    .putString(
                        WlockPrefs.USER_MODE,
                        if (me.role == WlockPrefs.MODE_PARENT) WlockPrefs.MODE_PARENT else WlockPrefs.MODE_CHILD,
                    )
                    .commit()
                progress("Синхронизация сессии")
                withContext(Dispatchers.IO) { SessionSync.runOnce(application as WLockApplication) }
                progress("Готово")
                b.sessionProgressTitle.text = "Вход выполнен"
            } catch (e: Exception) {
                b.sessionProgressOverlay.visibility = View.GONE
                showError(
                    when {
                        // The server's `detail`/`error` text; a 401 without one reads as a wrong login.
                        e is HttpException -> UseAccumulatedSync.httpErrorMessage(e)
                            .takeUnless { e.code() == 401 && it == e.message() } ?: "Неверный логин или пароль"
                        else -> e.message ?: getString(R.string.error)
                    },
                )
            } finally {
                b.submitButton.isEnabled = true
            }
        }
    }

    private fun progress(line: String) {
        b.sessionProgressLogText.append("$line\n")
    }

    private fun showError(text: String?) {
        b.errorText.text = text.orEmpty()
        val v = if (text == null) View.GONE else View.VISIBLE
        b.errorText.visibility = v
        b.copyErrorButton.visibility = v
    }
}
