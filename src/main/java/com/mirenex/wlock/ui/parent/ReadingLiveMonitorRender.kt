/*
 * Builds a one-line summary of a lesson snapshot and compares it with the last summary the caller
 * stored. The caller owns lastRenderSig and must pass the same state on every call, or each call
 * logs again.
 */
package com.mirenex.wlock.ui.parent

import androidx.compose.runtime.MutableState

// Reports the snapshot summary only when it differs from the last one reported.
private fun logRenderSignature(
    lessonSnap: LessonSnapshot,
    onDbg: (String) -> Unit,
    lastRenderSig: MutableState<String>,
) {
    // A null content counts as length 0, and a null title does the same below.
    val contentLen = lessonSnap.content?.length ?: 0
    val sig = buildString {
        append("titleLen=").append(lessonSnap.title?.length ?: 0)
        append(" contentLen=").append(contentLen)
        append(" idx=").append(lessonSnap.currentWordIndex)
        append(" sessStart=").append(lessonSnap.sessionStartWordIndex)
        append(" conf=").append(lessonSnap.confirmedStates.size)
        append(" prov=").append(lessonSnap.provisionalStates.size)
        append(" clips=").append(lessonSnap.clips.size)
        // A missing playing clip id prints as "-".
        append(" playing=").append(lessonSnap.playingClipId ?: "-")
        append(" mic=").append(if (lessonSnap.childMicOn) "on" else "off")
        append(" loading=").append(lessonSnap.loading)
        // The error text is cut to its first 80 characters and is omitted entirely when there is
        // no error.
        lessonSnap.loadError?.let { append(" err=").append(it.take(80)) }
    }
    if (sig != lastRenderSig.value) {
        // Stores the new signature, so an identical snapshot next time is not reported.
        lastRenderSig.value = sig
        onDbg("render: $sig")
    }
}
