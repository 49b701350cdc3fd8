/*
 * The program's start in its host (Robolectric): starts [WlockServerStandIn] with a little data for the homes (the
 * kid's balance on this device, a second device of the kid with requests, screen time and a safety shot), boots the
 * app from its launcher activity, logs in with `-Dwlock.user` / `-Dwlock.password` if given, presses logout where
 * there is one if `-Dwlock.logout=true`, and prints each screen it reaches, Compose texts included. Its name keeps
 * it out of a plain `mvn test`.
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
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.mirenex.wlock.R
import com.mirenex.wlock.network.NetworkClient
import com.mirenex.wlock.prefs.WlockPrefs
import com.mirenex.wlock.ui.parent.ParentHomeActivity
import com.mirenex.wlock.ui.parent.ParentTab
import com.mirenex.wlock.util.DeviceId
import java.time.LocalDate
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
        server.device(DeviceId.forServer(app)).balance = 45
        server.device("kid-phone").apply { child = "kid"; balance = 20 }
        server.addRequest("whitelist-requests", "kid-phone", "YouTube", 30)
        server.addRequest("lesson-proctor-requests", "kid-phone", "Урок чтения", 15)
        server.addShot("kid-phone", danger = true)
        server.screenTime["kid-phone"] = mutableMapOf(LocalDate.now().toString() to listOf(Triple("com.game", "Игра", 25)))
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
            val logout = screen.findViewById<View>(R.id.logoutButton) ?: screen.findViewById<View>(R.id.portalLogoutButton)
            val composeLogout = clickAction(screen, "Полный выход")
            if (System.getProperty("wlock.logout") == "true" && (logout != null || composeLogout != null)) {
                println("-- нажата кнопка выхода")
                logout?.performClick() ?: composeLogout?.invoke()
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
        return Robolectric.buildActivity(cls, intent).setup().get().also { settle(1_500) { true }; show(it) }
    }

    private fun show(a: Activity) {
        println("== Экран: ${a.javaClass.simpleName}")
        texts(a.window.decorView).forEach { println("   $it") }
        composeTexts(a).forEach { println("   $it") }
        // The parent home's other tabs are opened and printed once each.
        if (a is ParentHomeActivity) ParentTab.entries.drop(1).forEach { tab ->
            clickAction(a, tab.label)?.invoke()
            settle(500) { true }
            println("-- вкладка: ${tab.label}")
            composeTexts(a).forEach { println("   $it") }
        }
    }

    private fun composeTexts(a: Activity) = nodes(a.window.decorView).map { it.texts().joinToString(" ") }.filter { it.isNotBlank() }

    /** The click of the Compose element that shows [text] (the nearest clickable node at or above it). */
    private fun clickAction(a: Activity, text: String): (() -> Boolean)? =
        nodes(a.window.decorView).firstOrNull { text in it.texts() }
            ?.let { node -> generateSequence(node) { it.parent }.firstNotNullOfOrNull { it.config.getOrNull(SemanticsActions.OnClick)?.action } }

    /** The Compose semantics nodes under [v], in tree order (none on a screen of plain views). */
    private fun nodes(v: View): List<SemanticsNode> = when (v) {
        is RootForTest -> v.semanticsOwner.unmergedRootSemanticsNode.withDescendants()
        is ViewGroup -> (0 until v.childCount).flatMap { nodes(v.getChildAt(it)) }
        else -> emptyList()
    }

    private fun SemanticsNode.withDescendants(): List<SemanticsNode> = listOf(this) + children.flatMap { it.withDescendants() }

    private fun SemanticsNode.texts(): List<String> =
        (config.getOrNull(SemanticsProperties.Text).orEmpty() + listOfNotNull(config.getOrNull(SemanticsProperties.EditableText)))
            .map { it.text }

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

    /** Runs the main looper, while the app's IO work goes on, until [done] holds (at most 30 s), then [after] ms more. */
    private fun settle(after: Long = 200, done: () -> Boolean) {
        val end = System.currentTimeMillis() + 30_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done() || System.currentTimeMillis() > end) break
            Thread.sleep(20)
        }
        val quiet = System.currentTimeMillis() + after
        while (System.currentTimeMillis() < quiet) {
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }
}
