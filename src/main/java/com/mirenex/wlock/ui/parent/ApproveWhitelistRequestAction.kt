/*
 * Passes request id, token and minutes unchanged to approveWhitelistRequest, for use wherever a
 * three-argument callback is expected.
 */
package com.mirenex.wlock.ui.parent

internal class ApproveWhitelistRequestAction(
    private val viewModel: ParentHomeViewModel,
) : (Int, String, Int) -> Unit {
    override fun invoke(requestId: Int, token: String, minutes: Int) {
        viewModel.approveWhitelistRequest(requestId, token, minutes)
    }
}
