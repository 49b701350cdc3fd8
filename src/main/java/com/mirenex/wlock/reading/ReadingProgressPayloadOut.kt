/*
 * Holds reading progress values, with extra fields in a free-form map.
 */
package com.mirenex.wlock.reading

data class ReadingProgressPayloadOut(
    val status: String,
    val currentWordIndex: Int,
    val bestScore: Int,
    val scoreIncrement: Int,
    val data: Map<String, Any?>,
)
