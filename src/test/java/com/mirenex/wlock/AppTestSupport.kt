package com.mirenex.wlock

import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.google.gson.JsonObject
import com.mirenex.wlock.debug.WlockUsageDebugLog
import com.mirenex.wlock.network.NetworkClient
import com.mirenex.wlock.network.models.LoginRequest
import com.mirenex.wlock.stubs.WlockServerStandIn
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.robolectric.Shadows.shadowOf

/** A fresh stand-in per test as the app's server, a child logged in; debug uploads start off and end drained. */
abstract class AppStandInTest {
    lateinit var s: WlockServerStandIn
    val app: WLockApplication get() = ApplicationProvider.getApplicationContext()

    @Before fun startStandIn() {
        s = WlockServerStandIn()
        NetworkClient.baseUrl = s.start()
        login("kid", "kid-pass")
        // Debug events other tests left queued go to this stand-in and are forgotten.
        WlockUsageDebugLog.applyServerFlags(debugEventsEnabled = true, logcatMirror = false)
        runBlocking { WlockUsageDebugLog.drainAllPendingToServer() }
        WlockUsageDebugLog.applyServerFlags(debugEventsEnabled = false, logcatMirror = false)
        synchronized(s) { s.debugEvents.clear(); s.calls.clear() }
    }

    @After fun stopStandIn() {
        // Work posted to the main looper (Compose's apply notice after a state write) would be lost at its reset
        // and leave later Compose tests in this JVM waiting for ever.
        shadowOf(Looper.getMainLooper()).idle()
        // Status reports the start launched would otherwise call the next test's stand-in.
        app.applicationScope.coroutineContext.cancelChildren()
        runBlocking { WlockUsageDebugLog.drainAllPendingToServer() }
        WlockUsageDebugLog.applyServerFlags(debugEventsEnabled = false, logcatMirror = false)
        s.shutdown()
    }

    fun login(user: String, password: String) = runBlocking { NetworkClient.api.login(LoginRequest(user, password)) }

    fun <T> stand(read: WlockServerStandIn.() -> T): T = synchronized(s) { s.read() }

    fun audit(pred: (JsonObject) -> Boolean) = stand { auditEvents.filter(pred) }

    /**
     * The pattern is matched against "METHOD path", e.g. "POST /api/audit/client-events".
     */
    fun calls(pattern: String) = stand { calls.filter { Regex(pattern).containsMatchIn("${it.method} ${it.path}") } }
}

/** Runs the main looper while background work goes on, until [done] holds (fails after 15 s). */
fun awaitMain(what: String = "condition", done: () -> Boolean) {
    val end = System.currentTimeMillis() + 15_000
    while (true) {
        // The main looper runs on every pass, so work posted there can make [done] true.
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        assertTrue("timed out waiting for $what", System.currentTimeMillis() < end)
        Thread.sleep(20)
    }
}
