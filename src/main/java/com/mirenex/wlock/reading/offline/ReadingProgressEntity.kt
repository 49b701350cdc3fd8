/*
 * Room table keeping one saved progress row per lesson, keyed by lessonId, holding the current
 * word index and a JSON blob. The row is deleted together with its lesson.
 */
package com.mirenex.wlock.reading.offline

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey

@Entity(
    tableName = "reading_progress",
    foreignKeys = [
        ForeignKey(
            entity = ReadingLessonEntity::class,
            parentColumns = ["lesson_id"],
            childColumns = ["lessonId"],
            onDelete = ForeignKey.CASCADE
        )
    ],
    indices = [Index("lessonId")]
)
/**
 * lessonId is the primary key, so the DAO's upsert updates the existing row instead of adding one.
 */
data class ReadingProgressEntity(
    @PrimaryKey val lessonId: String,
    val currentWordIndex: Int,
    val dataJson: String,
    val updatedAtMs: Long
)
