/*
 * Room access to the saved progress row per lesson and to three pending queues: progress, audio
 * clips and native credits. Each queue is read oldest first by createdAtMs, at most limit rows at
 * a time, and its rows are deleted one by one by id.
 */
package com.mirenex.wlock.reading.offline

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Upsert

@Dao
interface ReadingProgressDao {
    /**
     * Returns null when the lesson has no saved progress.
     */
    @Query("SELECT * FROM reading_progress WHERE lessonId = :lessonId")
    suspend fun get(lessonId: String): ReadingProgressEntity?

    @Upsert
    suspend fun upsert(entity: ReadingProgressEntity)

    /**
     * REPLACE with the unique lessonId index means a newer pending progress overwrites the older
     * one for that lesson. The returned Long is the new row id.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertPending(entity: ReadingPendingProgressEntity): Long

    @Query("SELECT * FROM reading_pending_progress ORDER BY createdAtMs ASC LIMIT :limit")
    suspend fun getPending(limit: Int): List<ReadingPendingProgressEntity>

    @Query("DELETE FROM reading_pending_progress WHERE id = :id")
    suspend fun deletePending(id: Long)

    /**
     * Clips have no unique column besides id, so REPLACE only matters on a repeated id. An id of 0
     * always adds a new row.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertPendingClip(entity: ReadingPendingAudioClipEntity): Long

    @Query("SELECT * FROM reading_pending_audio_clips ORDER BY createdAtMs ASC LIMIT :limit")
    suspend fun getPendingClips(limit: Int): List<ReadingPendingAudioClipEntity>

    @Query("DELETE FROM reading_pending_audio_clips WHERE id = :id")
    suspend fun deletePendingClip(id: Long)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertPendingNativeCredit(entity: ReadingPendingNativeCreditEntity): Long

    @Query("SELECT * FROM reading_pending_native_credits ORDER BY createdAtMs ASC LIMIT :limit")
    suspend fun getPendingNativeCredits(limit: Int): List<ReadingPendingNativeCreditEntity>

    @Query("DELETE FROM reading_pending_native_credits WHERE id = :id")
    suspend fun deletePendingNativeCredit(id: Long)
}
