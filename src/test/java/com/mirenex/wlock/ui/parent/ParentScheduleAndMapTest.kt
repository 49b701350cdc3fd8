/*
 * Checks the schedule-line helpers and the WebView clients of the parent's map and track views.
 * RecWebView records each script passed to evaluateJavascript instead of running it, so each test
 * counts and inspects the scripts. The main looper stays paused, so idle(ms) moves its clock
 * forward and runs whatever the clients post within that time. The view's frame is set by hand so
 * the clients read a known height.
 */
package com.mirenex.wlock.ui.parent

import android.content.Context
import android.net.Uri
import android.os.Looper
import android.webkit.ConsoleMessage
import android.webkit.ValueCallback
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.ComponentActivity
import androidx.compose.runtime.mutableStateOf
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class ParentScheduleAndMapTest {
    /**
     * Nothing is executed, and the result callback is never called, so the clients under test get
     * no script result.
     */
    class RecWebView(c: Context) : WebView(c) {
        val js = mutableListOf<String>()
        override fun evaluateJavascript(script: String, resultCallback: ValueCallback<String>?) { js += script }
    }

    private val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
    // Robolectric's WebView ignores layout, so its frame is set here
    private fun shown(w: Int = 320, h: Int = 240) = RecWebView(activity).also { activity.setContentView(it); idle(); it.right = w; it.bottom = h }
    /**
     * idleFor advances the paused looper's clock by ms and runs every posted runnable that falls
     * due meanwhile; with 0 it runs only what is already due.
     */
    private fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    // A state write posts Compose's apply notification to the main looper; lost at the looper's reset, it would
    // leave the snapshot pending for the Compose tests that follow in this JVM.
    @After fun runPostedWork() = idle()

    @Test
    fun scheduleLineRoundTripsAndMapResizesToView() {
        // Both hours and minutes are zero-padded to two digits, e.g. 8, 0 becomes "08:00".
        val line = formatScheduleInterval(8, 0, 20, 5)
        assertEquals("08:00 - 20:05", line)
        assertEquals((8 to 0) to (20 to 5), parseScheduleInterval(line))
        val wv = shown()
        LatestLocationMapWebViewClient().onPageFinished(wv, "https://map")
        idle(1000)
        // layout_ready, +200 ms, +600 ms and the 900 ms fallback, each with the view's height
        assertEquals(4, wv.js.size)
        assertTrue(wv.js.all { "var h = ${wv.height};" in it && ".map-chrome" in it })
    }

    @Test
    fun scheduleParsingRejectsMalformed() {
        // Surrounding spaces are trimmed and single digits are accepted, so " 8:5 " gives 8 to 5.
        assertEquals(8 to 5, parseHm(" 8:5 "))
        // Rejected in turn: a seconds field, hour 24, minute 60, a negative hour, letters and a
        // missing colon; bad is the assertion message, naming the input that failed.
        for (bad in listOf("08:00:00", "24:00", "12:60", "-1:00", "ab:00", "0800")) assertNull(bad, parseHm(bad))
        // An end earlier than the start is kept as given, not swapped, for a window that runs over
        // midnight.
        assertEquals((20 to 0) to (8 to 0), parseScheduleInterval("20:00 - 08:00"))
        // The halves must be joined by " - " with its spaces, and each half must parse with
        // parseHm.
        for (bad in listOf("08:00-20:00", " - 20:00", "08:00 - 25:00", "x - 20:00")) assertNull(bad, parseScheduleInterval(bad))
    }

    @Test
    fun mapWaitsForSizeAndFiresLayoutResizeOnce() {
        // A zero-sized view gets no script at all, even after a full second.
        val wv = shown(0, 0)
        LatestLocationMapWebViewClient().onPageFinished(wv, "u")
        idle(1000)
        assertEquals(emptyList<String>(), wv.js)
        wv.right = 200
        wv.bottom = 150
        // Only a layout pass after the frame is set lets the client see the size; it then sends
        // three scripts, all with the new height of 150.
        wv.requestLayout()
        idle(1000)
        assertEquals(3, wv.js.size)
        assertTrue(wv.js.all { "var h = 150;" in it })
        // A further layout at the same size adds nothing, so the layout-driven resize happens
        // once.
        wv.requestLayout()
        idle(1000)
        assertEquals(3, wv.js.size)
    }

    @Test
    fun trackClientBusyClearsAfterLoadOrErrorAndConsoleIsLogged() {
        // The client writes its busy flag into this state, which the test reads directly.
        val busy = mutableStateOf(false)
        val client = EmbeddedLocationTrackWebViewClient(busy)
        val wv = shown()
        client.onPageStarted(wv, "u", null)
        assertTrue(busy.value)
        client.onPageFinished(wv, "u")
        // After the page finishes, busy stays true at 150 ms and is cleared by 350 ms, together
        // with a single resize script for trackMapWrap.
        idle(150)
        assertTrue(busy.value)
        idle(200)
        assertFalse(busy.value)
        assertEquals(1, wv.js.size)
        assertTrue("var h = ${wv.height};" in wv.js[0] && "trackMapWrap" in wv.js[0])
        // On a zero-sized view busy is still cleared, but no script is sent.
        val hidden = shown(0, 0)
        client.onPageStarted(hidden, "u", null)
        client.onPageFinished(hidden, "u")
        idle(1000)
        assertFalse(busy.value)
        assertEquals(emptyList<String>(), hidden.js)
        client.onPageStarted(hidden, "u", null)
        // A main-frame load error clears busy at once, without idling the looper.
        client.onReceivedError(hidden, object : WebResourceRequest {
            override fun getUrl() = Uri.parse("https://track")
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = false
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }, object : WebResourceError() {
            override fun getErrorCode() = WebViewClient.ERROR_HOST_LOOKUP
            override fun getDescription() = "offline"
        })
        assertFalse(busy.value)
        val msg = ConsoleMessage("boom", "app.js", 7, ConsoleMessage.MessageLevel.ERROR)
        // Both chrome clients return false and log the same formatted line, each under its own
        // tag, so the filter finds exactly one entry per client in order.
        assertFalse(EmbeddedLocationTrackChromeClient().onConsoleMessage(msg))
        assertFalse(LatestLocationMapChromeClient().onConsoleMessage(msg))
        assertEquals(listOf("TrackWebView", "MapWebView"), ShadowLog.getLogs().filter { "console: boom (line=7 src=app.js)" == it.msg }.map { it.tag })
    }
}
