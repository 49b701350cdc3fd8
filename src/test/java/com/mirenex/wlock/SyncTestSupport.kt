package com.mirenex.wlock

import android.webkit.CookieManager
import androidx.test.core.app.ApplicationProvider
import com.mirenex.wlock.cache.CacheService
import com.mirenex.wlock.debug.WlockUsageDebugLog
import com.mirenex.wlock.network.NetworkClient
import com.mirenex.wlock.network.models.LoginRequest
import com.mirenex.wlock.repository.DeviceRepository
import com.mirenex.wlock.stubs.WlockServerStandIn
import com.mirenex.wlock.util.DeviceId
import java.time.Instant
import java.time.LocalTime
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Before

/** The sync tests' common ground: the stand-in on 127.0.0.1, this device's id and its lock-state cache. */
abstract class SyncTestSupport {
    val app: WLockApplication get() = ApplicationProvider.getApplicationContext()
    lateinit var server: WlockServerStandIn
    lateinit var did: String
    lateinit var cache: CacheService

    @Before
    fun startStandIn() {
        server = WlockServerStandIn().also { it.start() }
        NetworkClient.baseUrl = server.baseUrl
        CookieManager.getInstance().removeAllCookies(null)
        WlockUsageDebugLog.applyServerFlags(false, false)
        // This is the id the app itself reports, since it is stored once per install.
        did = DeviceId.forServer(app)
        cache = CacheService(app)
    }

    @After
    fun stopStandIn() {
        // Reports and watchdogs still running would call the next test's stand-in.
        app.applicationScope.coroutineContext.cancelChildren()
        WlockUsageDebugLog.applyServerFlags(false, false)
        server.shutdown()
    }

    val device get() = server.device(did)

    /**
     * The password is the user plus "-pass", so "kid" logs in with "kid-pass".
     */
    fun login(user: String) = runBlocking { NetworkClient.api.login(LoginRequest(user, "$user-pass")) }

    /** "kid" logs in on this device, [setUp] shapes the stand-in's device, then a device check fills the cache. */
    fun seedChild(setUp: WlockServerStandIn.Device.() -> Unit = {}) {
        login("kid")
        // The device is bound to "kid" before setUp runs, so setUp can change that.
        device.child = "kid"
        device.setUp()
        // The check runs last, so the cache reflects whatever setUp shaped.
        runBlocking { DeviceRepository(cache).checkAndCache(app, did) }
    }

    /** Calls to this device's [action] (e.g. "check", "use-accumulated"), in the order received. */
    fun calls(action: String) = synchronized(server) { server.calls.filter { it.path.substringBefore('?') == "/api/wlock/devices/$did/$action" } }

    /**
     * Seconds precision: inMinutes(5, 30) is now, truncated to the second, plus 330 s.
     */
    fun inMinutes(minutes: Long, seconds: Long = 0): Instant = Instant.now().truncatedTo(ChronoUnit.SECONDS).plusSeconds(minutes * 60 + seconds)

    /** Writes the cache as a test input; [sleep] puts now inside a sleep interval. */
    fun saveCache(
        balance: Int, until: Instant? = null, fromAccumulated: Boolean = until != null, limit: Int? = null,
        used: Int = 0, usedDate: String? = java.time.LocalDate.now().toString(), sleep: Boolean = false,
    ) {
        // At 23:30 the sleep window is 22:30 to 00:30, which crosses midnight.
        val hm = { m: Long -> LocalTime.now().plusMinutes(m).format(DateTimeFormatter.ofPattern("HH:mm")) }
        cache.saveState(
            false, emptyList(), emptyList(), until?.toString(), Instant.now().toString(), balance,
            if (sleep) hm(-60) else null, if (sleep) hm(60) else null,
            tempUnlockFromAccumulated = fromAccumulated, tempUnlockFromPin = until != null && !fromAccumulated,
            accumulatedDailyLimitMinutes = limit, accumulatedUsedTodayMinutes = used, accumulatedUsedTodayDate = usedDate,
        )
    }
}
