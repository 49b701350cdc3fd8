/*
 * Inflates activity_no_wlock, whose root must be a LinearLayout, and exposes its single
 * logoutButton; bind throws naming the ID when the button is absent.
 */
package com.mirenex.wlock.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.mirenex.wlock.R;

public final class ActivityNoWlockBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButton logoutButton;

  private ActivityNoWlockBinding(@NonNull LinearLayout rootView,
      @NonNull MaterialButton logoutButton) {
    this.rootView = rootView;
    this.logoutButton = logoutButton;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityNoWlockBinding inflate(@NonNull LayoutInflater inflater) {
    // The root comes back unattached, with no layout params from a parent, and the caller adds it
    // to a hierarchy.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityNoWlockBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_no_wlock, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityNoWlockBinding bind(@NonNull View rootView) {
    // With only one required view the check is made inline, so no labelled block is needed to
    // carry the failing ID.
    int id = R.id.logoutButton;
    MaterialButton logoutButton = ViewBindings.findChildViewById(rootView, id);
    if (logoutButton == null) {
      String missingId = rootView.getResources().getResourceName(id);
      throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }

    // The cast runs after the lookup, so a root that holds the button but is not a LinearLayout
    // throws ClassCastException.
    return new ActivityNoWlockBinding((LinearLayout) rootView, logoutButton);
  }
}
