/*
 * Drives the parent home screen under Robolectric with its live Compose content, checking both
 * what the screen shows and what the server side then holds. The test seeds a pending whitelist
 * request, logs in and turns the app-lock PIN on before launching the activity. It then approves
 * the request through the Управление tab and the PIN dialog, and ends with the drawer's debug
 * entry. Each step first waits for the UI to settle and only then reads state through stand or
 * calls.
 */
package com.mirenex.wlock.ui.parent

import android.content.Context
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import com.mirenex.wlock.AppStandInTest
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

/** The parent home through its own tabs, buttons, PIN dialog and drawer against the stand-in. */
@RunWith(RobolectricTestRunner::class)
class ParentHomeActivityTest : AppStandInTest() {

    /**
     * An empty rule launches nothing itself; it finds the Compose hierarchy of the activity that
     * ActivityScenario starts below.
     */
    @get:Rule val compose = createEmptyComposeRule()

    /**
     * fetchSemanticsNodes only collects the matching nodes, so this gives false instead of failing
     * when the text is absent, which lets waitUntil poll it.
     */
    private fun shown(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    @Test
    fun approvingAWhitelistRequestBehindThePinGrantsItOnTheServerAndRemovesIt() {
        s.device("d1").child = "kid"
        val id = s.addRequest("whitelist-requests", "d1", "YouTube", 30).id
        login("parent", "parent-pass")
        // commit() writes synchronously, so the flag is stored before the activity is launched.
        app.getSharedPreferences("wlock_parent_app_lock", Context.MODE_PRIVATE).edit().putBoolean("pin_enabled", true).commit()
        ActivityScenario.launch(ParentHomeActivity::class.java).use {
            compose.onNodeWithText("Управление").performClick()
            compose.waitUntil(10_000) { shown("YouTube: 30 мин.") }
            compose.onNodeWithText("Одобрить").performClick()
            compose.onNodeWithText("PIN: Одобрить").assertExists()
            // Opening the PIN dialog alone must not have made a challenge call; only Подтвердить
            // goes on to the server.
            assertEquals(emptyList<Any>(), calls("challenge"))
            compose.onNodeWithText("Подтвердить").performClick()
            compose.waitUntil(10_000) { !shown("YouTube: 30 мин.") }
            // The granted minutes equal the 30 requested, since the dialog was confirmed without
            // changing them.
            assertEquals("approved" to 30, stand { requests.single { it.id == id }.let { it.status to it.grantedMinutes } })
            assertEquals("Одобрено: 30 мин.", ShadowToast.getTextOfLatestToast())

            // The drawer's debug entry sends a message to the selected child's device.
            compose.onNodeWithContentDescription("Меню").performClick()
            compose.onNodeWithText(ParentServiceItem.DebugToast.label).performClick()
            compose.waitUntil(10_000) { stand { toasts.isNotEmpty() } }
            // The first element of the recorded pair is the target device, here the child's d1.
            assertEquals("d1", stand { toasts.single().first })
        }
    }
}
