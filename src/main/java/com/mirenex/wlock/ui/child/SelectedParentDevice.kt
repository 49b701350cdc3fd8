package com.mirenex.wlock.ui.child

import androidx.compose.runtime.MutableState

/** Делает [did] выбранным устройством родителя (адресатом тестового сообщения). */
fun setSelectedParentDeviceId(selectedParentDeviceId: MutableState<String>, did: String) {
    // Compose readers of this state recompose after the write.
    selectedParentDeviceId.value = did
}
