/*
 * Inflates the activity_child_media_permission layout and binds its ScrollView root and seven
 * child views, two Buttons, four TextViews and a CheckBox, to final fields. The inflate overloads
 * create the tree and pass it to bind. bind looks up each id in turn and constructs the holder
 * only when none are missing; otherwise it throws with the failing id's name.
 */
package com.mirenex.wlock.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.mirenex.wlock.R;

public final class ActivityChildMediaPermissionBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final Button actionButton;

  @NonNull
  public final TextView childPermissionHeaderSubtitle;

  @NonNull
  public final TextView childPermissionHeaderTitle;

  @NonNull
  public final CheckBox neverAskCheckbox;

  @NonNull
  public final Button skipButton;

  @NonNull
  public final TextView stepDescription;

  @NonNull
  public final TextView stepTitle;

  /**
   * Only bind calls this. actionButton and skipButton are both Button, and the four TextViews
   * share a type too, so the order here must match bind's call exactly.
   */
  private ActivityChildMediaPermissionBinding(@NonNull ScrollView rootView,
      @NonNull Button actionButton, @NonNull TextView childPermissionHeaderSubtitle,
      @NonNull TextView childPermissionHeaderTitle, @NonNull CheckBox neverAskCheckbox,
      @NonNull Button skipButton, @NonNull TextView stepDescription, @NonNull TextView stepTitle) {
    this.rootView = rootView;
    this.actionButton = actionButton;
    this.childPermissionHeaderSubtitle = childPermissionHeaderSubtitle;
    this.childPermissionHeaderTitle = childPermissionHeaderTitle;
    this.neverAskCheckbox = neverAskCheckbox;
    this.skipButton = skipButton;
    this.stepDescription = stepDescription;
    this.stepTitle = stepTitle;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityChildMediaPermissionBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityChildMediaPermissionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent is never forwarded, so inflate returns the layout's own root for bind rather
    // than the parent; the attach, if asked for, happens on the next line and needs a non-null
    // parent.
    View root = inflater.inflate(R.layout.activity_child_media_permission, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityChildMediaPermissionBinding bind(@NonNull View rootView) {
    // Each lookup records its id so that the first missing view can be reported by name.
    int id;
    missingId: {
      // Checks run alphabetically, so with actionButton and stepTitle both absent only
      // actionButton is reported.
      id = R.id.actionButton;
      Button actionButton = ViewBindings.findChildViewById(rootView, id);
      if (actionButton == null) {
        break missingId;
      }

      id = R.id.childPermissionHeaderSubtitle;
      TextView childPermissionHeaderSubtitle = ViewBindings.findChildViewById(rootView, id);
      if (childPermissionHeaderSubtitle == null) {
        break missingId;
      }

      id = R.id.childPermissionHeaderTitle;
      TextView childPermissionHeaderTitle = ViewBindings.findChildViewById(rootView, id);
      if (childPermissionHeaderTitle == null) {
        break missingId;
      }

      id = R.id.neverAskCheckbox;
      CheckBox neverAskCheckbox = ViewBindings.findChildViewById(rootView, id);
      if (neverAskCheckbox == null) {
        break missingId;
      }

      id = R.id.skipButton;
      Button skipButton = ViewBindings.findChildViewById(rootView, id);
      if (skipButton == null) {
        break missingId;
      }

      id = R.id.stepDescription;
      TextView stepDescription = ViewBindings.findChildViewById(rootView, id);
      if (stepDescription == null) {
        break missingId;
      }

      id = R.id.stepTitle;
      TextView stepTitle = ViewBindings.findChildViewById(rootView, id);
      if (stepTitle == null) {
        break missingId;
      }

      // The cast to ScrollView fails with ClassCastException if the bound tree has a different
      // root type, even when every child was found.
      return new ActivityChildMediaPermissionBinding((ScrollView) rootView, actionButton,
          childPermissionHeaderSubtitle, childPermissionHeaderTitle, neverAskCheckbox, skipButton,
          stepDescription, stepTitle);
    }
    // id holds the last lookup attempted, which is the one that returned null.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
