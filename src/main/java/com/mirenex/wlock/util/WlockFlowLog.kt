package com.mirenex.wlock.util

import android.util.Log

/** Журнал шагов входа и сессии в logcat. */
object WlockFlowLog {
    fun i(msg: String) {
        // All flow steps share one tag, so a single logcat filter shows them together.
        Log.i("WlockFlow", msg)
    }
}
