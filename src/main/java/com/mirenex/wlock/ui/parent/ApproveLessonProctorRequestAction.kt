/*
 * Passes request id, token and minutes unchanged to approveLessonProctorRequest on the held view
 * model.
 */
package com.mirenex.wlock.ui.parent

internal class ApproveLessonProctorRequestAction(
    private val viewModel: ParentHomeViewModel,
) : (Int, String, Int) -> Unit {
    override fun invoke(requestId: Int, token: String, minutes: Int) {
        viewModel.approveLessonProctorRequest(requestId, token, minutes)
    }
}
