/*
 * Sends a debug toast on the IO dispatcher, then shows a short local toast.
 */
package com.mirenex.wlock.ui.child

import android.content.Context
import android.widget.Toast
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Suppress("SwallowedException")
suspend fun sendDebugToast(did: String, msg: String, ctx: Context) {
  // Request errors are caught and dropped, so the local toast still shows after a failure.
  runCatching { withContext(Dispatchers.IO) { debugToast(did, msg) } }
  runCatching {
    Toast
      .makeText(
        ctx,
        "Отправлено",
        Toast.LENGTH_SHORT,
      ).show()
  }
}
