package com.mirenex.wlock.ui.parent

/**
 * Forwards consumeToast, the same call as the other ConsumeToastAction classes.
 */
internal class ConsumeToastAction32(
    private val viewModel: ParentHomeViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.consumeToast()
    }
}
