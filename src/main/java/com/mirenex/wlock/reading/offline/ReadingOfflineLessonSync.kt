/*
 * Caches one lesson's text from a list entry, fetching the full lesson only when no text is cached
 * or the stored MD5 differs from the list's.
 */
package com.mirenex.wlock.reading.offline

import com.mirenex.wlock.network.NetworkClient
import com.mirenex.wlock.network.models.ReadingLessonItem

/**
 * 单课正文写入：内容 MD5 一致且已有正文时跳过 GET 课程详情，仅刷新元数据。
 */
object ReadingOfflineLessonSync {

    suspend fun upsertFromListItem(dao: ReadingLessonDao, item: ReadingLessonItem) {
        val id = item.id.toString()
        val existing = dao.get(id)
        val serverMd5 = item.contentMd5?.trim().orEmpty()
        // The fetch is skipped only when the list gives a non-blank MD5, it equals the stored one,
        // and the cached text is non-blank.
        if (existing != null && serverMd5.isNotEmpty() &&
            existing.serverContentMd5 == serverMd5 && existing.content.isNotBlank()
        ) {
            // Blank or null list fields keep the cached values, so a sparse list item never erases
            // stored metadata.
            dao.upsert(
                existing.copy(
                    cachedAtMs = System.currentTimeMillis(),
                    title = item.title?.trim().orEmpty().ifBlank { existing.title },
                    workTitle = item.workTitle?.trim().orEmpty().ifBlank { existing.workTitle },
                    grade = (item.grade ?: existing.grade),
                    sequenceNum = item.sequenceNum ?: existing.sequenceNum,
                    partNumber = item.partNumber ?: existing.partNumber,
                    minutesPer100Words = item.minutesPer100Words ?: existing.minutesPer100Words,
                ),
            )
            return
        }
        val detail = NetworkClient.api.getReadingLesson(id)
        // Counts whitespace-separated tokens: " two  words " gives 2, and empty text gives 0.
        val wc = detail.content.trim().split(Regex("\\s+")).count { it.isNotBlank() }
        // Grade and reading speed come from the detail first and then the list; a missing sequence
        // number becomes 0.
        dao.upsert(
            ReadingLessonEntity(
                lessonId = id,
                content = detail.content,
                cachedAtMs = System.currentTimeMillis(),
                title = detail.title?.trim().orEmpty(),
                workTitle = detail.workTitle?.trim().orEmpty(),
                grade = detail.schoolGrade ?: item.grade,
                sequenceNum = item.sequenceNum ?: 0,
                partNumber = item.partNumber,
                wordCount = wc,
                serverContentMd5 = detail.contentMd5?.trim().orEmpty(),
                minutesPer100Words = detail.minutesPer100Words
                    ?: detail.defaultMinutesPer100Words
                    ?: item.minutesPer100Words,
            ),
        )
    }
}
