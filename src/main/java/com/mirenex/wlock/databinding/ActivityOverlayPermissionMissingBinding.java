/*
 * Inflates activity_overlay_permission_missing and exposes its three buttons, closeButton,
 * openAppInfoButton and openOverlaySettingsButton, as final fields. inflate delegates to bind,
 * which checks the three IDs in that order and throws NullPointerException naming the first one
 * absent. It then casts the root to LinearLayout.
 */
package com.mirenex.wlock.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.mirenex.wlock.R;

public final class ActivityOverlayPermissionMissingBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button closeButton;

  @NonNull
  public final Button openAppInfoButton;

  @NonNull
  public final Button openOverlaySettingsButton;

  private ActivityOverlayPermissionMissingBinding(@NonNull LinearLayout rootView,
      @NonNull Button closeButton, @NonNull Button openAppInfoButton,
      @NonNull Button openOverlaySettingsButton) {
    this.rootView = rootView;
    this.closeButton = closeButton;
    this.openAppInfoButton = openAppInfoButton;
    this.openOverlaySettingsButton = openOverlaySettingsButton;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityOverlayPermissionMissingBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityOverlayPermissionMissingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only shapes the root's layout params here; attaching happens below and needs a
    // non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.activity_overlay_permission_missing, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityOverlayPermissionMissingBinding bind(@NonNull View rootView) {
    // Leaves the block at the first missing view; id then holds that view's ID.
    int id;
    missingId: {
      // Order matters for the message: when both closeButton and openOverlaySettingsButton are
      // missing, the error names closeButton.
      id = R.id.closeButton;
      Button closeButton = ViewBindings.findChildViewById(rootView, id);
      if (closeButton == null) {
        break missingId;
      }

      id = R.id.openAppInfoButton;
      Button openAppInfoButton = ViewBindings.findChildViewById(rootView, id);
      if (openAppInfoButton == null) {
        break missingId;
      }

      id = R.id.openOverlaySettingsButton;
      Button openOverlaySettingsButton = ViewBindings.findChildViewById(rootView, id);
      if (openOverlaySettingsButton == null) {
        break missingId;
      }

      // A root that is not a LinearLayout passes all three lookups and then fails this cast with
      // ClassCastException.
      return new ActivityOverlayPermissionMissingBinding((LinearLayout) rootView, closeButton,
          openAppInfoButton, openOverlaySettingsButton);
    }
    // id still holds the ID assigned just before the failing check, so the message names that
    // view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
