/*
 * Each tap writes the screenshot URL paired with its reload nonce into the shared fullscreenShot
 * state, and the call suspends while the gesture scope stays active.
 */
package com.mirenex.wlock.ui.parent

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope

internal suspend fun PointerInputScope.detectShotTap(
    shotUrl: String,
    screenshotReloadNonce: Long,
    fullscreenShot: MutableState<Pair<String, Long>?>,
) {
    detectTapGestures(onTap = {
        fullscreenShot.value = shotUrl to screenshotReloadNonce
    })
}
