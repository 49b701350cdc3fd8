/*
 * Logs every non-null JavaScript console message from the track WebView under the TrackWebView
 * tag, with its line and source, and drops any logging exception.
 */
package com.mirenex.wlock.ui.parent

import android.util.Log
import android.webkit.ConsoleMessage
import android.webkit.WebChromeClient

internal class EmbeddedLocationTrackChromeClient : WebChromeClient() {
    override fun onConsoleMessage(consoleMessage: ConsoleMessage?): Boolean {
        try {
            consoleMessage?.let {
                val line = it.lineNumber()
                val src = it.sourceId()
                Log.i("TrackWebView", "console: ${it.message()} (line=$line src=$src)")
            }
        } catch (_: Exception) {
            // ignore
        }
        // Returning the superclass result leaves the platform's default console handling in place.
        return super.onConsoleMessage(consoleMessage)
    }
}
