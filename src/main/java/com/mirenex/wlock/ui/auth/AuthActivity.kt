/*
 * Shows the login or registration form, stores the returned user name and role, then runs one
 * session sync and opens the home screen for the stored mode. When a user name is already stored
 * and the activity was not opened for a parent's login, the form is skipped and onCreate starts
 * the same sync-and-open path. Login, registration and sync run in the activity's lifecycle scope,
 * with network work on the IO dispatcher, while progress lines are added to the overlay's log
 * text.
 */
package com.mirenex.wlock.ui.auth

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.mirenex.wlock.R
import com.mirenex.wlock.WLockApplication
import com.mirenex.wlock.databinding.ActivityAuthBinding
import com.mirenex.wlock.network.NetworkClient
import com.mirenex.wlock.network.models.LoginRequest
import com.mirenex.wlock.network.models.RegisterRequest
import com.mirenex.wlock.prefs.WlockPrefs
import com.mirenex.wlock.session.SessionSync
import com.mirenex.wlock.sync.UseAccumulatedSync
import com.mirenex.wlock.ui.child.PortalActivity
import com.mirenex.wlock.ui.parent.ParentHomeActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import retrofit2.HttpException

/**
 * Страница входа: логин и пароль (или регистрация), затем синхронизация сессии ([SessionSync]) и домашний
 * экран режима. С сохранённой сессией форма пропускается.
 */
class AuthActivity : AppCompatActivity() {

    private lateinit var b: ActivityAuthBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        b = ActivityAuthBinding.inflate(layoutInflater)
        setContentView(b.root)
        b.submitButton.setOnClickListener { login() }
        // Copies the error text currently shown, so the user can paste it elsewhere.
        b.copyErrorButton.setOnClickListener {
            getSystemService(ClipboardManager::class.java)
                ?.setPrimaryClip(ClipData.newPlainText("error", b.errorText.text))
        }
        // Birth year and the parent checkbox are shown only in new-account mode, and login() reads
        // them only when that mode is checked.
        b.accountModeGroup.setOnCheckedChangeListener { _, id ->
            b.registerExtraBlock.visibility = if (id == R.id.modeNewAccount) View.VISIBLE else View.GONE
        }
        val prefs = getSharedPreferences(WlockPrefs.NAME, MODE_PRIVATE)
        // A parent logging in on a child's device gets the form although the child's session is stored.
        if (!intent.getBooleanExtra(EXTRA_PARENT_LOGIN, false) && !prefs.getString(WlockPrefs.LOGGED_USERNAME, null).isNullOrBlank()) {
            // The overlay covers the form while the stored session syncs and stays up until the
            // activity finishes.
            b.sessionProgressOverlay.visibility = View.VISIBLE
            b.sessionProgressTitle.text = "Вход…"
            progress("Синхронизация сессии")
            lifecycleScope.launch { syncAndOpenHome() }
        }
    }

    /** Синхронизирует сессию и открывает дом режима; родителя без доступа [SessionSync] уже увёл на свою страницу. */
    private suspend fun syncAndOpenHome() {
        withContext(Dispatchers.IO) { SessionSync.runOnce(application as WLockApplication) }
        val prefs = getSharedPreferences(WlockPrefs.NAME, MODE_PRIVATE)
        // Any mode other than parent opens the child portal. A parent opens the parent home unless
        // the stored access flag is false, and a missing flag counts as having access. With no
        // target, only finish runs.
        val home = when {
            prefs.getString(WlockPrefs.USER_MODE, null) != WlockPrefs.MODE_PARENT -> PortalActivity::class.java
            prefs.getBoolean("parent_has_wlock_access", true) -> ParentHomeActivity::class.java
            else -> null
        }
        home?.let { startActivity(Intent(this, it)) }
        // Finishing removes this screen from the back stack, so Back on the home screen does not
        // return to the form.
        finish()
    }

    private fun login() {
        // The user name is trimmed, but the password is sent exactly as typed.
        val username = b.usernameInput.text?.toString()?.trim().orEmpty()
        val password = b.passwordInput.text?.toString().orEmpty()
        if (username.isEmpty() || password.isEmpty()) {
            showError("Введите логин и пароль")
            return
        }
        showError(null)
        // The button stays disabled until the finally block, so repeated taps cannot start a
        // second request.
        b.submitButton.isEnabled = false
        b.sessionProgressOverlay.visibility = View.VISIBLE
        b.sessionProgressTitle.text = "Вход…"
        // Clears log lines left from an earlier attempt.
        b.sessionProgressLogText.text = ""
        progress("Вход на сервер")
        lifecycleScope.launch {
            try {
                val me = withContext(Dispatchers.IO) {
                    // Registration sends the birth year only if it parses as an integer, and null
                    // otherwise.
                    if (b.modeNewAccount.isChecked) {
                        NetworkClient.api.register(
                            RegisterRequest(
                                username,
                                password,
                                b.birthYearInput.text?.toString()?.trim()?.toIntOrNull(),
                                b.isParentCheck.isChecked,
                            ),
                        )
                    } else {
                        NetworkClient.api.login(LoginRequest(username, password))
                    }
                }
                // A missing or unrecognised role is stored as child mode, and a blank server user
                // name falls back to the typed one. commit() finishes the write before the sync
                // below starts.
                getSharedPreferences(WlockPrefs.NAME, MODE_PRIVATE).edit()
                    .putString(WlockPrefs.LOGGED_USERNAME, me.username.ifBlank { username })
                    .putString(
                        WlockPrefs.USER_MODE,
                        if (me.role == WlockPrefs.MODE_PARENT) WlockPrefs.MODE_PARENT else WlockPrefs.MODE_CHILD,
                    )
                    .commit()
                progress("Синхронизация сессии")
                syncAndOpenHome()
            } catch (e: Exception) {
                // If the failure came after the commit, the user name and mode stay stored, so the
                // next onCreate takes the stored-session path.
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
                // This also runs after a successful login, when the activity is already finishing.
                b.submitButton.isEnabled = true
            }
        }
    }

    companion object {
        /** Set by the child's portal: show the form for a parent's login instead of the stored session. */
        const val EXTRA_PARENT_LOGIN = "parent_login"
    }

    private fun progress(line: String) {
        // Each call adds one line to the overlay log; only login() clears it.
        b.sessionProgressLogText.append("$line\n")
    }

    private fun showError(text: String?) {
        // null hides both the text and the copy button, while an empty string shows both with no
        // text.
        b.errorText.text = text.orEmpty()
        val v = if (text == null) View.GONE else View.VISIBLE
        b.errorText.visibility = v
        b.copyErrorButton.visibility = v
    }
}
