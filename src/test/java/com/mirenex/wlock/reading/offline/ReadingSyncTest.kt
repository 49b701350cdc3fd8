/*
 * Checks that offline reading lessons get stored from the server in two ways: a direct upsert of
 * one list item, and two WorkManager jobs. setUp seeds three lessons. Two of them are in one book
 * whose names differ only by spaces. It also installs a test WorkManager and clears the database's
 * static instance, so getInstance builds a fresh one for each test. The worker tests first enqueue
 * unique work. They then release its network constraint through the test driver, wait on the main
 * looper until the work finishes, and read the rows back.
 */
package com.mirenex.wlock.reading.offline

import androidx.room.Room
import androidx.work.Configuration
import androidx.work.NetworkType
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.WorkQuery
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.mirenex.wlock.AppStandInTest
import com.mirenex.wlock.network.NetworkClient
import com.mirenex.wlock.stubs.WlockServerStandIn.Lesson
import com.mirenex.wlock.awaitMain
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The offline lesson store filled from the stand-in, directly (the lesson detail path) and by the workers. */
@RunWith(RobolectricTestRunner::class)
class ReadingSyncTest : AppStandInTest() {

    /**
     * Evaluated on every access, so it always returns the WorkManager that setUp installed for the
     * current test.
     */
    private val wm get() = WorkManager.getInstance(app)

    @Before fun setUp() {
        // Padded title, a double space and a newline in the content. The stored row must trim the
        // title to "Глава 1" and still count 4 words: "Жил-был", "кот", "и", "пёс".
        s.lessons += Lesson(1, " Глава 1 ", "Книга", "Жил-был  кот\nи пёс", grade = 3, sequenceNum = 1, partNumber = 2, minutesPer100Words = 2.5)
        // The book name " Книга " only differs by its spaces, so the book download must treat this
        // lesson as part of "Книга".
        s.lessons += Lesson(2, "Глава 2", " Книга ", "Кот ушёл", minutesPer100Words = 1.5)
        // This lesson is in another book, so a download of "Книга" must leave it out.
        s.lessons += Lesson(3, "Вступление", "Другая", "Текст")
        // With a SynchronousExecutor, work runs on the thread that releases it. runUnique
        // therefore only has to poll until the work reaches a finished state.
        WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        // The app's database singleton would otherwise outlive this test's files.
        ReadingOfflineDatabase::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
    }

    @Test
    fun lessonWithoutAMatchingStoredMd5IsFetchedWithItsTextAndStored() = runBlocking {
        // An in-memory database that is separate from the app's singleton, so the DAO here is
        // built fresh for this test.
        val db = Room.inMemoryDatabaseBuilder(app, ReadingOfflineDatabase::class.java).build()
        val dao = db.readingLessonDao()
        // The list item comes from the server's list call and carries that lesson's contentMd5.
        val item = NetworkClient.api.getReadingLessons().first { it.id == 1 }
        // No row exists yet, so this call fetches the lesson detail. It is the first of the four
        // detail calls counted at the end.
        ReadingOfflineLessonSync.upsertFromListItem(dao, item)
        val row = dao.get("1")!!
        assertEquals(listOf("Жил-был  кот\nи пёс", "Глава 1", "Книга", s.lessons[0].md5), listOf(row.content, row.title, row.workTitle, row.serverContentMd5))
        assertEquals(listOf<Any?>(4, 3, 1, 2, 2.5), listOf(row.wordCount, row.grade, row.sequenceNum, row.partNumber, row.minutesPer100Words))
        // A stored md5 that differs from the list item's md5 forces a second fetch, which replaces
        // the old content.
        dao.upsert(row.copy(content = "старый", serverContentMd5 = "stale"))
        ReadingOfflineLessonSync.upsertFromListItem(dao, item)
        assertEquals("Жил-был  кот\nи пёс", dao.get("1")!!.content)
        // This row's md5 matches, but the list item has no md5 at all. That still forces a fetch
        // (the third one).
        dao.upsert(row.copy(content = "старый"))
        ReadingOfflineLessonSync.upsertFromListItem(dao, item.copy(contentMd5 = null))
        assertEquals("Жил-был  кот\nи пёс", dao.get("1")!!.content)
        // The md5 matches but the stored content is blank, which still forces a fetch (the fourth
        // one).
        dao.upsert(row.copy(content = " "))
        ReadingOfflineLessonSync.upsertFromListItem(dao, item)
        assertEquals("Жил-был  кот\nи пёс", dao.get("1")!!.content)
        // One detail call per upsert proves that each of the four cases above went to the server.
        assertEquals(4, calls("GET /api/reading/lessons/1").size)
        db.close()
    }

    /** Runs the one work of [name], which waits for a network, to its end. */
    private fun runUnique(name: String): WorkInfo {
        // Exactly one work must exist under the unique name, and it must wait for a connected
        // network. Otherwise releasing its constraints would prove nothing.
        val infos = wm.getWorkInfosForUniqueWork(name).get()
        assertEquals(1, infos.size)
        assertEquals(NetworkType.CONNECTED, infos[0].constraints.requiredNetworkType)
        WorkManagerTestInitHelper.getTestDriver(app)!!.setAllConstraintsMet(infos[0].id)
        awaitMain("work $name") { wm.getWorkInfoById(infos[0].id).get()!!.state.isFinished }
        // Read again, because infos[0] is a snapshot taken before the work ran.
        return wm.getWorkInfoById(infos[0].id).get()!!
    }

    @Test
    fun metadataSyncWorkerStoresEveryLessonOnceItsNetworkConstraintIsMet() = runBlocking {
        val name = "reading_library_metadata_sync"
        ReadingLibraryMetadataSync.enqueue(app)
        // The id of the first request, used to show that the second enqueue did not replace it.
        val first = wm.getWorkInfosForUniqueWork(name).get().single().id
        // KEEP: the pending work stays, the second request is dropped.
        ReadingLibraryMetadataSync.enqueue(app)
        val info = runUnique(name)
        assertEquals(first, info.id)
        assertEquals(WorkInfo.State.SUCCEEDED, info.state)
        val dao = ReadingOfflineDatabase.getInstance(app).readingLessonDao()
        // The metadata sync stores every lesson across both books, each with its full text.
        assertEquals(listOf("Жил-был  кот\nи пёс", "Кот ушёл", "Текст"), (1..3).map { dao.get("$it")!!.content })
        assertEquals(1.5, dao.get("2")!!.minutesPer100Words)
    }

    @Test
    fun bookDownloadWorkerStoresOnlyThatBooksLessons() = runBlocking {
        // Blank and null book names must enqueue nothing. " Книга " and "Книга" must end up as the
        // same single unique work.
        ReadingBookSync.enqueueDownloadBook(app, "  ")
        ReadingBookSync.enqueueDownloadBook(app, null)
        ReadingBookSync.enqueueDownloadBook(app, " Книга ")
        ReadingBookSync.enqueueDownloadBook(app, "Книга")
        // The query covers every state, so any extra or replaced work would show up in this count.
        assertEquals(1, wm.getWorkInfos(WorkQuery.fromStates(WorkInfo.State.values().toList())).get().size)
        // The unique work name is built from the hash code of the trimmed book name.
        assertEquals(WorkInfo.State.SUCCEEDED, runUnique("reading_book_${"Книга".hashCode()}").state)
        val dao = ReadingOfflineDatabase.getInstance(app).readingLessonDao()
        assertEquals(listOf("Жил-был  кот\nи пёс", "Кот ушёл"), (1..2).map { dao.get("$it")!!.content })
        // The lesson from the other book is never stored.
        assertNull(dao.get("3"))
    }
}
