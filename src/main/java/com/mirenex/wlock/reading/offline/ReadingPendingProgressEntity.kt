/*
 * Room table holding at most one queued progress payload per lesson, enforced by the unique
 * lessonId index. Rows vanish with their lesson through the cascading foreign key.
 */
package com.mirenex.wlock.reading.offline

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey

@Entity(
    tableName = "reading_pending_progress",
    foreignKeys = [
        ForeignKey(
            entity = ReadingLessonEntity::class,
            parentColumns = ["lesson_id"],
            childColumns = ["lessonId"],
            onDelete = ForeignKey.CASCADE
        )
    ],
    indices = [Index(value = ["lessonId"], unique = true)]
)
/**
 * The DAO inserts with REPLACE, so a second row for the same lessonId deletes the first and gets a
 * new id.
 */
data class ReadingPendingProgressEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val lessonId: String,
    val payloadJson: String,
    val createdAtMs: Long
)
