/*
 * Exposes the view model's refresh as a plain no-argument callback.
 */
package com.mirenex.wlock.ui.parent

internal class RefreshAction(
    private val viewModel: ParentHomeViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.refresh()
    }
}
