/*
 * Runs the Room lesson-cache and progress DAOs on an in-memory ReadingOfflineDatabase. A list item
 * whose md5 matches the cached one only refreshes the lesson's metadata and keeps its progress and
 * pending rows. The pending progress rows, audio clips and native credits are read oldest first by
 * createdAtMs, up to a given count. Each row keyed by a lesson needs that lesson in
 * reading_lesson_cache and is deleted with it.
 */
package com.mirenex.wlock.reading.offline

import android.database.sqlite.SQLiteConstraintException
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import com.mirenex.wlock.network.models.ReadingLessonItem
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ReadingOfflineStoreTest {
    /**
     * JUnit builds a new instance for each test, so each test starts with an empty database.
     * Main-thread queries are allowed because the DAOs are called straight from the test thread.
     */
    private val db = Room.inMemoryDatabaseBuilder(ApplicationProvider.getApplicationContext(), ReadingOfflineDatabase::class.java)
        .allowMainThreadQueries().build()
    private val lessons = db.readingLessonDao()
    private val progress = db.readingProgressDao()
    /**
     * The cached lesson has id "7" and md5 "abc", which the list item's " abc " matches once
     * trimmed.
     */
    private val lesson = ReadingLessonEntity("7", "раз два три", 1, "Old", "Work", 3, 2, 1, 3, "abc", 1.5)

    @After
    fun close() = db.close()

    @Test
    fun sameMd5RefreshesMetadataOnlyAndKeepsProgress() = runBlocking {
        lessons.upsert(lesson)
        progress.upsert(ReadingProgressEntity("7", 2, "{}", 5))
        progress.insertPending(ReadingPendingProgressEntity(lessonId = "7", payloadJson = "p", createdAtMs = 10))
        // The title is trimmed to "New". Blank or null fields in the item leave the stored values
        // in place.
        ReadingOfflineLessonSync.upsertFromListItem(lessons, ReadingLessonItem(7, " New ", " ", 4, null, 2, " abc ", null))
        val e = lessons.get("7")!!
        // Only the title, grade, part number and cachedAtMs change, and cachedAtMs is set to a
        // fresh time.
        assertEquals(lesson.copy(title = "New", grade = 4, partNumber = 2, cachedAtMs = e.cachedAtMs), e)
        assertTrue(e.cachedAtMs > 1)
        assertEquals(2, progress.get("7")!!.currentWordIndex)
        assertEquals(listOf("p"), progress.getPending(10).map { it.payloadJson })
    }

    @Test
    fun pendingQueuesReplacePerLessonAndDrainOldestFirst() = runBlocking {
        lessons.upsert(lesson)
        lessons.upsert(lesson.copy(lessonId = "8"))
        // insertPending returns the id of the new row.
        val first = progress.insertPending(ReadingPendingProgressEntity(lessonId = "7", payloadJson = "p1", createdAtMs = 10))
        val second = progress.insertPending(ReadingPendingProgressEntity(lessonId = "7", payloadJson = "p2", createdAtMs = 20))
        progress.insertPending(ReadingPendingProgressEntity(lessonId = "8", payloadJson = "q", createdAtMs = 5))
        assertNotEquals(first, second)
        // p2 replaced p1 for lesson 7, leaving one pending row per lesson, ordered by createdAtMs:
        // q at 5, then p2 at 20.
        assertEquals(listOf("q", "p2"), progress.getPending(10).map { it.payloadJson })
        // The first id no longer exists, so deleting it leaves both rows.
        progress.deletePending(first)
        assertEquals(2, progress.getPending(10).size)
        listOf(30L, 10L, 20L).forEach { progress.insertPendingClip(ReadingPendingAudioClipEntity(lessonId = "7", filePath = "c$it", wordRangeStart = 0, wordRangeEnd = 4, createdAtMs = it)) }
        // Clips come oldest first by createdAtMs, not in insertion order, limited to 2.
        val clips = progress.getPendingClips(2)
        assertEquals(listOf("c10", "c20"), clips.map { it.filePath })
        progress.deletePendingClip(clips[0].id)
        assertEquals(listOf("c20", "c30"), progress.getPendingClips(5).map { it.filePath })
        listOf(2L, 1L).forEach { progress.insertPendingNativeCredit(ReadingPendingNativeCreditEntity(lessonId = "7", payloadJson = "n$it", createdAtMs = it)) }
        val credits = progress.getPendingNativeCredits(5)
        // Credits are also ordered by createdAtMs, so n1 comes before n2.
        assertEquals(listOf("n1", "n2"), credits.map { it.payloadJson })
        progress.deletePendingNativeCredit(credits[0].id)
        assertEquals(listOf("n2"), progress.getPendingNativeCredits(5).map { it.payloadJson })
    }

    @Test
    fun rowsNeedTheirLessonAndGoWithIt() = runBlocking {
        // Lesson 99 is not cached, so the foreign key rejects the pending row.
        try {
            progress.insertPending(ReadingPendingProgressEntity(lessonId = "99", payloadJson = "x", createdAtMs = 1))
            fail()
        } catch (_: SQLiteConstraintException) {
        }
        lessons.upsert(lesson)
        progress.upsert(ReadingProgressEntity("7", 2, "{}", 5))
        // Upsert replaces the progress row, so word index 9 wins.
        progress.upsert(ReadingProgressEntity("7", 9, "{}", 6))
        assertEquals(9, progress.get("7")!!.currentWordIndex)
        progress.insertPending(ReadingPendingProgressEntity(lessonId = "7", payloadJson = "p", createdAtMs = 1))
        progress.insertPendingClip(ReadingPendingAudioClipEntity(lessonId = "7", filePath = "f", wordRangeStart = 0, wordRangeEnd = 1, createdAtMs = 1))
        progress.insertPendingNativeCredit(ReadingPendingNativeCreditEntity(lessonId = "7", payloadJson = "n", createdAtMs = 1))
        // Deletes the lesson with raw SQL, bypassing the DAO. The cascade removes the progress row
        // and every pending row for lesson 7.
        db.openHelper.writableDatabase.execSQL("DELETE FROM reading_lesson_cache WHERE lesson_id = ?", arrayOf("7"))
        assertNull(progress.get("7"))
        assertEquals(0, progress.getPending(9).size + progress.getPendingClips(9).size + progress.getPendingNativeCredits(9).size)
    }
}
