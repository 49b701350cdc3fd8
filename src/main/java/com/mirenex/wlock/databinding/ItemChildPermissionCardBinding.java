/*
 * Binds the views of one expandable permission card, whose root is a MaterialCardView. The card
 * has a title, description and hint texts, a switch, a clickable area, an expand hint row with
 * chevron, an expanded block holding an ADB hint, a help button and a never-ask checkbox. inflate
 * creates the card layout, optionally adds it to a parent, and passes it to bind. bind fills every
 * field or throws, and it takes cardRoot from the root itself instead of searching for it. Because
 * the layout can be inflated once per card, each card gets its own binding instance.
 */
package com.mirenex.wlock.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.card.MaterialCardView;
import com.google.android.material.switchmaterial.SwitchMaterial;
import com.mirenex.wlock.R;

public final class ItemChildPermissionCardBinding implements ViewBinding {
  /**
   * Kept private and returned by getRoot; it is the same object as the public cardRoot field.
   */
  @NonNull
  private final MaterialCardView rootView;

  @NonNull
  public final TextView adbHint;

  @NonNull
  public final LinearLayout cardClickableArea;

  @NonNull
  public final TextView cardDescription;

  @NonNull
  public final TextView cardHint;

  /**
   * Refers to the root card itself, not a child, so code that styles the card can use this field
   * or getRoot interchangeably.
   */
  @NonNull
  public final MaterialCardView cardRoot;

  @NonNull
  public final SwitchMaterial cardSwitch;

  @NonNull
  public final TextView cardTitle;

  @NonNull
  public final Button deviceOwnerHelpButton;

  @NonNull
  public final ImageView expandChevron;

  @NonNull
  public final LinearLayout expandHintRow;

  @NonNull
  public final TextView expandHintText;

  @NonNull
  public final LinearLayout expandedBlock;

  @NonNull
  public final CheckBox neverAskCheckbox;

  private ItemChildPermissionCardBinding(@NonNull MaterialCardView rootView,
      @NonNull TextView adbHint, @NonNull LinearLayout cardClickableArea,
      @NonNull TextView cardDescription, @NonNull TextView cardHint,
      @NonNull MaterialCardView cardRoot, @NonNull SwitchMaterial cardSwitch,
      @NonNull TextView cardTitle, @NonNull Button deviceOwnerHelpButton,
      @NonNull ImageView expandChevron, @NonNull LinearLayout expandHintRow,
      @NonNull TextView expandHintText, @NonNull LinearLayout expandedBlock,
      @NonNull CheckBox neverAskCheckbox) {
    this.rootView = rootView;
    this.adbHint = adbHint;
    this.cardClickableArea = cardClickableArea;
    this.cardDescription = cardDescription;
    this.cardHint = cardHint;
    this.cardRoot = cardRoot;
    this.cardSwitch = cardSwitch;
    this.cardTitle = cardTitle;
    this.deviceOwnerHelpButton = deviceOwnerHelpButton;
    this.expandChevron = expandChevron;
    this.expandHintRow = expandHintRow;
    this.expandHintText = expandHintText;
    this.expandedBlock = expandedBlock;
    this.neverAskCheckbox = neverAskCheckbox;
  }

  @Override
  @NonNull
  public MaterialCardView getRoot() {
    return rootView;
  }

  /**
   * No parent is given, so the card is returned unattached and its root layout attributes are not
   * resolved against any container.
   */
  @NonNull
  public static ItemChildPermissionCardBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * parent is passed to the inflater only for layout params, with attach set to false. The attach,
   * when requested, is the addView below and needs a non-null parent.
   */
  @NonNull
  public static ItemChildPermissionCardBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_child_permission_card, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Looks up the children in a fixed order and throws for the first missing one. cardRoot is the
   * only entry not looked up, because it is the root view passed in.
   */
  @NonNull
  public static ItemChildPermissionCardBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block with its id kept for the error below.
    int id;
    missingId: {
      id = R.id.adbHint;
      TextView adbHint = ViewBindings.findChildViewById(rootView, id);
      if (adbHint == null) {
        break missingId;
      }

      id = R.id.cardClickableArea;
      LinearLayout cardClickableArea = ViewBindings.findChildViewById(rootView, id);
      if (cardClickableArea == null) {
        break missingId;
      }

      id = R.id.cardDescription;
      TextView cardDescription = ViewBindings.findChildViewById(rootView, id);
      if (cardDescription == null) {
        break missingId;
      }

      id = R.id.cardHint;
      TextView cardHint = ViewBindings.findChildViewById(rootView, id);
      if (cardHint == null) {
        break missingId;
      }

      // The cast happens before the cardSwitch lookup. A root that is not a MaterialCardView
      // therefore throws ClassCastException here whenever the four earlier lookups succeed, even
      // if later views are also missing.
      MaterialCardView cardRoot = (MaterialCardView) rootView;

      id = R.id.cardSwitch;
      SwitchMaterial cardSwitch = ViewBindings.findChildViewById(rootView, id);
      if (cardSwitch == null) {
        break missingId;
      }

      id = R.id.cardTitle;
      TextView cardTitle = ViewBindings.findChildViewById(rootView, id);
      if (cardTitle == null) {
        break missingId;
      }

      id = R.id.deviceOwnerHelpButton;
      Button deviceOwnerHelpButton = ViewBindings.findChildViewById(rootView, id);
      if (deviceOwnerHelpButton == null) {
        break missingId;
      }

      id = R.id.expandChevron;
      ImageView expandChevron = ViewBindings.findChildViewById(rootView, id);
      if (expandChevron == null) {
        break missingId;
      }

      id = R.id.expandHintRow;
      LinearLayout expandHintRow = ViewBindings.findChildViewById(rootView, id);
      if (expandHintRow == null) {
        break missingId;
      }

      id = R.id.expandHintText;
      TextView expandHintText = ViewBindings.findChildViewById(rootView, id);
      if (expandHintText == null) {
        break missingId;
      }

      id = R.id.expandedBlock;
      LinearLayout expandedBlock = ViewBindings.findChildViewById(rootView, id);
      if (expandedBlock == null) {
        break missingId;
      }

      id = R.id.neverAskCheckbox;
      CheckBox neverAskCheckbox = ViewBindings.findChildViewById(rootView, id);
      if (neverAskCheckbox == null) {
        break missingId;
      }

      // rootView is cast again for the private root field, so rootView and cardRoot hold the same
      // object.
      return new ItemChildPermissionCardBinding((MaterialCardView) rootView, adbHint,
          cardClickableArea, cardDescription, cardHint, cardRoot, cardSwitch, cardTitle,
          deviceOwnerHelpButton, expandChevron, expandHintRow, expandHintText, expandedBlock,
          neverAskCheckbox);
    }
    // Reached only through a break with id still set to the failed lookup, for example
    // cardSwitch's id if that view is absent. It is converted to its resource name for the
    // message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
