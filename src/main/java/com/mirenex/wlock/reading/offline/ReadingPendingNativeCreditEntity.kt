/*
 * Room table of JSON payloads queued per lesson and read back oldest first by createdAtMs. Several
 * rows may share one lessonId, and all are removed when their lesson is deleted.
 */
package com.mirenex.wlock.reading.offline

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey

@Entity(
    tableName = "reading_pending_native_credits",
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
 * An id of 0 lets Room generate the key.
 */
data class ReadingPendingNativeCreditEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val lessonId: String,
    val payloadJson: String,
    val createdAtMs: Long
)
