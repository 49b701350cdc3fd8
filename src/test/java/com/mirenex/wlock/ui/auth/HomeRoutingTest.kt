package com.mirenex.wlock.ui.auth

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.EditText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import com.mirenex.wlock.AppStandInTest
import com.mirenex.wlock.R
import com.mirenex.wlock.awaitMain
import com.mirenex.wlock.network.NetworkClient
import com.mirenex.wlock.prefs.WlockPrefs
import com.mirenex.wlock.ui.child.PortalActivity
import com.mirenex.wlock.ui.parent.ParentHomeActivity
import com.mirenex.wlock.ui.parent.ParentServiceItem
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The login page opens the home of the account's mode, and a parent can hand back to the child. */
@RunWith(RobolectricTestRunner::class)
class HomeRoutingTest : AppStandInTest() {

    /**
     * Empty, since ParentHomeActivity is launched later by ActivityScenario; the rule then finds
     * its Compose nodes.
     */
    @get:Rule val compose = createEmptyComposeRule()

    /**
     * A getter, so each read sees the currently stored values.
     */
    private val prefs get() = app.getSharedPreferences(WlockPrefs.NAME, Context.MODE_PRIVATE)

    /**
     * Does not wait; callers wait through next() for the screen the result starts.
     */
    private fun submit(a: Activity, user: String, password: String) {
        a.findViewById<EditText>(R.id.usernameInput)!!.setText(user)
        a.findViewById<EditText>(R.id.passwordInput)!!.setText(password)
        a.findViewById<View>(R.id.submitButton)!!.performClick()
    }

    /** The next screen started, which must be [cls]. */
    private fun next(cls: Class<*>): Intent {
        // Polls the main looper until a start is queued; nextStartedActivity removes it, so each
        // call consumes one start and a leftover would fail the next check.
        awaitMain("next screen") { shadowOf(app).peekNextStartedActivity() != null }
        return shadowOf(app).nextStartedActivity.also { assertEquals(cls.name, it.component!!.className) }
    }

    @Test
    fun registeredChildReachesThePortalAndAParentLoginOnItsDeviceReturnsToTheChild() {
        val auth = Robolectric.buildActivity(AuthActivity::class.java).setup().get()
        // The new-account mode must reveal the extra registration block with the birth-year field.
        auth.findViewById<View>(R.id.modeNewAccount)!!.performClick()
        assertEquals(View.VISIBLE, auth.findViewById<View>(R.id.registerExtraBlock)!!.visibility)
        auth.findViewById<EditText>(R.id.birthYearInput)!!.setText("2015")
        submit(auth, "kid3", "kid3-pass")
        val portalIntent = next(PortalActivity::class.java)
        assertTrue(auth.isFinishing)
        assertEquals("child", stand { users.getValue("kid3").role })

        // A stored session skips the form.
        Robolectric.buildActivity(AuthActivity::class.java).setup()
        next(PortalActivity::class.java)

        val portal = Robolectric.buildActivity(PortalActivity::class.java, portalIntent).setup().get()
        portal.findViewById<View>(R.id.portalParentLoginButton)!!.performClick()
        val login = Robolectric.buildActivity(AuthActivity::class.java, next(AuthActivity::class.java)).setup().get()
        submit(login, "parent", "parent-pass")
        // use closes the scenario after the checks so the parent home does not outlive the test.
        ActivityScenario.launch<ParentHomeActivity>(next(ParentHomeActivity::class.java)).use {
            assertEquals(WlockPrefs.MODE_PARENT, prefs.getString(WlockPrefs.USER_MODE, null))
            compose.onNodeWithContentDescription("Меню").performClick()
            compose.onNodeWithText(ParentServiceItem.ReturnToChild.label).performClick()
            next(PortalActivity::class.java)
        }
        // Returning to the child restores its name and mode locally, and the server session seen
        // through me() belongs to the child again.
        assertEquals("kid3", prefs.getString(WlockPrefs.LOGGED_USERNAME, null))
        assertEquals(WlockPrefs.MODE_CHILD, prefs.getString(WlockPrefs.USER_MODE, null))
        assertEquals("kid3", runBlocking { NetworkClient.api.me() }.username)
    }
}
