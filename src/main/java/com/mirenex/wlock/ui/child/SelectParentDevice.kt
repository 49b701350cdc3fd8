package com.mirenex.wlock.ui.child

import androidx.compose.runtime.MutableState

/**
 * Click callback that stores this did as the selected parent device.
 * Each instance captures one did and writes it when invoked.
 */
class SelectParentDevice(private val did: String, private val selectedParentDeviceId: MutableState<String>) : () -> Unit {
    override fun invoke() {
        // Every click writes the same captured did again.
        setSelectedParentDeviceId(selectedParentDeviceId, did)
    }
}
