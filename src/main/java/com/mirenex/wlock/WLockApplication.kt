/*
 * Sets up process-wide state when the app starts: a long-lived coroutine scope for work that
 * outlives any one screen, and three startup calls made in onCreate.
 */
package com.mirenex.wlock

import android.app.Application
import com.mirenex.wlock.debug.WlockClientEventLog
import com.mirenex.wlock.debug.WlockRemoteLogs
import com.mirenex.wlock.e2e.ParanoidSeedMigrations
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

/**
 * Application.onCreate runs before any activity, service or receiver is created, so everything
 * here is ready before the first screen appears.
 */
class WLockApplication : Application() {

    /** Работа, которая переживает экраны (отчёты устройства, выход из сессии). */
    val applicationScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    override fun onCreate() {
        super.onCreate()
        // The remote-log queue is opened here, so WlockRemoteLogs.lineForce and flush return early
        // if they are called before this line.
        WlockClientEventLog.init(this)
        WlockRemoteLogs.init(this)
        ParanoidSeedMigrations.cleanupLegacyPlaintextSeed(this)
    }
}
