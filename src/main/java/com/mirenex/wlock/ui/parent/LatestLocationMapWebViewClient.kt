/*
 * Fits the latest-location map page to its WebView after each load and hides its .map-chrome
 * element. onPageFinished adds a fresh LatestLocationMapLayoutListener, queues a layout request
 * and schedules a fallback call. Both paths end in the shared fireResize, which reads the view's
 * current size and injects a script. onPageStarted and onReceivedError only log, and this client
 * keeps no busy state.
 */
package com.mirenex.wlock.ui.parent

import android.graphics.Bitmap
import android.util.Log
import android.view.ViewTreeObserver
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

/**
 * 页面就绪后触发 resize：layout_ready 时立即执行一次；首选为 WebView 的 [ViewTreeObserver.OnGlobalLayoutListener]
 *（W/H>0），随后 +200ms / +600ms 再各执行一次；fallback 为 onPageFinished 后 900ms 执行一次。
 */
internal class LatestLocationMapWebViewClient : WebViewClient() {
    override fun onPageStarted(
        view: WebView?,
        url: String?,
        favicon: Bitmap?,
    ) {
        super.onPageStarted(view, url, favicon)
        Log.i("MapWebView", "pageStarted url=$url w=${view?.width} h=${view?.height}")
    }

    override fun onPageFinished(
        view: WebView?,
        url: String?,
    ) {
        super.onPageFinished(view, url)
        val wv = view ?: return
        Log.i("MapWebView", "pageFinished url=$url w=${wv.width} h=${wv.height}")

        // A new listener is added on every page finish, so a reload re-arms the layout trigger.
        // Each listener acts only once, through its fired flag.
        val vto = wv.viewTreeObserver
        try {
            vto.addOnGlobalLayoutListener(LatestLocationMapLayoutListener(wv))
        } catch (_: Exception) {
            // ignore
        }

        // The fallback is scheduled whether or not the listener fires, so a normal load can run
        // the script up to four times. Repeated runs set the same styles when the height is
        // unchanged.
        wv.postDelayed({ fireResize(wv, "fallback+900ms") }, 900L)
        // This layout request can produce the global layout pass that the listener just added is
        // waiting for.
        wv.post { wv.requestLayout() }
    }

    override fun onReceivedError(
        view: WebView?,
        request: WebResourceRequest?,
        error: WebResourceError?,
    ) {
        super.onReceivedError(view, request, error)
        try {
            Log.w("MapWebView", "onReceivedError code=${error?.errorCode} desc=${error?.description} url=${request?.url}")
        } catch (_: Exception) {
            // ignore
        }
    }

    companion object {
        /**
         * @param wv WebView to send JS resize to
         * @param tag diagnostic label for logging source (e.g. "layout_ready", "fallback+900ms")
         */
        internal fun fireResize(
            wv: WebView,
            tag: String,
        ) {
            // The size is read at call time, so each delayed caller uses the height current when
            // it runs, not when it was scheduled.
            val vpW = wv.width
            val vpH = wv.height
            // A skipped call does not reschedule itself. Later scheduled calls, such as the +600
            // ms or fallback run, may still find a positive size.
            if (vpW <= 0 || vpH <= 0) {
                Log.w("MapWebView", "skip resize ($tag): w=$vpW h=$vpH")
                return
            }
            try {
                // Unlike the track script, this one hides .map-chrome and gives the map element a
                // fixed pixel height with flex set to none, so its height does not depend on the
                // flex layout. For example, a view 1200 pixels high sets the page and map to
                // 1200px.
                wv.evaluateJavascript(
                    """
                                                    (function () {
                                                      try {
                                                        var chrome = document.querySelector('.map-chrome');
                                                        if (chrome) { chrome.style.display = 'none'; }
                                                        var h = $vpH;
                                                        var page = document.querySelector('.page');
                                                        if (page) {
                                                          page.style.height = h + 'px';
                                                          page.style.minHeight = h + 'px';
                                                          page.style.width = '100%';
                                                          page.style.overflow = 'hidden';
                                                        }
                                                        var mapEl = document.getElementById('map');
                                                        if (mapEl) {
                                                          mapEl.style.flex = 'none';
                                                          mapEl.style.height = h + 'px';
                                                          mapEl.style.minHeight = h + 'px';
                                                          mapEl.style.width = '100%';
                                                        }
                                                      } catch (_) {}
                                                      try {
                                                        if (window.__wlockOlbMap && window.__wlockOlbMap.updateSize) {
                                                          window.__wlockOlbMap.updateSize();
                                                        }
                                                      } catch (_) {}
                                                      try { window.dispatchEvent(new Event('resize')); } catch (_) {}
                                                    })();
                                                    """.trimIndent(),
                    null,
                )
                // This is logged once evaluateJavascript returns. The script runs asynchronously
                // and its result is discarded, so the line does not confirm the page applied the
                // styles.
                Log.i("MapWebView", "resize fired ($tag) w=$vpW h=$vpH")
            } catch (e: Exception) {
                Log.w("MapWebView", "resize failed ($tag): ${e.message}")
            }
        }
    }
}
