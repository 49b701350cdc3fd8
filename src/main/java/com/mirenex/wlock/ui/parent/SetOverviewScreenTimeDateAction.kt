/*
 * Forwards a LocalDate unchanged to setOverviewScreenTimeDate, so callers can hold a plain
 * function instead of the view model.
 */
package com.mirenex.wlock.ui.parent

import java.time.LocalDate

internal class SetOverviewScreenTimeDateAction(
    private val viewModel: ParentHomeViewModel,
) : (LocalDate) -> Unit {
    override fun invoke(date: LocalDate) {
        viewModel.setOverviewScreenTimeDate(date)
    }
}
