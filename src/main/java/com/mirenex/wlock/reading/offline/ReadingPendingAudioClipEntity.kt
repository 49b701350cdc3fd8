/*
 * Room table of recorded audio clip files waiting per lesson, each tied to a word range. The
 * lessonId index is not unique, so a lesson can hold many clips. The cascading foreign key removes
 * them when their lesson is deleted.
 */
package com.mirenex.wlock.reading.offline

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey

@Entity(
    tableName = "reading_pending_audio_clips",
    foreignKeys = [
        ForeignKey(
            entity = ReadingLessonEntity::class,
            parentColumns = ["lesson_id"],
            childColumns = ["lessonId"],
            onDelete = ForeignKey.CASCADE
        )
    ],
    indices = [Index(value = ["lessonId"])]
)
/**
 * id defaults to 0 so Room assigns the key on insert; readingLogsJson may stay null.
 */
data class ReadingPendingAudioClipEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val lessonId: String,
    val filePath: String,
    val wordRangeStart: Int,
    val wordRangeEnd: Int,
    val readingLogsJson: String? = null,
    val createdAtMs: Long
)
