/*
 * Wraps prefetchOverviewUsageAroundCurrent on the held view model as a no-argument callback.
 */
package com.mirenex.wlock.ui.parent

internal class PrefetchOverviewUsageAroundCurrentAction(
    private val viewModel: ParentHomeViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.prefetchOverviewUsageAroundCurrent()
    }
}
