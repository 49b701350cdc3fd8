/*
 * Pairs a time string with a word, both kept as text.
 */
package com.mirenex.wlock.reading

data class PartialLogEntry(
    val time: String,
    val word: String
)
