package com.mirenex.wlock.reading.offline

import kotlin.math.max
import kotlin.math.min

internal object ReadingProgressRemap {
    const val WORD_TAIL_MAX = 20

    /** Ostatnie do 20 słów przed [confirmedExclusiveEnd]. */
    fun wordTailFromCleanWords(originalCleanWords: List<String>, confirmedExclusiveEnd: Int): List<String> {
        // Clamping makes an out-of-range end safe. For example, with 50 words and end 50, this
        // returns words 30..49.
        val end = confirmedExclusiveEnd.coerceIn(0, originalCleanWords.size)
        val start = max(0, end - WORD_TAIL_MAX)
        return originalCleanWords.subList(start, end)
    }

    /**
     * Szuka od końca [newCleanWords] ostatniego wystąpienia niepustych słów z anchora
     * (pierwsze znalezione wygrywa). Zwraca matchStartIndex + rozmiar anchora.
     * Degeneracje: anchor pusty/blank → fallback clamp; anchor > newCleanWords.size → 0;
     * brak dopasowania → fallback clamp.
     */
    fun newBoundaryFromTailAnchor(newCleanWords: List<String>, anchor: List<String>, fallbackBoundary: Int): Int {
        val nonBlankAnchor = anchor.filter { it.isNotBlank() }
        if (nonBlankAnchor.isEmpty()) return fallbackBoundary.coerceIn(0, newCleanWords.size)
        val anchorSize = nonBlankAnchor.size
        // An anchor longer than the new text yields 0, not the fallback.
        if (anchorSize > newCleanWords.size) return 0
        // Start positions are scanned from the back, so the latest occurrence wins. For example,
        // [a,b,c,a,b] with anchor [a,b] returns 5.
        for (i in (newCleanWords.size - anchorSize) downTo 0) {
            var match = true
            for (j in 0 until anchorSize) {
                if (newCleanWords[i + j] != nonBlankAnchor[j]) { match = false; break }
            }
            if (match) return min(i + anchorSize, newCleanWords.size)
        }
        return fallbackBoundary.coerceIn(0, newCleanWords.size)
    }
}
