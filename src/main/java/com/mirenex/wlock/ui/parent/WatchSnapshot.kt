/*
 * Groups one read of watch state, and any field may be null.
 */
package com.mirenex.wlock.ui.parent

private data class WatchSnapshot(
    val status: String?,
    val bestScore: Int?,
    val dataKeys: String?,
    val jsonPreview: String?,
)
