/*
 * Fetches the child's parent devices from the shared API client in one suspend call.
 */
package com.mirenex.wlock.ui.child

import com.mirenex.wlock.network.NetworkClient
import com.mirenex.wlock.network.models.ChildParentsDevicesResponse

suspend fun loadChildParentsDevices(): ChildParentsDevicesResponse {
  return NetworkClient.api.childParentsDevices()
}
