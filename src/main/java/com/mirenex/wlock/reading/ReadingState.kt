/*
 * Holds the mutable progress of reading one text aloud, as per-word state strings, word-index
 * cursors, timing, accumulated transcripts and a log of partial results, and the companion builds
 * a blank starting state. Because lists and vars are mutable, a data-class copy still shares the
 * same lists with its source.
 */
package com.mirenex.wlock.reading

/**
 * 阅读进度状态：确认/临时状态、partial 游标、核验基线与 partial 日志。
 *
 * - [confirmedStates] / [provisionalStates]：索引与 [originalCleanWords] 对齐。
 * - [fullTextClean] / [fullTextTimestamped]：累积全文，初始为空串。
 */
data class ReadingState(
    val originalText: String,
    val originalCleanWords: List<String>,
    val confirmedStates: MutableList<String>,
    val provisionalStates: MutableList<String>,
    var confirmedBoundaryIndex: Int,
    var partialCursorIndex: Int,
    var sessionStartWordIndex: Int,
    var verifiedThroughWordExclusive: Int,
    var pendingCheckPartialLogStart: Int,
    var readingPendingVerifyAsrBaseline: String,
    var totalRecordingMs: Long,
    var fullTextClean: String,
    var fullTextTimestamped: String,
    val partialLog: MutableList<PartialLogEntry>
) {
    companion object {
        /**
         * Sizes both state lists to the word count so index alignment holds from the start; five
         * words give two lists of five empty strings, and no words give empty lists.
         */
        fun empty(originalText: String, originalCleanWords: List<String>): ReadingState {
            val n = originalCleanWords.size
            // Every cursor and counter starts at zero, and both accumulated transcripts and the
            // baseline start empty.
            return ReadingState(
                originalText = originalText,
                originalCleanWords = originalCleanWords,
                confirmedStates = MutableList(n) { "" },
                provisionalStates = MutableList(n) { "" },
                confirmedBoundaryIndex = 0,
                partialCursorIndex = 0,
                sessionStartWordIndex = 0,
                verifiedThroughWordExclusive = 0,
                pendingCheckPartialLogStart = 0,
                readingPendingVerifyAsrBaseline = "",
                totalRecordingMs = 0L,
                fullTextClean = "",
                fullTextTimestamped = "",
                partialLog = mutableListOf()
            )
        }
    }
}
