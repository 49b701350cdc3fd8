/*
 * Binds the setup screen's views: a title and subtitle header, a RecyclerView for the permission
 * list, and a continue button. inflate creates the layout and calls bind, and bind checks that all
 * four views exist before constructing the binding. The result exposes them as final fields along
 * with the LinearLayout root.
 */
package com.mirenex.wlock.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.mirenex.wlock.R;

public final class ActivitySetupBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button continueButton;

  @NonNull
  public final RecyclerView permissionsRecycler;

  @NonNull
  public final TextView setupHeaderSubtitle;

  @NonNull
  public final TextView setupHeaderTitle;

  private ActivitySetupBinding(@NonNull LinearLayout rootView, @NonNull Button continueButton,
      @NonNull RecyclerView permissionsRecycler, @NonNull TextView setupHeaderSubtitle,
      @NonNull TextView setupHeaderTitle) {
    this.rootView = rootView;
    this.continueButton = continueButton;
    this.permissionsRecycler = permissionsRecycler;
    this.setupHeaderSubtitle = setupHeaderSubtitle;
    this.setupHeaderTitle = setupHeaderTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivitySetupBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Attachment is done here with addView instead of by the inflater, and only when attachToParent
   * is true, which then requires parent to be non-null.
   */
  @NonNull
  public static ActivitySetupBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_setup, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Checks the four views in declaration order and stops at the first missing one, so only that
   * one is named in the error.
   */
  @NonNull
  public static ActivitySetupBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block with its id kept for the error below.
    int id;
    missingId: {
      id = R.id.continueButton;
      Button continueButton = ViewBindings.findChildViewById(rootView, id);
      if (continueButton == null) {
        break missingId;
      }

      id = R.id.permissionsRecycler;
      RecyclerView permissionsRecycler = ViewBindings.findChildViewById(rootView, id);
      if (permissionsRecycler == null) {
        break missingId;
      }

      id = R.id.setupHeaderSubtitle;
      TextView setupHeaderSubtitle = ViewBindings.findChildViewById(rootView, id);
      if (setupHeaderSubtitle == null) {
        break missingId;
      }

      id = R.id.setupHeaderTitle;
      TextView setupHeaderTitle = ViewBindings.findChildViewById(rootView, id);
      if (setupHeaderTitle == null) {
        break missingId;
      }

      // Casting the root to LinearLayout assumes that is the layout's top element; a different
      // type fails here with ClassCastException.
      return new ActivitySetupBinding((LinearLayout) rootView, continueButton, permissionsRecycler,
          setupHeaderSubtitle, setupHeaderTitle);
    }
    // getResourceName maps the id that caused the break to its resource name, which is then
    // appended to the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
