/*
 * Binds ChildPermissionListAdapter into a RecyclerView and checks the row views, the callbacks and
 * the highlight pulse. Each test builds one UI model per catalog item with models(), submits them
 * and lays the list out by hand. The list is tall enough that every row has a view holder, and
 * row(id) finds a row by its catalog index. The four callbacks append tagged strings to events, so
 * a single list comparison checks which callback ran, with what arguments and in what order.
 */
package com.mirenex.wlock.ui.setup

import android.os.Looper
import android.view.ContextThemeWrapper
import android.view.MotionEvent
import android.view.View
import android.view.View.MeasureSpec
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import com.google.android.material.card.MaterialCardView
import com.google.android.material.switchmaterial.SwitchMaterial
import com.mirenex.wlock.R
import com.mirenex.wlock.setup.ChildPermissionCatalog
import com.mirenex.wlock.setup.ChildPermissionCatalog.DEVICE_OWNER
import com.mirenex.wlock.setup.ChildPermissionGroup
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ChildPermissionListAdapterTest {
    /**
     * Material views such as MaterialCardView and SwitchMaterial check on inflation for a Material
     * theme, so rows are inflated through this themed context.
     */
    private val ctx = ContextThemeWrapper(ApplicationProvider.getApplicationContext(), R.style.Theme_WLock)
    private val events = mutableListOf<String>()
    private val adapter = ChildPermissionListAdapter(
        { events += "card:$it" }, { events += "switch:$it" }, { id, c -> events += "never:$id:$c" }, { events += "help" },
    )
    /**
     * With no item animator, a rebind takes effect right after the next layout. Inside apply, the
     * plain name adapter would be the RecyclerView's own property, so the test's field is reached
     * through this@.
     */
    private val rv = RecyclerView(ctx).apply { layoutManager = LinearLayoutManager(ctx); itemAnimator = null; adapter = this@ChildPermissionListAdapterTest.adapter }
    private val catalog = ChildPermissionCatalog.allItems()

    /**
     * By default only ADMIN is granted and no row is expanded. The never-ask box is enabled only
     * for RUNTIME items, and only DEVICE_OWNER gets a real adb hint; the others get a blank " ".
     * Odd positions take the alternate card colour.
     */
    private fun models(granted: Set<String> = setOf(ChildPermissionCatalog.ADMIN), expanded: String = "", neverChecked: Boolean = false) =
        catalog.mapIndexed { i, it ->
            ChildPermissionUiModel(
                it.id, ctx.getString(it.titleRes), it.hintRes?.let(ctx::getString), ctx.getString(it.descRes),
                isGranted = it.id in granted, isExpanded = it.id == expanded,
                neverAskEnabled = it.group == ChildPermissionGroup.RUNTIME, neverAskChecked = neverChecked,
                adbHint = if (it.id == DEVICE_OWNER) "adb shell dpm" else " ", cardAlt = i % 2 == 1,
            )
        }

    private fun submit(m: List<ChildPermissionUiModel>) { adapter.submitItems(m); lay() }
    private fun lay() {
        // The exact 30000 px height lays out every row at once; a row left off screen would have
        // no holder, and row() would fail on its !!.
        rv.measure(MeasureSpec.makeMeasureSpec(1080, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(30000, MeasureSpec.EXACTLY))
        rv.layout(0, 0, 1080, 30000)
    }
    /**
     * Adapter positions follow catalog order, because models() maps the catalog in order.
     */
    private fun row(id: String) = rv.findViewHolderForAdapterPosition(catalog.indexOfFirst { it.id == id })!!.itemView
    private fun <T : View> View.v(res: Int): T = findViewById(res)!!
    private fun card(id: String) = row(id).v<MaterialCardView>(R.id.cardRoot)

    @Test
    fun catalogRowsBindAndReportTaps() {
        submit(models(expanded = ChildPermissionCatalog.CAMERA))
        assertEquals(catalog.size, rv.childCount)
        catalog.forEachIndexed { i, it ->
            val r = row(it.id)
            assertEquals(ctx.getString(it.titleRes), r.v<TextView>(R.id.cardTitle).text.toString())
            assertEquals(it.id == DEVICE_OWNER, r.v<View>(R.id.deviceOwnerHelpButton).visibility == View.VISIBLE)
            assertEquals(it.id == DEVICE_OWNER, r.v<View>(R.id.adbHint).visibility == View.VISIBLE)
            // Alternation by position: index 1, 3 and so on get secondary_container, even indices
            // primary_container.
            assertEquals(ctx.getColor(if (i % 2 == 1) R.color.secondary_container else R.color.primary_container), card(it.id).cardBackgroundColor.defaultColor)
        }
        // A granted permission shows its switch on and disabled, so it cannot be turned off from
        // the list.
        row(ChildPermissionCatalog.ADMIN).v<SwitchMaterial>(R.id.cardSwitch).let { assertTrue(it.isChecked); assertFalse(it.isEnabled) }
        row(ChildPermissionCatalog.OVERLAY).v<View>(R.id.cardClickableArea).performClick()
        row(ChildPermissionCatalog.USAGE).v<SwitchMaterial>(R.id.cardSwitch).performClick()
        row(ChildPermissionCatalog.CAMERA).v<CheckBox>(R.id.neverAskCheckbox).performClick()
        row(DEVICE_OWNER).v<View>(R.id.deviceOwnerHelpButton).performClick()
        // The never-ask box starts unchecked, so its click reports true.
        assertEquals(listOf("card:overlay", "switch:usage", "never:camera:true", "help"), events)
    }

    @Test
    fun rebindIsSilentAndDeviceOwnerSwitchOnlyReportsRelease() {
        submit(models())
        // Rebinding with new grants and checked boxes fires no callback; events stays empty until
        // the clicks below.
        submit(models(granted = setOf(ChildPermissionCatalog.USAGE, ChildPermissionCatalog.ADMIN), neverChecked = true))
        row(ChildPermissionCatalog.USAGE).v<SwitchMaterial>(R.id.cardSwitch).let { assertTrue(it.isChecked); assertFalse(it.isEnabled) }
        // Clicking an already checked box reports false, the first event below.
        row(ChildPermissionCatalog.CAMERA).v<CheckBox>(R.id.neverAskCheckbox).let { assertTrue(it.isChecked); it.performClick() }
        assertEquals(View.GONE, row(ChildPermissionCatalog.USAGE).v<View>(R.id.neverAskCheckbox).visibility)
        val sw = row(DEVICE_OWNER).v<SwitchMaterial>(R.id.cardSwitch)
        // A real DOWN and UP touch at (5, 5): the switch stays off, yet the switch callback still
        // fires for device_owner.
        for (a in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) sw.dispatchTouchEvent(MotionEvent.obtain(0, 0, a, 5f, 5f, 0))
        assertFalse(sw.isChecked)
        assertEquals(listOf("never:camera:false", "switch:device_owner"), events)
        // Once device owner is granted, its switch is disabled and the help button remains
        // visible.
        submit(models(granted = setOf(DEVICE_OWNER)))
        row(DEVICE_OWNER).let {
            assertFalse(it.v<SwitchMaterial>(R.id.cardSwitch).isEnabled)
            assertEquals(View.VISIBLE, it.v<View>(R.id.deviceOwnerHelpButton).visibility)
        }
    }

    @Test
    fun expandedRowShowsCollapseTexts() {
        submit(models(expanded = ChildPermissionCatalog.LOCATION))
        for ((id, open) in listOf(ChildPermissionCatalog.LOCATION to true, ChildPermissionCatalog.CAMERA to false)) {
            val r = row(id)
            assertEquals(open, r.v<View>(R.id.expandedBlock).visibility == View.VISIBLE)
            // The chevron turns 180 degrees when open. The hint text and the row's content
            // description name the action a tap would take, so an open row reads "collapse".
            assertEquals(if (open) 180f else 0f, r.v<ImageView>(R.id.expandChevron).rotation)
            assertEquals(ctx.getString(if (open) R.string.child_permissions_collapse_hint else R.string.child_permissions_expand_hint),
                r.v<TextView>(R.id.expandHintText).text.toString())
            assertEquals(ctx.getString(if (open) R.string.child_permissions_collapse else R.string.child_permissions_expand), r.contentDescription)
        }
    }

    @Test
    fun highlightPulsesOneCardThenRests() {
        submit(models())
        val error = ctx.getColor(R.color.error)
        val outline = ctx.getColor(R.color.outline)
        fun stroke(id: String) = card(id).strokeColorStateList!!.defaultColor
        // lay() after each call rebinds the visible rows, so the stroke read next is the new one.
        adapter.highlightPermission(ChildPermissionCatalog.USAGE); lay()
        assertEquals(listOf(error, outline), listOf(stroke(ChildPermissionCatalog.USAGE), stroke(ChildPermissionCatalog.OVERLAY)))
        // Highlighting CAMERA returns USAGE to the outline colour, so only one card is marked at a
        // time.
        adapter.highlightPermission(ChildPermissionCatalog.CAMERA); lay()
        assertEquals(listOf(outline, error), listOf(stroke(ChildPermissionCatalog.USAGE), stroke(ChildPermissionCatalog.CAMERA)))
        // the pulse runs to its end on idle and leaves the resting border
        shadowOf(Looper.getMainLooper()).idle()
        card(ChildPermissionCatalog.CAMERA).let {
            assertEquals(outline, stroke(ChildPermissionCatalog.CAMERA))
            // The resting stroke width is the display density truncated to whole pixels, at least
            // 1, and the card's alpha returns to fully opaque.
            assertEquals(listOf(ctx.resources.displayMetrics.density.toInt().coerceAtLeast(1), 1f), listOf(it.strokeWidth, it.alpha))
        }
        adapter.highlightPermission(ChildPermissionCatalog.USAGE); lay()
        // clearHighlight returns the card to the outline colour as well.
        adapter.clearHighlight(); lay()
        assertEquals(outline, stroke(ChildPermissionCatalog.USAGE))
    }
}
