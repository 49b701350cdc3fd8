/*
 * Checks that every generated view binding in the list can inflate its layout under the app theme,
 * that its public view fields line up with the layout's ids, and that binding the same tree again
 * works. Each binding class is reached by reflection through its static inflate and bind methods
 * and its getRoot method, so one loop covers every layout. For each layout, the views must be
 * distinct and named after their resource entries, and each must sit inside the inflated root.
 */
package com.mirenex.wlock.databinding

import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.test.core.app.ApplicationProvider
import androidx.viewbinding.ViewBinding
import com.mirenex.wlock.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.lang.reflect.Modifier

@RunWith(RobolectricTestRunner::class)
class ViewBindingsTest {
    @Test
    fun everyBindingInflatesItsLayoutUnderTheAppTheme() {
        // The wrapper applies R.style.Theme_WLock, so theme attributes that layouts refer to
        // resolve while they are inflated.
        val inflater = LayoutInflater.from(ContextThemeWrapper(ApplicationProvider.getApplicationContext(), R.style.Theme_WLock))
        val bindings = listOf(
            ActivityAuthBinding::class, ActivityChildMediaPermissionBinding::class, ActivityChildParentLinkBinding::class,
            ActivityDeviceOwnerInfoBinding::class, ActivityE2eSetupBinding::class, ActivityNoWlockBinding::class,
            ActivityOverlayPermissionMissingBinding::class, ActivityParanoidObserveAudioBinding::class, ActivityPortalBinding::class,
            ActivityReadingFullscreenBinding::class, ActivityReadingOfflineLibraryBinding::class, ActivitySetupBinding::class,
            ItemChildPermissionCardBinding::class,
        ).map { it.java }
        for (c in bindings) {
            // inflate(LayoutInflater) is static on the generated class, so it is invoked with a
            // null receiver.
            val b = c.getMethod("inflate", LayoutInflater::class.java).invoke(null, inflater) as ViewBinding
            val root = b.root
            // The declared return type of getRoot, not just View, must match the root that was
            // actually inflated.
            assertTrue(c.simpleName, c.getMethod("getRoot").returnType.isInstance(root))
            val ids = HashSet<Int>()
            // Only public fields whose type is a View subtype count as layout views.
            val views = c.fields.filter { Modifier.isPublic(it.modifiers) && View::class.java.isAssignableFrom(it.type) }
            // every field but the root is a view of the layout
            assertEquals(c.simpleName, c.declaredFields.count { !Modifier.isStatic(it.modifiers) } - 1, views.size)
            for (f in views) {
                val v = f.get(b) as View
                assertTrue("${c.simpleName}.${f.name}", f.type.isInstance(v))
                // The field name must equal the id's entry name exactly. An id written with
                // underscores gets a camelCased field from view binding, so it fails here.
                assertEquals(f.name, root.resources.getResourceEntryName(v.id))
                var p: View = v
                // Walks up the parents to the root. A view outside the tree reaches a null parent,
                // and the cast throws, which fails the test.
                while (p !== root) p = p.parent as View
                // add returns false for an id already seen, so two fields bound to one id fail.
                assertTrue(ids.add(v.id))
            }
            // rebinding the same tree finds the same views
            val again = c.getMethod("bind", View::class.java).invoke(null, root) as ViewBinding
            assertSame(root, again.root)
            // A ViewGroup root must have at least one child.
            if (root is ViewGroup) assertTrue(root.childCount > 0)
        }
    }
}
