/*
 * Sorts permission items into required setup, optional setup, or runtime.
 */
package com.mirenex.wlock.setup

enum class ChildPermissionGroup {
    REQUIRED_SETUP,
    OPTIONAL_SETUP,
    RUNTIME,
}
