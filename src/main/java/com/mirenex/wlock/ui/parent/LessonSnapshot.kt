/*
 * Immutable bundle of one reading lesson's state; as a data class it gets value equality and
 * copy(), so any change means building a new instance.
 */
package com.mirenex.wlock.ui.parent

import com.mirenex.wlock.network.models.AdminReadingAudioClip

internal data class LessonSnapshot(
    val title: String?,
    val content: String?,
    val currentWordIndex: Int,
    val partialText: String?,
    val childMicOn: Boolean,
    val clips: List<AdminReadingAudioClip>,
    val playingClipId: Int?,
    val clipPlayer: LessonClipPlayerUi?,
    val confirmedStates: List<String>,
    val provisionalStates: List<String>,
    val sessionStartWordIndex: Int,
    val loading: Boolean,
    val loadError: String?,
    val debugLog: String,
)
