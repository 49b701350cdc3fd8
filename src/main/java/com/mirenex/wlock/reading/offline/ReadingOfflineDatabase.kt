/*
 * A Room database for offline reading, built once per process on first use through getInstance.
 * Workers and sync code get their DAOs from that single instance.
 */
package com.mirenex.wlock.reading.offline

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

/** Офлайн-хранилище чтения: кэш уроков, прогресс и очереди отправки. */
@Database(
    entities = [
        ReadingLessonEntity::class,
        ReadingProgressEntity::class,
        ReadingPendingProgressEntity::class,
        ReadingPendingAudioClipEntity::class,
        ReadingPendingNativeCreditEntity::class,
    ],
    version = 1,
    exportSchema = false,
)
abstract class ReadingOfflineDatabase : RoomDatabase() {
    abstract fun readingProgressDao(): ReadingProgressDao

    abstract fun readingLessonDao(): ReadingLessonDao

    companion object {
        @Volatile
        private var instance: ReadingOfflineDatabase? = null

        /**
         * Double-checked locking: the volatile read skips the lock after the first call. The
         * application context keeps the singleton from holding on to an activity.
         */
        fun getInstance(context: Context): ReadingOfflineDatabase =
            instance ?: synchronized(this) {
                instance ?: Room.databaseBuilder(
                    context.applicationContext,
                    ReadingOfflineDatabase::class.java,
                    "reading_offline.db",
                ).build().also { instance = it }
            }
    }
}
