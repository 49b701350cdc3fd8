package com.mirenex.wlock.ui.child

import android.content.Context
import android.content.DialogInterface
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.mirenex.wlock.AppStandInTest
import com.mirenex.wlock.R
import com.mirenex.wlock.awaitMain
import com.mirenex.wlock.prefs.WlockPrefs
import com.mirenex.wlock.util.DeviceId
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** The child's portal through its own buttons against the stand-in. */
@RunWith(RobolectricTestRunner::class)
class PortalActivityTest : AppStandInTest() {

    /**
     * Depth-first search of the view tree for the first EditText, since the dialog's field is
     * reached only through its decor view.
     */
    private fun View.editText(): EditText? =
        this as? EditText ?: (this as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { g.getChildAt(it).editText() } }

    /** Types [text] into the dialog the last press opened and confirms it. */
    private fun answer(text: String) {
        // Assumes the latest dialog is the one the preceding button press opened.
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.window!!.decorView.editText()!!.setText(text)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    }

    @Test
    fun usingAccumulatedMinutesSpendsTheServerBalanceAndShowsTheNewState() {
        val did = DeviceId.forServer(app)
        s.device(did).apply { child = "kid"; balance = 45 }
        app.getSharedPreferences(WlockPrefs.NAME, Context.MODE_PRIVATE).edit()
            .putString(WlockPrefs.LOGGED_USERNAME, "kid").putString(WlockPrefs.USER_MODE, WlockPrefs.MODE_CHILD).commit()
        val portal = Robolectric.buildActivity(PortalActivity::class.java).setup().get()
        val accumulated = portal.findViewById<TextView>(R.id.portalAccumulatedText)!!
        val noCache = portal.findViewById<View>(R.id.portalLockInfoNoCacheText)!!
        // The status report on resume fills the cache; the state is shown again when it ends.
        awaitMain("status report shown") { accumulated.text.toString() == "Накоплено: 45 мин." }
        assertEquals(View.GONE, noCache.visibility)
        assertEquals("kid", portal.findViewById<TextView>(R.id.portalSubtitleText)!!.text.toString())

        portal.findViewById<View>(R.id.portalUseAccumulatedBtn)!!.performClick()
        // Spending 10 of 45 minutes leaves 35 on the server and in the text, counts 10 as used
        // today and starts a bonus.
        answer("10")
        awaitMain("spent") { ShadowToast.getTextOfLatestToast() == "Время активировано" }
        assertEquals(35, stand { device(did).balance })
        assertEquals("Накоплено: 35 мин.", accumulated.text.toString())
        assertEquals("Сегодня использовано: 10 мин.", portal.findViewById<TextView>(R.id.portalAccumulatedDailyInfoText)!!.text.toString())
        assertTrue(portal.findViewById<TextView>(R.id.portalBonusActiveText)!!.text.startsWith("Бонус активен до "))

        // Pausing returns the unspent bonus to the balance; 44 or 45 allows for a minute already
        // used since activation.
        portal.findViewById<View>(R.id.portalPauseBonusBtn)!!.performClick()
        awaitMain("paused") { ShadowToast.getTextOfLatestToast() == "Бонус на паузе" }
        assertEquals("Бонуса нет", portal.findViewById<TextView>(R.id.portalBonusActiveText)!!.text.toString())
        assertTrue(stand { device(did).balance } in 44..45)

        portal.findViewById<View>(R.id.portalUnlockPinBtn)!!.performClick()
        // A blank code is refused on the device: the toast asks for a code and no unlock-pins
        // request is sent.
        answer(" ")
        awaitMain("refused") { ShadowToast.getTextOfLatestToast() == "Введите код" }
        assertTrue(calls("unlock-pins").isEmpty())
    }
}
