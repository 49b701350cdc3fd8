/*
 * A WorkManager job that fetches the full reading lesson list and keeps the lessons whose trimmed
 * work_title equals the trimmed input. Each kept lesson is stored through
 * ReadingOfflineLessonSync.upsertFromListItem, which writes it to the offline cache.
 */
package com.mirenex.wlock.reading.offline

import android.content.Context
import android.util.Log
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.mirenex.wlock.network.NetworkClient

/**
 * Загрузка целой книги: все уроки, чей work_title (без пробелов по краям) равен входному
 * `work_title`, записываются с текстом в офлайн-кэш.
 */
class ReadingBookSyncWorker(
    context: Context,
    params: WorkerParameters,
) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result {
        val workTitle = inputData.getString("work_title")?.trim().orEmpty()
        // A missing or blank title fails at once and never retries.
        if (workTitle.isEmpty()) return Result.failure()
        val dao = ReadingOfflineDatabase.getInstance(applicationContext).readingLessonDao()
        return try {
            NetworkClient.api.getReadingLessons()
                .filter { it.workTitle?.trim() == workTitle }
                .forEach { ReadingOfflineLessonSync.upsertFromListItem(dao, it) }
            Result.success()
        } catch (e: Exception) {
            Log.w("ReadingBookSync", "download '$workTitle' failed: ${e.message}")
            // runAttemptCount starts at 0, so runs 0 and 1 retry and run 2 gives up: at most three
            // attempts.
            if (runAttemptCount < 2) Result.retry() else Result.failure()
        }
    }
}
