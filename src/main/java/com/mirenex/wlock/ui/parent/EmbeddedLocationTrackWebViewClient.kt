/*
 * Drives a caller-owned busy flag for the embedded track map and fits the loaded page to the
 * WebView's height. onPageStarted raises the flag. onPageFinished queues a layout request and, 160
 * ms later, a script that pins the page and track area to the view's pixel height, makes the map
 * wrapper and map element fill it, asks the map object to update its size and dispatches a resize
 * event. The flag is cleared 100 ms after that script. A main-frame error clears it at once.
 */
package com.mirenex.wlock.ui.parent

import android.graphics.Bitmap
import android.util.Log
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.compose.runtime.MutableState

/**
 * mapBusy lives in the caller's Compose state and this client only writes it, so composables
 * reading it recompose on each change.
 */
internal class EmbeddedLocationTrackWebViewClient(
    private val mapBusy: MutableState<Boolean>,
) : WebViewClient() {
    override fun onPageStarted(
        view: WebView?,
        url: String?,
        favicon: Bitmap?,
    ) {
        super.onPageStarted(view, url, favicon)
        // Raised on every page start, so a reload shows the busy state again until the delayed
        // clear in onPageFinished runs.
        mapBusy.value = true
    }

    override fun onPageFinished(
        view: WebView?,
        url: String?,
    ) {
        super.onPageFinished(view, url)
        // With no view there is nothing to size or schedule on, so the flag keeps the value
        // onPageStarted gave it.
        val wv = view ?: return
        // A lambda reads width and height when it runs, not when the page finished, so the 160 ms
        // delay picks up the size at that later moment.
        val fireResize =
            {
                val vpW = wv.width
                val vpH = wv.height
                if (vpW <= 0 || vpH <= 0) {
                    Log.w("TrackWebView", "skip resize: w=$vpW h=$vpH")
                } else {
                    try {
                        // Only the height is injected, as a number; widths use 100%. Each lookup
                        // is null-checked, so a missing element is skipped without stopping the
                        // others. For example, a view 1500 pixels high gives var h = 1500, so the
                        // page and track area get height 1500px while the wrapper and map take
                        // 100% of that. The null callback discards the script's result.
                        wv.evaluateJavascript(
                            """
                                                        (function () {
                                                          try {
                                                            var h = $vpH;
                                                            var page = document.querySelector('.page');
                                                            if (page) {
                                                              page.style.height = h + 'px';
                                                              page.style.minHeight = h + 'px';
                                                              page.style.width = '100%';
                                                              page.style.overflow = 'hidden';
                                                            }
                                                            var tm = document.querySelector('.track-main');
                                                            if (tm) {
                                                              tm.style.flex = '1 1 auto';
                                                              tm.style.minHeight = '0';
                                                              tm.style.height = h + 'px';
                                                            }
                                                            var wrap = document.getElementById('trackMapWrap');
                                                            if (wrap) {
                                                              wrap.style.flex = '1 1 0';
                                                              wrap.style.minHeight = '0';
                                                              wrap.style.height = '100%';
                                                            }
                                                            var mapEl = document.getElementById('map');
                                                            if (mapEl) {
                                                              mapEl.style.height = '100%';
                                                              mapEl.style.minHeight = '0';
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
                    } catch (e: Exception) {
                        // A throw is only logged. The busy flag is still cleared, because that
                        // clear is posted by the outer callback after fireResize returns.
                        Log.w("TrackWebView", "resize failed: ${e.message}")
                    }
                }
            }
        // The resize runs 160 ms after the page finished, and the flag is cleared 100 ms after the
        // resize, about 260 ms in all.
        wv.postDelayed({
            fireResize()
            wv.postDelayed({ mapBusy.value = false }, 100L)
        }, 160L)
        // This is posted without delay, so it runs before the 160 ms resize and asks for a layout
        // pass whose size that resize can then read.
        wv.post { wv.requestLayout() }
    }

    override fun onReceivedError(
        view: WebView?,
        request: WebResourceRequest?,
        error: WebResourceError?,
    ) {
        super.onReceivedError(view, request, error)
        try {
            Log.w("TrackWebView", "onReceivedError code=${error?.errorCode} desc=${error?.description} url=${request?.url}")
        } catch (_: Exception) {
            // ignore
        }
        // Clears busy when the page itself fails, so a failed load never leaves the busy state
        // stuck on; a failed subresource such as a tile leaves it to onPageFinished.
        if (request?.isForMainFrame != false) mapBusy.value = false
    }
}
