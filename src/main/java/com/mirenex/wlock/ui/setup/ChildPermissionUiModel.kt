/*
 * Holds what one permission card displays. bind reads every field, and id is used for the
 * callbacks and for finding the highlighted card.
 */
package com.mirenex.wlock.ui.setup

data class ChildPermissionUiModel(
    val id: String,
    val title: String,
    val hint: String?,
    val description: String,
    val isGranted: Boolean,
    val isExpanded: Boolean,
    val neverAskEnabled: Boolean,
    val neverAskChecked: Boolean,
    val adbHint: String?,
    val cardAlt: Boolean
)
