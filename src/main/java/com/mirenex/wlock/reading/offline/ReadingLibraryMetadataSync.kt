/*
 * Schedules one background sync of reading-library metadata that waits for a network connection;
 * calls made while a run is queued or running leave that run in place.
 */
package com.mirenex.wlock.reading.offline

import android.content.Context
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager

/**
 * 调度课程库元数据同步。
 *
 * 限制：
 * - [NetworkType.CONNECTED]
 * - [ExistingWorkPolicy.KEEP]：若同名任务已入队/执行中，不重复插入。
 */
object ReadingLibraryMetadataSync {

    /**
     * Every call shares this fixed name, so at most one metadata sync is pending or running at a
     * time.
     */
    private const val UNIQUE_NAME = "reading_library_metadata_sync"

    fun enqueue(context: Context) {
        val req = OneTimeWorkRequestBuilder<ReadingLibraryMetadataSyncWorker>()
            .setConstraints(
                Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED)
                    .build(),
            )
            .build()
        WorkManager.getInstance(context.applicationContext).enqueueUniqueWork(
            UNIQUE_NAME,
            ExistingWorkPolicy.KEEP,
            req,
        )
    }
}
