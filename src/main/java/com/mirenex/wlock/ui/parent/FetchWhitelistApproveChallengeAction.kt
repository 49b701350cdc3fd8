/*
 * Exposes fetchWhitelistApproveChallenge as a suspending callback that must run inside a
 * coroutine, returning the view model's Result unchanged.
 */
package com.mirenex.wlock.ui.parent

internal class FetchWhitelistApproveChallengeAction(
    private val viewModel: ParentHomeViewModel,
) : suspend (Int) -> Result<Pair<String, Int>> {
    override suspend fun invoke(requestId: Int): Result<Pair<String, Int>> {
        return viewModel.fetchWhitelistApproveChallenge(requestId)
    }
}
