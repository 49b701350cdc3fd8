package com.mirenex.wlock.ui.child

import androidx.compose.runtime.MutableState

/**
 * Click callback that stores this did as the selected parent device.
 */
class SelectParentDevice1(private val did: String, private val selectedParentDeviceId: MutableState<String>) : () -> Unit {
    override fun invoke() {
        setSelectedParentDeviceId(selectedParentDeviceId, did)
    }
}
