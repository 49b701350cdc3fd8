/*
 * Holds the route strings for the parent screens: home stands alone, and most control screens
 * share the "controls/" prefix.
 */
package com.mirenex.wlock.ui.parent

internal object ParentRoutes {
    const val HOME = "home"

    const val LOCK_NOW = "controls/lockNow"
    const val APPS = "controls/apps"
    const val WEBSITES = "controls/websites"
    const val SCREEN_TIME = "controls/screenTime"
    const val ACCUMULATED_MINUTES = "controls/accumulatedMinutes"
    const val SLEEP_MODE = "controls/sleep"
    const val PIN_CODE = "controls/pin"
    /**
     * This is the only route under "parent/security", so keep it distinct from the "controls/pin"
     * route above.
     */
    const val PARENT_PIN_SETTINGS = "parent/security/pin"
    const val LOGS = "controls/logs"
}
