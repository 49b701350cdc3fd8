/*
 * Passes the chosen TrackPeriod unchanged to the view model's setTrackPeriod as a callback.
 */
package com.mirenex.wlock.ui.parent

internal class SetTrackPeriodAction(
    private val viewModel: ParentHomeViewModel,
) : (TrackPeriod) -> Unit {
    override fun invoke(period: TrackPeriod) {
        viewModel.setTrackPeriod(period)
    }
}
