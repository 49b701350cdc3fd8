/*
 * Tests session handling against the server. SessionSync.runOnce aligns the stored prefs with the
 * server's profile and can end the session. ChildSessionRestore saves a child login before a
 * parent logs in on the same device, then puts it back. Each test reads "wlock_prefs" directly and
 * checks the server's device record and call log. Logout is asynchronous, so the tests idle the
 * main looper before asserting its effects.
 */
package com.mirenex.wlock.session

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.webkit.CookieManager
import com.mirenex.wlock.SyncTestSupport
import com.mirenex.wlock.awaitMain
import com.mirenex.wlock.network.NetworkClient
import com.mirenex.wlock.ui.auth.AuthActivity
import kotlinx.coroutines.Job
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SessionTest : SyncTestSupport() {

    /**
     * Read on each access, so every assertion sees the current file.
     */
    private val prefs get() = app.getSharedPreferences("wlock_prefs", Context.MODE_PRIVATE)

    /**
     * Runs one sync pass to its end on the test thread.
     */
    private fun runOnce() = runBlocking { SessionSync.runOnce(app) }

    /** Idles the main looper until the work SessionSync started on the app's scope is over. */
    private fun settle() = awaitMain { app.applicationScope.coroutineContext[Job]!!.children.none { it.isActive } }

    @Test
    fun childResumeStoresTheProfileLinksTheDeviceAndCachesTheParentLink() {
        // The prefs claim parent mode and superadmin. The server's profile for "kid" must override
        // both.
        login("kid")
        prefs.edit().putString("logged_username", "kid").putString("user_mode", "parent")
            .putBoolean("parent_is_superadmin", true).commit()
        runOnce()
        assertEquals("child", prefs.getString("user_mode", null))
        assertFalse(prefs.getBoolean("parent_is_superadmin", true))
        // The stored user id comes from the server profile, not from local state.
        assertEquals(server.users.getValue("kid").id, prefs.getInt("mirenex_user_id", 0))
        assertTrue(prefs.getBoolean("child_has_parent_cached", false))
        // The pass also links the device to the child on the server.
        assertEquals("kid", device.child)
    }

    @Test
    fun onlyHttp401EndsTheSession() {
        // Superadmin is set on the server, so the pass must store it as true.
        server.users.getValue("parent").isSuperadmin = true
        login("parent")
        prefs.edit().putString("logged_username", "parent").commit()
        runOnce()
        assertEquals("parent", device.parent)
        assertTrue(prefs.getBoolean("parent_is_superadmin", false))
        // A server error, a dropped connection and a 403 on the access call keep the session.
        server.failNext("GET /api/me", status = 500)
        runOnce()
        server.offline = true
        runOnce()
        server.offline = false
        // A 403 on the access call is not treated as an auth failure.
        server.failNext("GET /api/wlock/access", status = 403)
        runOnce()
        // Waits for coroutines that SessionSync launched on the app scope. A logout started there
        // would otherwise run only after the assertions.
        settle()
        assertEquals("parent", prefs.getString("logged_username", null))
        // No activity was started, so nothing sent the user to sign in.
        assertNull(shadowOf(app).nextStartedActivity)
        // 401 on the access call, which SessionSync does not guard on its own, logs out.
        server.failNext("GET /api/wlock/access", status = 401)
        runOnce()
        // Logout clears every pref. It runs asynchronously, so the test polls for it.
        awaitMain { prefs.all.isEmpty() }
        val next = shadowOf(app).nextStartedActivity
        assertEquals(AuthActivity::class.java.name, next.component?.className)
        // The auth screen opens as a new task and clears the old one, so the back button cannot
        // return to the session.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK, next.flags)
        assertNull(CookieManager.getInstance().getCookie(server.baseUrl))
        // The server is told about the logout, and the local cookie is dropped as well.
        assertTrue(synchronized(server) { server.calls.any { it.path == "/api/auth/logout" } })
    }

    @Test
    fun parentLoginOnTheChildDeviceIsUndoneByRestore() {
        login("kid")
        prefs.edit().putString("logged_username", "kid").putString("user_mode", "child").putInt("mirenex_user_id", 7).commit()
        // A real activity is built because backup and restore both take an activity.
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        ChildSessionRestore.backupBeforeParentLogin(activity)
        assertTrue(ChildSessionRestore.hasBackup(app))

        login("parent")
        prefs.edit().putString("logged_username", "parent").putString("user_mode", "parent").putInt("mirenex_user_id", 9).commit()
        // Confirms that the cookie now belongs to the parent before the restore runs.
        assertEquals("parent", runBlocking { NetworkClient.api.me() }.username)

        var done = false
        // The restore finishes asynchronously and reports completion through the callback.
        ChildSessionRestore.restoreChildSession(activity) { done = true }
        awaitMain { done }
        assertEquals("kid", prefs.getString("logged_username", null))
        assertEquals("child", prefs.getString("user_mode", null))
        assertEquals(7, prefs.getInt("mirenex_user_id", 0))
        assertFalse(ChildSessionRestore.hasBackup(app))
        // The server sees the child again, so the restore also brought back the child's cookie,
        // not just the prefs.
        assertEquals("kid", runBlocking { NetworkClient.api.me() }.username)
    }
}
