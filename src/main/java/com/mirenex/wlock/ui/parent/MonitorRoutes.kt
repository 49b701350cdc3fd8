/*
 * Route strings kept as compile-time constants; every one starts with "monitor/", and
 * SAFETY_JOURNAL nests under SAFETY's path.
 */
package com.mirenex.wlock.ui.parent

object MonitorRoutes {
    const val AUDIO = "monitor/audio"
    const val LOUD_SIGNAL = "monitor/loud_signal"
    const val MAP_TRACK = "monitor/track"
    const val SAFETY = "monitor/safety"
    const val VIDEO = "monitor/video"
    const val SAFETY_JOURNAL = "monitor/safety/journal"
    const val SCREENSHOT = "monitor/screenshot"
    const val ORIENTATION = "monitor/orientation"
}
