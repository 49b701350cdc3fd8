/*
 * Shows one card per permission and passes taps out through the four constructor callbacks; it
 * never changes a card's state itself. A caller changes expansion, grant or checkbox state by
 * sending a whole new list through submitItems, which rebinds every row. One highlighted id is
 * shared between the adapter and its holders: highlightPermission and clearHighlight store it and
 * rebind the rows involved. bind then calls applyHighlight, which pulses that card's border. The
 * running animator is kept in the card's tag, so the next bind of that view can cancel it first.
 */
package com.mirenex.wlock.ui.setup

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.card.MaterialCardView
import com.google.android.material.switchmaterial.SwitchMaterial
import com.mirenex.wlock.R
import kotlin.math.abs

class ChildPermissionListAdapter(
    private val onCardClick: (permissionId: String) -> Unit,
    private val onSwitchEnabled: (permissionId: String) -> Unit,
    private val onNeverAskChanged: (permissionId: String, checked: Boolean) -> Unit,
    private val onDeviceOwnerHelpClick: () -> Unit
) : RecyclerView.Adapter<ChildPermissionListAdapter.PermissionViewHolder>() {

    /**
     * Positions handed to onBindViewHolder index this list directly, and it is only ever replaced
     * whole.
     */
    private val items = mutableListOf<ChildPermissionUiModel>()
    /**
     * At most one id is highlighted. The id may be missing from items; it stays stored and starts
     * pulsing once a later list contains it.
     */
    private var highlightedPermissionId: String? = null

    fun submitItems(data: List<ChildPermissionUiModel>) {
        items.clear()
        items += data
        // Every row is rebound, so a highlighted card starts its pulse again after each submission
        // until clearHighlight is called.
        notifyDataSetChanged()
    }

    /** Removes the highlight from the currently highlighted card, if any. */
    fun clearHighlight() {
        val oldId = highlightedPermissionId ?: return
        highlightedPermissionId = null
        val oldIndex = items.indexOfFirst { it.id == oldId }
        // Rebinding the row makes applyHighlight cancel its pulse and restore the resting border.
        if (oldIndex >= 0) notifyItemChanged(oldIndex)
    }

    fun highlightPermission(permissionId: String) {
        val oldId = highlightedPermissionId
        highlightedPermissionId = permissionId

        // Re-highlighting the same id skips this block and only rebinds that row, which restarts
        // its pulse.
        if (oldId != null && oldId != permissionId) {
            val oldIndex = items.indexOfFirst { it.id == oldId }
            if (oldIndex >= 0) notifyItemChanged(oldIndex)
        }

        val newIndex = items.indexOfFirst { it.id == permissionId }
        // If the id is not in items, nothing is rebound, but the id stays stored.
        if (newIndex >= 0) notifyItemChanged(newIndex)
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): PermissionViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_child_permission_card, parent, false)
        return PermissionViewHolder(view)
    }

    override fun getItemCount(): Int = items.size

    override fun onBindViewHolder(holder: PermissionViewHolder, position: Int) {
        holder.bind(items[position])
    }

    /**
     * This is an inner class so that applyHighlight can read the adapter's
     * highlightedPermissionId.
     */
    inner class PermissionViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val cardRoot: MaterialCardView = itemView.findViewById(R.id.cardRoot)
        private val cardClickableArea: LinearLayout = itemView.findViewById(R.id.cardClickableArea)
        private val cardTitle: TextView = itemView.findViewById(R.id.cardTitle)
        private val cardHint: TextView = itemView.findViewById(R.id.cardHint)
        private val cardSwitch: SwitchMaterial = itemView.findViewById(R.id.cardSwitch)
        private val expandChevron: ImageView = itemView.findViewById(R.id.expandChevron)
        private val expandHintText: TextView = itemView.findViewById(R.id.expandHintText)
        private val expandedBlock: LinearLayout = itemView.findViewById(R.id.expandedBlock)
        private val cardDescription: TextView = itemView.findViewById(R.id.cardDescription)
        private val neverAskCheckbox: CheckBox = itemView.findViewById(R.id.neverAskCheckbox)
        private val adbHint: TextView = itemView.findViewById(R.id.adbHint)
        private val deviceOwnerHelpButton: Button =
            itemView.findViewById(R.id.deviceOwnerHelpButton)

        fun bind(item: ChildPermissionUiModel) {
            cardTitle.text = item.title

            if (item.hint.isNullOrBlank()) {
                cardHint.visibility = View.GONE
            } else {
                cardHint.visibility = View.VISIBLE
                cardHint.text = item.hint
            }

            cardDescription.text = item.description

            // A recycled holder still has listeners that captured its previous item. Clearing them
            // before setting isChecked stops that change from firing a callback for the wrong
            // permission.
            cardSwitch.setOnCheckedChangeListener(null)
            cardSwitch.setOnTouchListener(null)
            cardSwitch.setOnClickListener(null)
            cardSwitch.isChecked = item.isGranted

            // Already granted switches are disabled to show the completion state.
            cardSwitch.isEnabled = !item.isGranted

            // The device_owner switch never toggles on its own. Its checked state changes only
            // when the caller submits a list with isGranted set.
            if (item.id == "device_owner" && !item.isGranted) {
                // Device Owner consumes the default touch/toggle and reports the tap on release.
                cardSwitch.setOnTouchListener { _, event ->
                    if (event.action == MotionEvent.ACTION_UP) {
                        onSwitchEnabled(item.id)
                    }
                    // Returning true consumes every touch event, so the switch does not toggle.
                    // Each release reports one onSwitchEnabled call.
                    true
                }
            } else {
                // Only a change to checked triggers the callback. The switch then stays checked
                // until the caller submits a new list.
                cardSwitch.setOnCheckedChangeListener { _, isChecked ->
                    if (isChecked && !item.isGranted) {
                        // Trigger granting logic
                        onSwitchEnabled(item.id)
                    }
                }
            }

            // "Never Ask Again" checkbox
            neverAskCheckbox.setOnCheckedChangeListener(null)
            neverAskCheckbox.visibility = if (item.neverAskEnabled) View.VISIBLE else View.GONE
            neverAskCheckbox.isChecked = item.neverAskChecked
            // This listener is attached after isChecked is set, so binding does not report a
            // change.
            neverAskCheckbox.setOnCheckedChangeListener { _, checked ->
                onNeverAskChanged(item.id, checked)
            }

            // Expand / collapse sub-content
            expandedBlock.visibility = if (item.isExpanded) View.VISIBLE else View.GONE
            expandChevron.rotation = if (item.isExpanded) 180f else 0f
            expandHintText.text = itemView.context.getString(
                if (item.isExpanded) R.string.child_permissions_collapse_hint
                else R.string.child_permissions_expand_hint
            )

            // Only this area reports card taps, and expansion changes only when the caller
            // resubmits the list with isExpanded flipped.
            cardClickableArea.setOnClickListener { onCardClick(item.id) }
            // The description names the action a tap would take: collapse when the card is
            // expanded, expand when it is not.
            itemView.contentDescription =
                itemView.context.getString(
                    if (item.isExpanded) R.string.child_permissions_collapse
                    else R.string.child_permissions_expand
                )

            if (item.adbHint.isNullOrBlank()) {
                adbHint.visibility = View.GONE
            } else {
                adbHint.visibility = View.VISIBLE
                adbHint.text = item.adbHint
            }

            val isDeviceOwner = item.id == "device_owner"
            if (isDeviceOwner) {
                deviceOwnerHelpButton.visibility = View.VISIBLE
                // The listener is set or cleared on every bind, so a recycled view never keeps the
                // help action of another card.
                deviceOwnerHelpButton.setOnClickListener { onDeviceOwnerHelpClick() }
            } else {
                deviceOwnerHelpButton.visibility = View.GONE
                deviceOwnerHelpButton.setOnClickListener(null)
            }

            // cardAlt selects between the two container colours.
            cardRoot.setCardBackgroundColor(
                itemView.context.getColor(
                    if (item.cardAlt) R.color.secondary_container else R.color.primary_container
                )
            )

            // This runs last so the highlight styling overrides the plain card set up above.
            applyHighlight(cardRoot, item.id)
        }

        /**
         * Pulses the card border between a bold/error state and the normal state several times
         * to draw attention to the highlighted card.
         * No movement — just animated stroke width and alpha.
         */
        private fun applyHighlight(cardRoot: MaterialCardView, itemId: String) {
            // Cancel any running view animation and pulse before re-binding.
            cardRoot.animate().cancel()
            (cardRoot.tag as? ValueAnimator)?.cancel()

            val ctx = cardRoot.context
            // For example, at density 2.0 the normal stroke is 2 px and the bold stroke 6 px. At
            // density 0.75 the normal stroke truncates to 0 and becomes 1, and the bold stroke is
            // 2.
            val density = ctx.resources.displayMetrics.density
            // Normal border is at least 1px.
            val strokeNormal = (1f * density).toInt().coerceAtLeast(1)
            val strokeBold   = (3f * density).toInt()   // ~3.0 dp — clearly visible
            val outlineColor = ctx.getColor(R.color.outline)

            // Every card that is not highlighted gets its resting stroke, colour and alpha set
            // explicitly. This matters because recycled views may still carry a highlight.
            if (itemId != highlightedPermissionId) {
                // Not our focus card — enforce resting state.
                cardRoot.strokeWidth = strokeNormal
                cardRoot.setStrokeColor(outlineColor)
                cardRoot.alpha = 1f
                return
            }

            // Focus card — always apply the error color + pulse immediately.
            val errorColor = ctx.getColor(R.color.error)
            // The error colour stays on for the whole pulse and is only replaced in
            // onAnimationEnd.
            cardRoot.setStrokeColor(errorColor)

            // Each 450 ms cycle goes normal -> bold -> normal; it runs four times in total,
            // then the card returns to its resting state.
            val anim = ValueAnimator.ofFloat(0f, 1f, 0f).apply {
                duration = 450
                // repeatCount 3 means four runs of 450 ms, about 1.8 s in total.
                repeatCount = 3
                repeatMode = ValueAnimator.RESTART
                addUpdateListener { a ->
                    val t = a.animatedValue as Float
                    // At density 2, t=0.5 gives 2+4·0.5=4 px and t=1 gives 6 px. Alpha is 0.65 at
                    // t=0, 1.0 at t=0.5 and 0.65 at t=1.
                    cardRoot.strokeWidth =
                        (strokeNormal + (strokeBold - strokeNormal) * t).toInt()
                    // Subtle alpha dip so the card "pulses" without moving.
                    cardRoot.alpha = (1f - abs(0.5f - t) * 2f) * 0.35f + 0.65f
                }
                addListener(object : AnimatorListenerAdapter() {
                    override fun onAnimationEnd(animation: Animator) {
                        // cancel() also triggers onAnimationEnd, so cancelling on a rebind
                        // restores this resting state too.
                        cardRoot.strokeWidth = strokeNormal
                        // Back to the normal outline after the pulse.
                        cardRoot.setStrokeColor(outlineColor)
                        cardRoot.alpha = 1f
                    }
                })
            }
            // The tag is where the next bind of this view finds the animator to cancel. Any other
            // use of cardRoot.tag would be overwritten here.
            cardRoot.tag = anim
            anim.start()
        }
    }
}
