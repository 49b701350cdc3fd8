/*
 * Waits for the first global layout in which the WebView has a positive size, then detaches itself
 * and runs the shared map resize three times: at once, after 200 ms and after 600 ms.
 */
package com.mirenex.wlock.ui.parent

import android.view.ViewTreeObserver
import android.webkit.WebView

/** 在 layout_ready 时触发，用于 WebView 在 View 树尺寸稳定后重算地图尺寸。 */
internal class LatestLocationMapLayoutListener(
    private val wv: WebView,
) : ViewTreeObserver.OnGlobalLayoutListener {
    /**
     * Stops a second run if another layout callback arrives anyway, for example when removing the
     * listener threw.
     */
    var fired = false

    override fun onGlobalLayout() {
        val w = wv.width
        val h = wv.height
        if (fired || w <= 0 || h <= 0) return
        fired = true
        try {
            wv.viewTreeObserver.removeOnGlobalLayoutListener(this)
        } catch (_: Exception) {
            // ignore
        }
        LatestLocationMapWebViewClient.fireResize(wv, "layout_ready")
        wv.postDelayed({ LatestLocationMapWebViewClient.fireResize(wv, "layout_ready+200ms") }, 200L)
        wv.postDelayed({ LatestLocationMapWebViewClient.fireResize(wv, "layout_ready+600ms") }, 600L)
    }
}
