/*
 * Bundles display tokens with a separate list of cleaned word strings.
 */
package com.mirenex.wlock.ui.parent

private data class ParsedTokens(
    val tokens: List<DisplayToken>,
    val cleanWords: List<String>,
)
