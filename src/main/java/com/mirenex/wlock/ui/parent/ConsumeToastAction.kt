package com.mirenex.wlock.ui.parent

/**
 * Forwards consumeToast to the held view model.
 */
internal class ConsumeToastAction(
    private val viewModel: ParentHomeViewModel,
) : () -> Unit {
    override fun invoke() {
        // This is called right after the toast is shown, so the same state.toast is not shown
        // again.
        viewModel.consumeToast()
    }
}
