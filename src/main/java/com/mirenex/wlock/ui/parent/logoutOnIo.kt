/*
 * Asks the server to log out on the IO dispatcher and swallows any Exception, so callers always
 * continue with local logout steps.
 */
package com.mirenex.wlock.ui.parent

import com.mirenex.wlock.network.NetworkClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun logoutOnIo() {
    withContext(Dispatchers.IO) {
        // Server-side logout failures are ignored
        try {
            NetworkClient.api.logout()
        } catch (_: Exception) {
        }
    }
}
