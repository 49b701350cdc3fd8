/*
 * Passes a day count unchanged to shiftOverviewScreenTimeByDays; no bounds are checked here.
 */
package com.mirenex.wlock.ui.parent

internal class ShiftOverviewScreenTimeByDaysAction(
    private val viewModel: ParentHomeViewModel,
) : (Int) -> Unit {
    override fun invoke(days: Int) {
        viewModel.shiftOverviewScreenTimeByDays(days)
    }
}
