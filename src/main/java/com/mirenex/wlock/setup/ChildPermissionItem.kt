/*
 * Holds one permission entry; the hint and never-ask key are nullable.
 */
package com.mirenex.wlock.setup

data class ChildPermissionItem(
    val id: String,
    val titleRes: Int,
    val hintRes: Int?,
    val descRes: Int,
    val group: ChildPermissionGroup,
    val neverAskKey: String?,
)
