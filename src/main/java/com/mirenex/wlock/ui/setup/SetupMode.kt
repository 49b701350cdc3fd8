/*
 * Lists three setup modes as plain constants with no fields or behaviour.
 */
package com.mirenex.wlock.ui.setup

enum class SetupMode {
    FULL,

    RUNTIME_REMINDER,

    DEVICE_OWNER_ONLY
}
