package com.mirenex.wlock.ui.parent

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.compose.runtime.mutableStateOf
import com.mirenex.wlock.AppStandInTest
import com.mirenex.wlock.network.models.ParentDeviceItem
import com.mirenex.wlock.prefs.WlockPrefs
import com.mirenex.wlock.ui.child.loadChildParentsDevices
import java.io.ByteArrayInputStream
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import com.mirenex.wlock.ui.child.debugToast as childDebugToast
import com.mirenex.wlock.ui.child.sendDebugToast as childSendDebugToast

/** Feature survey, logout, debug toasts, the child's parent devices and the avatar upload. */
@RunWith(RobolectricTestRunner::class)
class ParentChildHelpersTest : AppStandInTest() {

    @Test
    fun featureSurveyIsSubmittedAndLoadedBack() = runBlocking {
        login("parent", "parent-pass")
        // Before any submission the survey loads as an empty map.
        assertEquals(emptyMap<String, Any?>(), loadParentFeatureSurvey())
        // Invoking the request object submits it; loading back shows done set and the selections
        // in their order.
        SubmitSurveyRequest(listOf("map", "reading"))()
        assertEquals(mapOf("done" to true, "selections" to listOf("map", "reading")), loadParentFeatureSurvey())
    }

    @Test
    fun logoutOnIoIgnoresAServerErrorAndEndsTheSession() = runBlocking {
        // The first logout meets an injected failure, does not throw and leaves the session on the
        // server; the second ends every session.
        s.failNext("/api/auth/logout")
        logoutOnIo()
        assertTrue(stand { sessions.containsValue("kid") })
        logoutOnIo()
        assertTrue(stand { sessions.isEmpty() })
    }

    @Test
    fun debugToastsReachTheServerAndConfirmEvenWhenTheRequestFails() = runBlocking {
        login("parent", "parent-pass")
        assertEquals(true, childDebugToast("dev-1", "привет")["ok"])
        childSendDebugToast("dev-2", "пока", app)
        assertEquals("Отправлено", ShadowToast.getTextOfLatestToast())
        assertEquals(listOf("dev-1" to "привет", "dev-2" to "пока"), stand { toasts.toList() })
        ShadowToast.reset()
        s.failNext("/api/debug/toast")
        childSendDebugToast("dev-2", "офлайн", app)
        // With the request failing, exactly one toast is still shown.
        assertEquals(1, ShadowToast.shownToastCount())
    }

    @Test
    fun childLoadsItsParentsDevices() = runBlocking {
        s.device("p-phone").parent = "parent"
        // A device owned by "parent" is listed with a label built from that name.
        assertEquals(listOf(ParentDeviceItem("p-phone", "Устройство parent")), loadChildParentsDevices().devices)
    }

    @Test
    fun avatarFromTheGalleryIsUploadedStoredAndShownInTheOpenViewer() = runBlocking {
        login("parent", "parent-pass")
        // toJpegBytes(100) turns a 400x200 bitmap into 100x50, keeping the 2:1 ratio with the
        // longer side at 100.
        val photo = Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888).toJpegBytes(100)!!
        val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(photo, 0, photo.size, opts)
        assertEquals(100 to 50, opts.outWidth to opts.outHeight)

        val uri = Uri.parse("content://media/external/images/1")
        // The shadow resolver serves these bytes for the URI, so PickGalleryBytes reads them as if
        // from the gallery.
        shadowOf(app.contentResolver).registerInputStream(uri, ByteArrayInputStream(photo))
        val bytes = PickGalleryBytes(app, uri)()!!
        val viewer = mutableStateOf<Viewer?>(Viewer("old", editable = true))
        var refreshed = 0
        // The upload must store the exact bytes and type on the server, save the new URL with
        // source "upload", point the open viewer at it still editable, and call refresh once.
        uploadAvatarBytes(app, { refreshed++ }, viewer, bytes, "image/jpeg")
        val user = stand { users["parent"]!! }
        assertArrayEquals(photo, user.avatar)
        assertEquals("image/jpeg", user.avatarType)
        val prefs = app.getSharedPreferences(WlockPrefs.NAME, Context.MODE_PRIVATE)
        assertEquals(user.avatarUrl, prefs.getString(WlockPrefs.USER_AVATAR_URL, null))
        assertEquals("upload", prefs.getString(WlockPrefs.USER_AVATAR_SOURCE, null))
        assertEquals(Viewer(user.avatarUrl!!, editable = true), viewer.value)
        assertEquals(1, refreshed)
        val closed = mutableStateOf<Viewer?>(null)
        // A closed viewer (null) stays closed, while refresh still runs.
        uploadAvatarBytes(app, { refreshed++ }, closed, bytes, "image/png")
        assertNull(closed.value)
        assertEquals(2, refreshed)
    }
}
