package com.mirenex.wlock.reading.offline

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * 离线/缓存的课程正文及其元数据。
 */
@Entity(tableName = "reading_lesson_cache")
data class ReadingLessonEntity(
    @PrimaryKey
    @ColumnInfo(name = "lesson_id")
    val lessonId: String,
    val content: String,
    @ColumnInfo(name = "cached_at_ms")
    val cachedAtMs: Long,
    @ColumnInfo(defaultValue = "")
    val title: String = "",
    @ColumnInfo(name = "work_title", defaultValue = "")
    val workTitle: String = "",
    @ColumnInfo(defaultValue = "")
    val grade: Int? = null,
    @ColumnInfo(name = "sequence_num", defaultValue = "0")
    val sequenceNum: Int = 0,
    @ColumnInfo(name = "part_number")
    val partNumber: Int? = null,
    @ColumnInfo(name = "word_count", defaultValue = "0")
    val wordCount: Int = 0,
    @ColumnInfo(name = "server_content_md5", defaultValue = "")
    val serverContentMd5: String = "",
    @ColumnInfo(name = "minutes_per_100_words")
    val minutesPer100Words: Double? = null,
)
