/*
 * Passes the chosen index unchanged to the view model's selectChild.
 */
package com.mirenex.wlock.ui.parent

internal class SelectChildAction(
    private val viewModel: ParentHomeViewModel,
) : (Int) -> Unit {
    override fun invoke(index: Int) {
        viewModel.selectChild(index)
    }
}
