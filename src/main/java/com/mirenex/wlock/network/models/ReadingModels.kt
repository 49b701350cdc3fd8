package com.mirenex.wlock.network.models

import com.google.gson.annotations.SerializedName

/** Урок в списке библиотеки чтения (без текста; [contentMd5] — MD5 текста на сервере). */
data class ReadingLessonItem(
    val id: Int,
    val title: String?,
    @SerializedName("work_title") val workTitle: String?,
    val grade: Int?,
    @SerializedName("sequence_num") val sequenceNum: Int?,
    @SerializedName("part_number") val partNumber: Int?,
    @SerializedName("content_md5") val contentMd5: String?,
    @SerializedName("minutes_per_100_words") val minutesPer100Words: Double?,
)

/** Урок чтения целиком, с текстом. */
data class ReadingLessonDetail(
    val content: String,
    val title: String?,
    @SerializedName("work_title") val workTitle: String?,
    @SerializedName("school_grade") val schoolGrade: Int?,
    @SerializedName("content_md5") val contentMd5: String?,
    @SerializedName("minutes_per_100_words") val minutesPer100Words: Double?,
    @SerializedName("default_minutes_per_100_words") val defaultMinutesPer100Words: Double?,
)

/** Аудиоклип чтения ребёнка: запись одного отрезка слов урока. */
data class AdminReadingAudioClip(
    val id: Int,
    @SerializedName("audio_url") val audioUrl: String?,
    @SerializedName("word_range_start") val wordRangeStart: Int?,
    @SerializedName("word_range_end") val wordRangeEnd: Int?,
)
