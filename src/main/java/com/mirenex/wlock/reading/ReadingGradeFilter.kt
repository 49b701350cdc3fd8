/*
 * Filters reading lessons and their grades against a school grade. Null grades and grades outside
 * 1..11 count as unknown, and an unknown value on either side never hides a lesson.
 * gradesFromLessons builds the sorted list of visible grades, and resolveInitialGrade picks from
 * that list.
 */
package com.mirenex.wlock.reading

import com.mirenex.wlock.reading.offline.ReadingLessonEntity

object ReadingGradeFilter {
    fun normalizeSchoolGrade(value: Int?): Int? =
        value?.takeIf { it in 1..11 }

    fun lessonVisibleForSchoolGrade(
        lessonGrade: Int?,
        schoolGrade: Int?,
    ): Boolean {
        val sg = normalizeSchoolGrade(schoolGrade) ?: return true
        val lg = normalizeSchoolGrade(lessonGrade)
        if (lg == null) return true
        // A lesson shows at or above the school grade, so school grade 3 keeps a grade 5 lesson
        // and hides a grade 2 lesson.
        return lg >= sg
    }

    fun filterLessons(
        lessons: List<ReadingLessonEntity>,
        schoolGrade: Int?,
    ): List<ReadingLessonEntity> {
        val sg = normalizeSchoolGrade(schoolGrade) ?: return lessons
        return lessons.filter { lessonVisibleForSchoolGrade(it.grade, sg) }
    }

    fun gradesFromLessons(
        lessons: List<ReadingLessonEntity>,
        schoolGrade: Int?,
    ): List<Int> {
        val raw =
            lessons.mapNotNull { normalizeSchoolGrade(it.grade) }
        return raw
            .filter { lessonVisibleForSchoolGrade(it, schoolGrade) }
            .distinct()
            .sorted()
    }

    fun resolveInitialGrade(
        available: List<Int>,
        schoolGrade: Int?,
        savedGrade: Int,
    ): Int {
        if (available.isEmpty()) return savedGrade
        if (savedGrade in available) return savedGrade
        // The choice order is saved grade, then school grade, then the lowest available grade;
        // with available [4, 6], saved 2 and school 5, the result is 4.
        normalizeSchoolGrade(schoolGrade)?.let { sg ->
            if (sg in available) return sg
        }
        return available.minOrNull() ?: available.first()
    }
}
