package com.mirenex.wlock.reading.offline

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Upsert

@Dao
interface ReadingLessonDao {
    /**
     * Returns null when the lesson is not in the cache. The key is a string.
     */
    @Query("SELECT * FROM reading_lesson_cache WHERE lesson_id = :lessonId")
    suspend fun get(lessonId: String): ReadingLessonEntity?

    /**
     * Upsert updates an existing row in place instead of replacing it, so the lesson's progress
     * and pending rows (ON DELETE CASCADE) survive.
     */
    @Upsert
    suspend fun upsert(entity: ReadingLessonEntity)
}
