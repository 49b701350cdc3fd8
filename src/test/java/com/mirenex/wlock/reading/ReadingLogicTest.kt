/*
 * Tests ServerReadingApplier as it merges server reading messages into a ReadingState. A message
 * may carry an index delta or full confirmed and provisional arrays, and guards refuse a shrinking
 * boundary or fewer filled slots. The same file covers the newest-only ReadingLogBuffer, grade
 * filtering, session minutes, and the tail anchor ReadingProgressRemap uses to place a boundary in
 * a changed word list.
 */
package com.mirenex.wlock.reading

import com.mirenex.wlock.reading.offline.ReadingLessonEntity
import com.mirenex.wlock.reading.offline.ReadingProgressRemap
import org.json.JSONException
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ReadingLogicTest {
    private val words = listOf("a", "b", "c", "d", "e")
    /**
     * Baseline state: three confirmed "ok", a provisional "p" at index 3, boundary 3 and text
     * "keep". The guards are tested against this.
     */
    private fun marked() = ReadingState.empty("a b c d e", words).apply {
        listOf("ok", "ok", "ok").forEachIndexed { i, s -> confirmedStates[i] = s }
        provisionalStates[3] = "p"
        confirmedBoundaryIndex = 3
        fullTextClean = "keep"
    }
    /**
     * Takes a JSON string, so it does not clash with the scope function apply { } used in marked.
     */
    private fun ReadingState.apply(json: String) = ServerReadingApplier.apply(this, json)

    @Test
    fun serverDeltaMovesBoundaryThenTailRemapsAndCredits() {
        val s = ReadingState.empty("a b c d e", words)
        // The payload may sit under "reading". Each delta is [index, confirmed, provisional].
        // Index 9 is out of range and "junk" is not a triple, so both are skipped, leaving indices
        // 0 and 2 touched.
        val r = s.apply("""{"reading":{"stateDelta":[[0,"ok",""],[2,"","p"],[9,"x","x"],"junk"],
            "confirmedBoundaryIndex":2,"partialCursorIndex":3,"fullTextClean":"a b"}}""")
        assertEquals(setOf(0, 2), r.touchedIndices)
        assertTrue(r.applied)
        assertEquals("delta", r.reason)
        assertEquals(listOf("ok", "", "", "", ""), s.confirmedStates)
        assertEquals(listOf("", "", "p", "", ""), s.provisionalStates)
        assertEquals(listOf(2, 3), listOf(s.confirmedBoundaryIndex, s.partialCursorIndex))
        assertEquals("a b", s.fullTextClean)
        val tail = ReadingProgressRemap.wordTailFromCleanWords(s.originalCleanWords, s.confirmedBoundaryIndex)
        // The tail is the words before boundary 2, ["a","b"]. In the new list they end at index 2,
        // so the new boundary is 3.
        assertEquals(3, ReadingProgressRemap.newBoundaryFromTailAnchor(listOf("x", "a", "b", "c"), tail, 0))
        // 250 words at factor 1.5 gives 3 minutes.
        assertEquals(3, ReadingSessionMinutes.baseMinutesForWords(250, 1.5))
    }

    @Test
    fun fullReplaceBoundaryAndCountRegressGuards() {
        marked().let { s ->
            val r = s.apply("""{"confirmedStates":["ok","ok","ok","ok",""],"provisionalStates":["","","","","q"],"confirmedBoundaryIndex":1}""")
            assertEquals("skip_confirmed:boundary_regress", r.reason)
            assertFalse(r.applied)
            assertEquals(listOf(4, 3, 3), listOf(r.incomingConfirmedNonEmpty, r.localConfirmedNonEmptyBefore, s.confirmedBoundaryIndex))
            assertEquals("p", s.provisionalStates[3])
            assertEquals("", s.confirmedStates[3])
        }
        // Two filled confirmed slots against three local ones is a count regress.
        assertEquals("skip_confirmed:count_regress", marked().apply("""{"confirmedStates":["ok","ok","","",""]}""").reason)
        // An all-empty array adds the all_empty marker before the reason.
        assertEquals("skip_confirmed:all_empty:count_regress", marked().apply("""{"confirmedStates":["","",""]}""").reason)
        marked().let { s ->
            // a non-numeric boundary is no regression, and the boundary stays
            val r = s.apply("""{"confirmedStates":["ok","ok","ok","ok",""],"confirmedBoundaryIndex":"x"}""")
            assertEquals("full_confirmed", r.reason)
            assertEquals(-1, r.incomingConfirmedBoundaryIndex)
            assertEquals("ok", s.confirmedStates[3])
            assertEquals(3, s.confirmedBoundaryIndex)
        }
        marked().let { s ->
            // confirmed skipped keeps the reason; provisional still replaced
            val r = s.apply("""{"confirmedStates":["ok"],"provisionalStates":["","","","p","q"]}""")
            assertEquals("skip_confirmed:count_regress", r.reason)
            assertTrue(r.applied)
            assertEquals("q", s.provisionalStates[4])
        }
        // " " counts as empty, so this provisional array has no filled slots.
        assertEquals("skip_provisional:all_empty:count_regress", marked().apply("""{"provisionalStates":[""," "]}""").reason)
        marked().let { s ->
            val r = s.apply("""{"confirmedBoundaryIndex":2,"partialCursorIndex":1,"fullTextClean":" "}""")
            assertEquals("skip_boundary_regress", r.reason)
            assertEquals(listOf(3, 1), listOf(s.confirmedBoundaryIndex, s.partialCursorIndex))
            assertEquals("keep", s.fullTextClean)
            // The same boundary as the local one changes nothing.
            assertEquals("noop", s.apply("""{"confirmedBoundaryIndex":3}""").reason)
        }
    }

    @Test
    fun deltaEdgesAndMalformedMessage() {
        marked().let { s ->
            val r = s.apply("""{"stateDelta":[],"confirmedStates":["z","z","z","z","z"]}""")
            assertNull(r.touchedIndices)
            assertEquals("noop", r.reason)
            assertFalse(r.applied)
            assertEquals("ok", s.confirmedStates[0])
            // Indices -1 and 5 fall outside the 5 words, giving an empty set rather than null.
            assertEquals(emptySet<Int>(), s.apply("""{"stateDelta":[[-1,"x",""],[5,"x",""]]}""").touchedIndices)
            // incoming word list widens the range; a triple without values clears its slot
            s.apply("""{"originalCleanWords":["a","b","c","d","e","f","g"],"stateDelta":[[6,"ok",""],[0]]}""")
            assertEquals(listOf("", "ok", "ok", "", "", "", "ok"), s.confirmedStates)
            assertEquals(words, s.originalCleanWords)
        }
        val s = marked()
        try {
            // Truncated JSON throws JSONException before anything changes, so slot 0 keeps "ok".
            s.apply("""{"stateDelta":[[0,"x","x"]""")
            fail()
        } catch (_: JSONException) {
        }
        assertEquals("ok", s.confirmedStates[0])
    }

    @Test
    fun logBufferKeepsNewestAsJson() {
        // With a cap of 2, adding three messages keeps only the newest two.
        val b = ReadingLogBuffer(maxEntries = 2)
        listOf("m1", "m2", "m3").forEach { b.add("asr", "cat", "tag", it) }
        val root = JSONObject(b.toDbJsonString())
        assertEquals(1, root.getInt("v"))
        val arr = root.getJSONArray("entries")
        assertEquals(listOf("m2", "m3"), (0 until arr.length()).map { arr.getJSONObject(it).getString("message") })
        // Each timestamp is formatted as HH:mm:ss.SSS.
        assertTrue(arr.getJSONObject(0).getString("tsStr").matches(Regex("\\d\\d:\\d\\d:\\d\\d\\.\\d{3}")))
    }

    @Test
    fun gradeFilterMinutesAndTailAnchors() {
        // The lessonId is the grade as text, or "null" when there is no grade.
        fun lesson(g: Int?) = ReadingLessonEntity(lessonId = "$g", content = "", cachedAtMs = 0, grade = g)
        val ls = listOf(lesson(3), lesson(7), lesson(null), lesson(12), lesson(5), lesson(7))
        // With grade 5, the grade-3 lesson is dropped. Ungraded lessons and duplicates stay, and
        // order is kept; with grade 0 nothing is filtered.
        assertEquals(listOf("7", "null", "12", "5", "7"), ReadingGradeFilter.filterLessons(ls, 5).map { it.lessonId })
        assertEquals(ls, ReadingGradeFilter.filterLessons(ls, 0))
        // Only 5 and 7 are returned. 3, 12 and null are left out, and the two 7s merge into one.
        assertEquals(listOf(5, 7), ReadingGradeFilter.gradesFromLessons(ls, 5))
        // Results for the four argument sets: an empty list gives 9, [5,9] gives 9, [3,5] gives 5,
        // and [5,3] with 4 gives 3.
        assertEquals(listOf(9, 9, 5, 3), listOf(
            ReadingGradeFilter.resolveInitialGrade(emptyList(), 5, 9),
            ReadingGradeFilter.resolveInitialGrade(listOf(5, 9), 5, 9),
            ReadingGradeFilter.resolveInitialGrade(listOf(3, 5), 5, 9),
            ReadingGradeFilter.resolveInitialGrade(listOf(5, 3), 4, 9),
        ))
        assertEquals(listOf(0, 0, 1), listOf(
            ReadingSessionMinutes.baseMinutesForWords(-100, 2.0),
            ReadingSessionMinutes.baseMinutesForWords(100, -1.0),
            ReadingSessionMinutes.baseMinutesForWords(199, 1.0),
        ))
        val fifty = (0 until 50).map { "w$it" }
        // Boundary 99 is clamped to the 50 words, and only the last 20 before it are returned.
        assertEquals(fifty.subList(30, 50), ReadingProgressRemap.wordTailFromCleanWords(fifty, 99))
        // A negative boundary gives an empty tail.
        assertEquals(emptyList<String>(), ReadingProgressRemap.wordTailFromCleanWords(fifty, -3))
        val abcab = listOf("a", "b", "c", "a", "b")
        // The blank word is dropped, leaving ["a","b"], which matches at 0 and at 3. With hint 1
        // the match at 3 is used, giving 5.
        assertEquals(5, ReadingProgressRemap.newBoundaryFromTailAnchor(abcab, listOf("a", " ", "b"), 1))
        // A tail of only blanks gives hint 9 clamped to the list size, 5.
        assertEquals(5, ReadingProgressRemap.newBoundaryFromTailAnchor(abcab, listOf(" "), 9))
        // A tail longer than the word list gives 0.
        assertEquals(0, ReadingProgressRemap.newBoundaryFromTailAnchor(abcab, List(6) { "a" }, 4))
        // A tail not found returns the hint, 4.
        assertEquals(4, ReadingProgressRemap.newBoundaryFromTailAnchor(abcab, listOf("z"), 4))
    }
}
