/*
 * Turns the view model's dismissLessonProctorRequest into a callback that takes only the request
 * id.
 */
package com.mirenex.wlock.ui.parent

internal class DismissLessonProctorRequestAction(
    private val viewModel: ParentHomeViewModel,
) : (Int) -> Unit {
    override fun invoke(requestId: Int) {
        viewModel.dismissLessonProctorRequest(requestId)
    }
}
