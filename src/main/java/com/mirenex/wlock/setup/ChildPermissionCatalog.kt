/*
 * Describes the nine permissions tracked on the child device. Each entry has a string id, title,
 * hint and description resources, a group, and a preferences key for "never ask". allItems returns
 * them in a fixed order: four REQUIRED_SETUP steps (overlay, usage, accessibility, admin), then
 * the single OPTIONAL_SETUP step (device owner), then four RUNTIME permissions (location, nearby
 * Wi-Fi, microphone, camera).
 */
package com.mirenex.wlock.setup

import com.mirenex.wlock.R

object ChildPermissionCatalog {

    /**
     * These ids are the values stored in ChildPermissionItem.id, so callers can find an entry by
     * id rather than by its list position.
     */
    const val OVERLAY = "overlay"
    const val USAGE = "usage"
    const val ACCESSIBILITY = "accessibility"
    const val ADMIN = "admin"
    const val DEVICE_OWNER = "device_owner"
    const val LOCATION = "location"
    const val NEARBY_WIFI = "nearby_wifi"
    const val MICROPHONE = "microphone"
    const val CAMERA = "camera"

    /**
     * Each call builds new objects, but because ChildPermissionItem is a data class, entries from
     * different calls compare equal by value. The never-ask keys follow two naming patterns: setup
     * steps start with "setup_never_ask_", while runtime keys end in "never_ask" with differing
     * prefixes. Each key must therefore be matched exactly as written here.
     */
    fun allItems(): List<ChildPermissionItem> = listOf(
        ChildPermissionItem(
            OVERLAY,
            R.string.step_overlay_title,
            R.string.child_perm_hint_overlay,
            R.string.step_overlay_desc,
            ChildPermissionGroup.REQUIRED_SETUP,
            "setup_never_ask_overlay",
        ),
        ChildPermissionItem(
            USAGE,
            R.string.step_usage_title,
            R.string.child_perm_hint_usage,
            R.string.step_usage_desc,
            ChildPermissionGroup.REQUIRED_SETUP,
            "setup_never_ask_usage",
        ),
        ChildPermissionItem(
            ACCESSIBILITY,
            R.string.step_accessibility_title,
            R.string.child_perm_hint_accessibility,
            R.string.step_accessibility_desc,
            ChildPermissionGroup.REQUIRED_SETUP,
            "setup_never_ask_accessibility",
        ),
        ChildPermissionItem(
            ADMIN,
            R.string.step_admin_title,
            R.string.child_perm_hint_admin,
            R.string.step_admin_desc,
            ChildPermissionGroup.REQUIRED_SETUP,
            "setup_never_ask_admin",
        ),
        ChildPermissionItem(
            DEVICE_OWNER,
            R.string.step_device_owner_title,
            R.string.child_perm_hint_device_owner,
            R.string.step_device_owner_desc,
            ChildPermissionGroup.OPTIONAL_SETUP,
            "setup_never_ask_device_owner",
        ),
        ChildPermissionItem(
            LOCATION,
            R.string.child_location_permission_title,
            R.string.child_perm_hint_location,
            R.string.child_location_permission_desc,
            ChildPermissionGroup.RUNTIME,
            "location_permission_never_ask",
        ),
        ChildPermissionItem(
            NEARBY_WIFI,
            R.string.child_nearby_wifi_permission_title,
            R.string.child_perm_hint_nearby_wifi,
            R.string.child_nearby_wifi_permission_desc,
            ChildPermissionGroup.RUNTIME,
            "nearby_wifi_permission_never_ask",
        ),
        ChildPermissionItem(
            MICROPHONE,
            R.string.child_mic_permission_title,
            R.string.child_perm_hint_microphone,
            R.string.child_mic_permission_desc,
            ChildPermissionGroup.RUNTIME,
            "child_mic_permission_never_ask",
        ),
        ChildPermissionItem(
            CAMERA,
            R.string.child_camera_permission_title,
            R.string.child_perm_hint_camera,
            R.string.child_camera_permission_desc,
            ChildPermissionGroup.RUNTIME,
            "child_camera_permission_never_ask",
        ),
    )
}
