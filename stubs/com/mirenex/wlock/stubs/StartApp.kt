/*
 * The program's start in its host (Robolectric): starts [WlockServerStandIn], boots the app from its launcher
 * activity, logs in with `-Dwlock.user` / `-Dwlock.password` if given, presses logout where there is one if
 * `-Dwlock.logout=true`, and prints each screen it reaches. Its name keeps it out of a plain `mvn test`.
 */
package com.mirenex.wlock.stubs

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.text.InputType
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.mirenex.wlock.R
import com.mirenex.wlock.network.NetworkClient
import com.mirenex.wlock.prefs.WlockPrefs
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartApp {

    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun start() {
        val server = WlockServerStandIn()
        NetworkClient.baseUrl = server.start()
        try {
            val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
            var screen = open(launch)
            val user = System.getProperty("wlock.user")
            if (!user.isNullOrEmpty()) {
                screen.findViewById<EditText>(R.id.usernameInput)!!.setText(user)
                screen.findViewById<EditText>(R.id.passwordInput)!!.setText(System.getProperty("wlock.password").orEmpty())
                println("-- нажата кнопка входа")
                screen.findViewById<View>(R.id.submitButton)!!.performClick()
                settle { screen.findViewById<View>(R.id.submitButton)!!.isEnabled }
                screen = follow(screen)
            }
            val logout = screen.findViewById<View>(R.id.logoutButton)
            if (System.getProperty("wlock.logout") == "true" && logout != null) {
                println("-- нажата кнопка выхода")
                logout.performClick()
                settle { shadowOf(app).peekNextStartedActivity() != null }
                follow(screen, again = false)
            }
            val prefs = app.getSharedPreferences(WlockPrefs.NAME, Context.MODE_PRIVATE)
            println("== Сессия: ${prefs.getString(WlockPrefs.LOGGED_USERNAME, null) ?: "нет"} (${prefs.getString(WlockPrefs.USER_MODE, null) ?: "-"})")
        } finally {
            server.shutdown()
        }
    }

    /** Shows [screen] again (if [again]), then each activity started since, and returns the last one. */
    private fun follow(screen: Activity, again: Boolean = true): Activity {
        var current = screen
        if (again) show(current)
        while (true) {
            val next = shadowOf(app).nextStartedActivity ?: return current
            current = open(next)
        }
    }

    private fun open(intent: Intent): Activity {
        @Suppress("UNCHECKED_CAST")
        val cls = Class.forName(intent.component!!.className) as Class<Activity>
        return Robolectric.buildActivity(cls, intent).setup().get().also { settle { true }; show(it) }
    }

    private fun show(a: Activity) {
        println("== Экран: ${a.javaClass.simpleName}")
        texts(a.window.decorView).forEach { println("   $it") }
    }

    private fun texts(v: View): List<String> = when {
        !v.isShown -> emptyList()
        v is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        v is TextView -> {
            val name = if (v.id != View.NO_ID) runCatching { app.resources.getResourceEntryName(v.id) + ": " }.getOrDefault("") else ""
            val secret = v.inputType and InputType.TYPE_TEXT_VARIATION_PASSWORD != 0
            val text = if (v is EditText) "[${if (secret) "*".repeat(v.length()) else v.text}]" else v.text.toString()
            if (text.isBlank() && name.isEmpty()) emptyList() else listOf(name + text.trim().replace("\n", " | "))
        }
        else -> emptyList()
    }

    /** Runs the main looper, while the app's IO work goes on, until [done] holds (at most 30 s). */
    private fun settle(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 30_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done() || System.currentTimeMillis() > end) break
            Thread.sleep(20)
        }
        Thread.sleep(200)
        shadowOf(Looper.getMainLooper()).idle()
    }
}
