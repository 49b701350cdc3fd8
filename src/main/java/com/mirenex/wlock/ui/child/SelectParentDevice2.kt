package com.mirenex.wlock.ui.child

import androidx.compose.runtime.MutableState

/**
 * Each instance captures one did and writes it when invoked.
 */
class SelectParentDevice2(private val did: String, private val selectedParentDeviceId: MutableState<String>) : () -> Unit {
    override fun invoke() {
        setSelectedParentDeviceId(selectedParentDeviceId, did)
    }
}
