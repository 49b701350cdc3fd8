/*
 * Turns the view model's dismissWhitelistRequest into a callback that takes only the request id.
 */
package com.mirenex.wlock.ui.parent

internal class DismissWhitelistRequestAction(
    private val viewModel: ParentHomeViewModel,
) : (Int) -> Unit {
    override fun invoke(requestId: Int) {
        viewModel.dismissWhitelistRequest(requestId)
    }
}
