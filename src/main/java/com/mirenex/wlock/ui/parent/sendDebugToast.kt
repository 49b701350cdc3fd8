/*
 * Sends a message for the selected child device through the API, then shows a short local
 * confirmation toast whatever the request's outcome.
 */
package com.mirenex.wlock.ui.parent

import android.content.Context
import android.widget.Toast
import com.mirenex.wlock.network.NetworkClient
import com.mirenex.wlock.network.models.DebugToastRequest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun sendDebugToast(selectedChildDeviceId: String, msg: String, context: Context) {
    // A failed request still shows the confirmation toast
    runCatching {
        // Only the network call moves to IO, and the toast below runs back on the caller's
        // dispatcher.
        withContext(Dispatchers.IO) {
            NetworkClient.api.debugToast(
                DebugToastRequest(selectedChildDeviceId, msg)
            )
        }
    }
    runCatching { Toast.makeText(context, "Отправлено", Toast.LENGTH_SHORT).show() }
}
