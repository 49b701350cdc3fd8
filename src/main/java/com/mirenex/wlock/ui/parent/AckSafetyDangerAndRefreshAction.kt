/*
 * Exposes the view model's ackSafetyDangerAndRefresh as a plain no-argument callback.
 */
package com.mirenex.wlock.ui.parent

internal class AckSafetyDangerAndRefreshAction(
    private val viewModel: ParentHomeViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.ackSafetyDangerAndRefresh()
    }
}
