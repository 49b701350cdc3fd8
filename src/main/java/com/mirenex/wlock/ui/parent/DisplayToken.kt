/*
 * Pairs a display string with an optional word index, null unless given.
 */
package com.mirenex.wlock.ui.parent

internal data class DisplayToken(
    val text: String,
    val wordIndex: Int? = null,
)
