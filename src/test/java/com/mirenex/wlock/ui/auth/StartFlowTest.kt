package com.mirenex.wlock.ui.auth

import android.app.Activity
import android.content.Context
import android.view.View
import android.webkit.CookieManager
import android.widget.EditText
import android.widget.TextView
import com.mirenex.wlock.R
import com.mirenex.wlock.AppStandInTest
import com.mirenex.wlock.prefs.WlockPrefs
import com.mirenex.wlock.util.DeviceId
import com.mirenex.wlock.awaitMain
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The launcher's login page against the stand-in, the no-access page and its logout. */
@RunWith(RobolectricTestRunner::class)
class StartFlowTest : AppStandInTest() {

    private val prefs get() = app.getSharedPreferences(WlockPrefs.NAME, Context.MODE_PRIVATE)

    private fun submit(a: Activity, user: String, password: String) {
        a.findViewById<EditText>(R.id.usernameInput)!!.setText(user)
        a.findViewById<EditText>(R.id.passwordInput)!!.setText(password)
        a.findViewById<View>(R.id.submitButton)!!.performClick()
        // Waiting on the button's enabled state lets the assertions after submit see the outcome
        // of the request.
        awaitMain("login done") { a.findViewById<View>(R.id.submitButton)!!.isEnabled }
    }

    @Test
    fun parentWithoutAccessLandsOnNoAccessPageWhoseLogoutReturnsToLogin() {
        // Built from the launcher intent, as when the app is opened from the home screen.
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val auth = Robolectric.buildActivity(AuthActivity::class.java, launch).setup().get()
        // Surrounding spaces are trimmed: the stored user, the device's parent and the session all
        // read "noaccess".
        submit(auth, " noaccess ", "noaccess-pass")
        awaitMain("no-access page") { shadowOf(app).peekNextStartedActivity() != null }
        val next = shadowOf(app).nextStartedActivity
        assertEquals(NoWlockAccessActivity::class.java.name, next.component!!.className)
        assertEquals("noaccess", prefs.getString(WlockPrefs.LOGGED_USERNAME, null))
        assertEquals(WlockPrefs.MODE_PARENT, prefs.getString(WlockPrefs.USER_MODE, null))
        // Login also registers this device on the server under the parent, keyed by
        // DeviceId.forServer.
        assertEquals("noaccess", stand { device(DeviceId.forServer(app)).parent })
        assertTrue(stand { sessions.containsValue("noaccess") })

        val page = Robolectric.buildActivity(NoWlockAccessActivity::class.java, next).setup().get()
        page.findViewById<View>(R.id.logoutButton)!!.performClick()
        awaitMain("back to login") { shadowOf(app).peekNextStartedActivity() != null }
        assertEquals(AuthActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        assertTrue(page.isFinishing)
        // Logout empties the whole preferences file, ends the server session through the logout
        // endpoint and removes the cookie for the server's address.
        assertTrue(prefs.all.isEmpty())
        assertTrue(stand { !sessions.containsValue("noaccess") && calls.any { it.path == "/api/auth/logout" } })
        assertNull(CookieManager.getInstance().getCookie(s.baseUrl))
    }

    @Test
    fun failedLoginShowsTheServersErrorAndKeepsNoSession() {
        val auth = Robolectric.buildActivity(AuthActivity::class.java).setup().get()
        val error = auth.findViewById<TextView>(R.id.errorText)!!
        submit(auth, "parent", "wrong")
        assertEquals("Неверное имя пользователя или пароль", error.text.toString())
        assertEquals(View.VISIBLE, error.visibility)
        // A blank name is refused before any request: only the first attempt reached the login
        // endpoint.
        submit(auth, " ", "parent-pass")
        assertEquals("Введите логин и пароль", error.text.toString())
        assertEquals(1, calls("POST /api/auth/login").size)
        // A 401 with an empty body carries no server message, so the screen falls back to its own
        // wording.
        s.failNext("POST /api/auth/login", status = 401, body = "")
        submit(auth, "parent", "parent-pass")
        assertEquals("Неверный логин или пароль", error.text.toString())
        // None of the three failures stores a user or starts another screen.
        assertNull(prefs.getString(WlockPrefs.LOGGED_USERNAME, null))
        assertNull(shadowOf(app).peekNextStartedActivity())
    }
}
