package com.mirenex.wlock.ui.parent

/**
 * Состояние плеера аудиоклипа урока у родителя: какой клип, позиция и длительность (мс), идёт ли
 * воспроизведение.
 */
internal data class LessonClipPlayerUi(
    val clipId: Int,
    val positionMs: Long,
    val durationMs: Long,
    val playing: Boolean,
)
