/*
 * Reacts to each emitted Int: 0 calls onShiftOlder, 2 calls onShiftNewer only if hasNextPage was
 * true when built, and other values do nothing.
 */
package com.mirenex.wlock.ui.parent

import kotlinx.coroutines.flow.FlowCollector

private class OverviewScreenTimeCarouselCollector(
    private val onShiftOlder: () -> Unit,
    private val hasNextPage: Boolean,
    private val onShiftNewer: () -> Unit,
) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        when (value) {
            0 -> onShiftOlder()
            2 ->
                if (hasNextPage) {
                    onShiftNewer()
                }
        }
    }
}
