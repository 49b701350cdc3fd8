/*
 * Merges a server reading message given as JSON text into a mutable ReadingState in place and
 * reports what happened. The per-word confirmed and provisional lists are updated either by a
 * sparse stateDelta of [index, confirmed, provisional] triples or by whole-array replacement.
 * Whole-array replacement is skipped when it would lose marks or move the boundary backwards.
 * Afterwards the boundary, cursor, session start and full text are updated. ApplyResult returns
 * the touched indices, a changed flag, a reason tag and before/incoming counts for diagnostics.
 */
package com.mirenex.wlock.reading

import org.json.JSONException
import org.json.JSONObject

object ServerReadingApplier {

    /**
     * Only one reason tag is kept: the confirmed-list outcome wins over the provisional one, and
     * either wins over the boundary tag. applied can be true while reason starts with "skip" if
     * the boundary still advanced.
     */
    data class ApplyResult(
        val touchedIndices: Set<Int>?,
        val applied: Boolean,
        val reason: String,
        val incomingConfirmedBoundaryIndex: Int?,
        val incomingConfirmedNonEmpty: Int?,
        val localConfirmedNonEmptyBefore: Int,
        val localBoundaryBefore: Int
    )

    /**
     * The JSONObject constructor throws JSONException when the text is not a JSON object, before
     * state is touched.
     */
    @Throws(JSONException::class)
    fun apply(state: ReadingState, messageJsonText: String): ApplyResult {
        // Fields may be wrapped in a "reading" object; otherwise they sit at the top level.
        val root = JSONObject(messageJsonText)
        val reading = root.optJSONObject("reading") ?: root

        // Snapshot: what we think we have before applying any update.
        val localBoundaryBefore = state.confirmedBoundaryIndex
        /**
         * These are taken before any mutation so the caller can compare them with the incoming
         * values in the result.
         */
        val localConfirmedNonEmptyBefore = state.confirmedStates.count { it.isNotBlank() }

        var touched: MutableSet<Int>? = null
        var applied = false
        var reason = "noop"
        /**
         * A key that is present but not numeric yields -1, which the boundary guard below ignores
         * because it requires a value of 0 or more.
         */
        val incomingConfirmedBoundaryIndex: Int? =
            if (reading.has("confirmedBoundaryIndex")) reading.optInt("confirmedBoundaryIndex", -1) else null
        var incomingConfirmedNonEmpty: Int? = null

        // Incoming words are only inspected; the canonical word list is left unchanged.
        var incomingWordCount = 0
        if (reading.has("originalCleanWords")) {
            val arr = reading.optJSONArray("originalCleanWords")
            // An empty or non-array value leaves the count at 0, so padding then depends only on
            // local sizes.
            if (arr != null && arr.length() > 0) {
                incomingWordCount = arr.length()
            }
        }

        // State update semantics:
        // - If stateDelta is an array => APPLY DELTA.
        // - Else => FULL REPLACE confirmed/provisional arrays.
        val deltaArr = reading.optJSONArray("stateDelta")
        /**
         * An empty stateDelta array still takes this branch and changes nothing, so any full
         * arrays in the same message are ignored.
         */
        if (deltaArr != null) {
            if (deltaArr.length() > 0) {
                // For example, with 10 local words, 12 incoming words and lists of sizes 8 and 9,
                // n is 12 and both lists are padded with "" to 12.
                val n = maxOf(
                    maxOf(state.originalCleanWords.size, incomingWordCount),
                    maxOf(state.confirmedStates.size, state.provisionalStates.size)
                )
                while (state.confirmedStates.size < n) state.confirmedStates.add("")
                while (state.provisionalStates.size < n) state.provisionalStates.add("")

                touched = linkedSetOf<Int>()
                for (i in 0 until deltaArr.length()) {
                    // Entries that are not arrays are skipped, and so are indices outside 0 until
                    // n, with no error.
                    val triple = deltaArr.optJSONArray(i) ?: continue
                    val idx = triple.optInt(0, -1)
                    if (idx < 0 || idx >= n) continue
                    // A missing element becomes "", which clears that slot rather than keeping its
                    // old value.
                    val c = triple.optString(1, "")
                    val p = triple.optString(2, "")
                    while (state.confirmedStates.size <= idx) state.confirmedStates.add("")
                    while (state.provisionalStates.size <= idx) state.provisionalStates.add("")
                    state.confirmedStates[idx] = c
                    state.provisionalStates[idx] = p
                    touched.add(idx)
                }
                // This is set even if every triple was skipped, so touched can be empty while
                // applied is true.
                applied = true
                reason = "delta"
            }
        } else if (reading.has("confirmedStates") || reading.has("provisionalStates")) {
            val confArr = reading.optJSONArray("confirmedStates")
            val provArr = reading.optJSONArray("provisionalStates")

            // Both replacements share this guard, and it compares against the boundary before it
            // is updated further down.
            val incomingBoundaryRegressesForGuard = incomingConfirmedBoundaryIndex != null && incomingConfirmedBoundaryIndex >= 0 && incomingConfirmedBoundaryIndex < state.confirmedBoundaryIndex

            if (confArr != null) {
                var incomingAllBlank = true
                for (i in 0 until confArr.length()) {
                    if (confArr.optString(i, "").isNotBlank()) { incomingAllBlank = false; break }
                }
                val localHasConfirmedMarks = state.confirmedStates.any { it.isNotBlank() }
                val localConfirmedNonEmptyNow = state.confirmedStates.count { it.isNotBlank() }
                val incomingConfirmedNonEmptyNow = (0 until confArr.length()).count { confArr.optString(it, "").isNotBlank() }
                incomingConfirmedNonEmpty = incomingConfirmedNonEmptyNow
                // For example, 5 local non-blank marks and 4 incoming ones count as a regression;
                // with no local marks, nothing counts as one.
                val incomingConfirmedRegressesByCount = localHasConfirmedMarks && incomingConfirmedNonEmptyNow < localConfirmedNonEmptyNow

                val shouldSkipConfirmedReplace =
                    (incomingAllBlank && localHasConfirmedMarks) ||
                    incomingBoundaryRegressesForGuard ||
                    incomingConfirmedRegressesByCount

                if (!shouldSkipConfirmedReplace) {
                    state.confirmedStates.clear()
                    for (i in 0 until confArr.length()) {
                        state.confirmedStates.add(confArr.optString(i, ""))
                    }
                    applied = true
                    reason = "full_confirmed"
                } else {
                    // The suffixes accumulate, for example
                    // "skip_confirmed:boundary_regress:count_regress".
                    reason = "skip_confirmed" +
                        (if (incomingAllBlank && localHasConfirmedMarks) ":all_empty" else "") +
                        (if (incomingBoundaryRegressesForGuard) ":boundary_regress" else "") +
                        (if (incomingConfirmedRegressesByCount) ":count_regress" else "")
                }
            }
            if (provArr != null) {
                var incomingAllBlankProv = true
                for (i in 0 until provArr.length()) {
                    if (provArr.optString(i, "").isNotBlank()) { incomingAllBlankProv = false; break }
                }
                val localHasProv = state.provisionalStates.any { it.isNotBlank() }
                val localProvNonEmptyNow = state.provisionalStates.count { it.isNotBlank() }
                val incomingProvNonEmptyNow = (0 until provArr.length()).count { provArr.optString(it, "").isNotBlank() }
                val incomingProvRegressesByCount = localHasProv && incomingProvNonEmptyNow < localProvNonEmptyNow

                val shouldSkipProvReplace =
                    (incomingAllBlankProv && localHasProv) ||
                    incomingBoundaryRegressesForGuard ||
                    incomingProvRegressesByCount

                if (!shouldSkipProvReplace) {
                    state.provisionalStates.clear()
                    for (i in 0 until provArr.length()) {
                        state.provisionalStates.add(provArr.optString(i, ""))
                    }
                    applied = true
                    // Provisional only sets the reason if the confirmed branch left it as "noop".
                    if (reason == "noop") reason = "full_provisional"
                } else {
                    if (reason == "noop") {
                        reason = "skip_provisional" +
                            (if (incomingAllBlankProv && localHasProv) ":all_empty" else "") +
                            (if (incomingBoundaryRegressesForGuard) ":boundary_regress" else "") +
                            (if (incomingProvRegressesByCount) ":count_regress" else "")
                    }
                }
            }

        }

        // Boundary is monotonic; decreases are ignored.
        if (reading.has("confirmedBoundaryIndex")) {
            // An equal value leaves applied unchanged. For example, a local boundary of 7 with
            // incoming 9 sets 9 and marks applied, while incoming 5 keeps 7.
            val v = reading.optInt("confirmedBoundaryIndex", state.confirmedBoundaryIndex)
            if (v >= state.confirmedBoundaryIndex) {
                if (v != state.confirmedBoundaryIndex) applied = true
                state.confirmedBoundaryIndex = v
            } else {
                // This tag appears only when no list branch set a reason earlier.
                if (reason == "noop") reason = "skip_boundary_regress"
            }
        }

        if (reading.has("partialCursorIndex")) {
            // Unlike the boundary, the cursor and session start are overwritten without a
            // monotonic check and can decrease.
            state.partialCursorIndex = reading.optInt("partialCursorIndex", state.partialCursorIndex)
        }
        if (reading.has("sessionStartWordIndex")) {
            state.sessionStartWordIndex = reading.optInt("sessionStartWordIndex", state.sessionStartWordIndex)

        }
        // Optional full text (if non-blank, replace).
        val ft = reading.optString("fullTextClean", "")
        /**
         * An absent or blank value keeps the existing text.
         */
        if (ft.isNotBlank()) {
            state.fullTextClean = ft
        }
        /**
         * touchedIndices stays null unless a non-empty stateDelta was processed.
         */
        return ApplyResult(
            touchedIndices = touched,
            applied = applied,
            reason = reason,
            incomingConfirmedBoundaryIndex = incomingConfirmedBoundaryIndex,
            incomingConfirmedNonEmpty = incomingConfirmedNonEmpty,
            localConfirmedNonEmptyBefore = localConfirmedNonEmptyBefore,
            localBoundaryBefore = localBoundaryBefore
        )
    }
}
