/*
 * Wraps did and msg in a debug toast request and returns the API's map response.
 */
package com.mirenex.wlock.ui.child

import com.mirenex.wlock.network.NetworkClient
import com.mirenex.wlock.network.models.DebugToastRequest

suspend fun debugToast(did: String, msg: String): Map<String, Any> {
  return NetworkClient.api.debugToast(DebugToastRequest(did, msg))
}
