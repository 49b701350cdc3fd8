/*
 * Inflates the activity_device_owner_info layout and binds its ScrollView root, one Button and one
 * TextView to final fields. The inflate overloads create the tree and call bind, which resolves
 * both ids and constructs the holder only if neither is missing, otherwise throwing with the
 * missing id's name.
 */
package com.mirenex.wlock.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.mirenex.wlock.R;

public final class ActivityDeviceOwnerInfoBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final Button deviceOwnerInfoActionButton;

  @NonNull
  public final TextView deviceOwnerInfoBody;

  private ActivityDeviceOwnerInfoBinding(@NonNull ScrollView rootView,
      @NonNull Button deviceOwnerInfoActionButton, @NonNull TextView deviceOwnerInfoBody) {
    this.rootView = rootView;
    this.deviceOwnerInfoActionButton = deviceOwnerInfoActionButton;
    this.deviceOwnerInfoBody = deviceOwnerInfoBody;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityDeviceOwnerInfoBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityDeviceOwnerInfoBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach is always false here so that the returned view is the layout root that bind expects;
    // attaching happens afterward and requires a non-null parent.
    View root = inflater.inflate(R.layout.activity_device_owner_info, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityDeviceOwnerInfoBinding bind(@NonNull View rootView) {
    // Each lookup records its id so that the first missing view can be reported by name.
    int id;
    missingId: {
      // The button is checked first, so if both views were absent the message would name
      // deviceOwnerInfoActionButton.
      id = R.id.deviceOwnerInfoActionButton;
      Button deviceOwnerInfoActionButton = ViewBindings.findChildViewById(rootView, id);
      if (deviceOwnerInfoActionButton == null) {
        break missingId;
      }

      id = R.id.deviceOwnerInfoBody;
      TextView deviceOwnerInfoBody = ViewBindings.findChildViewById(rootView, id);
      if (deviceOwnerInfoBody == null) {
        break missingId;
      }

      // The ScrollView cast throws ClassCastException if the root is some other view type, even
      // though both children were found.
      return new ActivityDeviceOwnerInfoBinding((ScrollView) rootView, deviceOwnerInfoActionButton,
          deviceOwnerInfoBody);
    }
    // Only reached after a null lookup; id still holds the failing one, whose name goes into the
    // exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
