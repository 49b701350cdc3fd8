/*
 * Queues a one-time background download of a whole book, named by its trimmed title, that waits
 * for a network connection before it runs.
 */
package com.mirenex.wlock.reading.offline

import android.content.Context
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.workDataOf

/**
 * 手动整书下载：按作品名入队唯一后台任务（需联网，同名任务已存在时保留原任务）。
 */
object ReadingBookSync {

    private const val KEY_WORK_TITLE = "work_title"

    fun enqueueDownloadBook(context: Context, workTitle: String?) {
        val wt = workTitle?.trim().orEmpty()
        // Null, empty or whitespace-only titles schedule nothing.
        if (wt.isEmpty()) return
        val req = OneTimeWorkRequestBuilder<ReadingBookSyncWorker>()
            .setConstraints(
                Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED)
                    .build(),
            )
            .setInputData(workDataOf(KEY_WORK_TITLE to wt))
            .build()
        // The title is trimmed before hashing, so "Book" and " Book " get the same unique name;
        // under KEEP, a second request is dropped while the first is still queued or running.
        val uniqueName = "reading_book_${wt.hashCode()}"
        WorkManager.getInstance(context.applicationContext).enqueueUniqueWork(
            uniqueName,
            ExistingWorkPolicy.KEEP,
            req,
        )
    }
}
