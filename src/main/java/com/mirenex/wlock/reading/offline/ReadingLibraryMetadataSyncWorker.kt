package com.mirenex.wlock.reading.offline

import android.content.Context
import android.util.Log
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.mirenex.wlock.network.NetworkClient

/**
 * Синхронизация библиотеки: список уроков с сервера, каждый урок — через
 * [ReadingOfflineLessonSync.upsertFromListItem] (при совпадении MD5 без загрузки текста).
 * Ошибка — повтор позже (до трёх попыток); уже записанные уроки при повторе идут быстрым путём.
 */
class ReadingLibraryMetadataSyncWorker(
    context: Context,
    params: WorkerParameters,
) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result {
        val dao = ReadingOfflineDatabase.getInstance(applicationContext).readingLessonDao()
        return try {
            // An exception on any lesson stops the loop. A retry walks the whole list again.
            NetworkClient.api.getReadingLessons().forEach {
                ReadingOfflineLessonSync.upsertFromListItem(dao, it)
            }
            Result.success()
        } catch (e: Exception) {
            // The failure is only logged. Lessons already upserted in this run stay in the cache.
            Log.w("ReadingMetadataSync", "sync failed: ${e.message}")
            if (runAttemptCount < 2) Result.retry() else Result.failure()
        }
    }
}
