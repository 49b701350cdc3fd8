/*
 * Inflates the activity_child_parent_link layout and keeps its ScrollView root together with
 * twelve child views in final fields: three Buttons, five TextViews, two EditTexts and two
 * LinearLayouts. Instances come only from bind, which the inflate overloads call once the tree
 * exists. bind checks each id before building the holder, so every field is non-null, and a
 * missing view ends with a NullPointerException that names the id.
 */
package com.mirenex.wlock.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.mirenex.wlock.R;

public final class ActivityChildParentLinkBinding implements ViewBinding {
  /**
   * Private and read only through getRoot; it is the very view handed to bind, cast to ScrollView.
   */
  @NonNull
  private final ScrollView rootView;

  /**
   * Each public field is assigned once in the constructor from a lookup bind has already proved
   * non-null, and none can be reassigned afterward.
   */
  @NonNull
  public final Button btnConfirmCode;

  @NonNull
  public final Button btnRequestAgain;

  @NonNull
  public final Button btnRequestCode;

  @NonNull
  public final TextView childParentLinkHint;

  @NonNull
  public final TextView childParentLinkTitle;

  @NonNull
  public final EditText codeInput;

  @NonNull
  public final TextView confirmErrorText;

  @NonNull
  public final TextView expiresText;

  @NonNull
  public final TextView inviteErrorText;

  @NonNull
  public final EditText parentLoginInput;

  @NonNull
  public final LinearLayout stepConfirm;

  @NonNull
  public final LinearLayout stepInvite;

  /**
   * Reached only from bind. Many parameters share a type, for example codeInput and
   * parentLoginInput are both EditText and stepConfirm and stepInvite are both LinearLayout, so
   * the argument order must stay in step with bind's call, because a swap would compile and
   * silently cross the fields.
   */
  private ActivityChildParentLinkBinding(@NonNull ScrollView rootView,
      @NonNull Button btnConfirmCode, @NonNull Button btnRequestAgain,
      @NonNull Button btnRequestCode, @NonNull TextView childParentLinkHint,
      @NonNull TextView childParentLinkTitle, @NonNull EditText codeInput,
      @NonNull TextView confirmErrorText, @NonNull TextView expiresText,
      @NonNull TextView inviteErrorText, @NonNull EditText parentLoginInput,
      @NonNull LinearLayout stepConfirm, @NonNull LinearLayout stepInvite) {
    this.rootView = rootView;
    this.btnConfirmCode = btnConfirmCode;
    this.btnRequestAgain = btnRequestAgain;
    this.btnRequestCode = btnRequestCode;
    this.childParentLinkHint = childParentLinkHint;
    this.childParentLinkTitle = childParentLinkTitle;
    this.codeInput = codeInput;
    this.confirmErrorText = confirmErrorText;
    this.expiresText = expiresText;
    this.inviteErrorText = inviteErrorText;
    this.parentLoginInput = parentLoginInput;
    this.stepConfirm = stepConfirm;
    this.stepInvite = stepInvite;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityChildParentLinkBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes a null parent with attachToParent false, so the root is neither attached nor given
    // layout params from a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityChildParentLinkBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // false is passed here regardless of attachToParent, because inflating with attach true would
    // return parent instead of the layout root. A non-null parent still shapes the root's layout
    // params.
    View root = inflater.inflate(R.layout.activity_child_parent_link, parent, false);
    // addView runs on parent whenever the flag is true, so a null parent with true is not a valid
    // call.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityChildParentLinkBinding bind(@NonNull View rootView) {
    // Each lookup records its id so that the first missing view can be reported by name.
    int id;
    missingId: {
      // The first null lookup stops the sequence. For instance, if codeInput and stepInvite were
      // both absent, the error would name codeInput, since c sorts before s.
      id = R.id.btnConfirmCode;
      Button btnConfirmCode = ViewBindings.findChildViewById(rootView, id);
      if (btnConfirmCode == null) {
        break missingId;
      }

      id = R.id.btnRequestAgain;
      Button btnRequestAgain = ViewBindings.findChildViewById(rootView, id);
      if (btnRequestAgain == null) {
        break missingId;
      }

      id = R.id.btnRequestCode;
      Button btnRequestCode = ViewBindings.findChildViewById(rootView, id);
      if (btnRequestCode == null) {
        break missingId;
      }

      id = R.id.childParentLinkHint;
      TextView childParentLinkHint = ViewBindings.findChildViewById(rootView, id);
      if (childParentLinkHint == null) {
        break missingId;
      }

      id = R.id.childParentLinkTitle;
      TextView childParentLinkTitle = ViewBindings.findChildViewById(rootView, id);
      if (childParentLinkTitle == null) {
        break missingId;
      }

      id = R.id.codeInput;
      EditText codeInput = ViewBindings.findChildViewById(rootView, id);
      if (codeInput == null) {
        break missingId;
      }

      id = R.id.confirmErrorText;
      TextView confirmErrorText = ViewBindings.findChildViewById(rootView, id);
      if (confirmErrorText == null) {
        break missingId;
      }

      id = R.id.expiresText;
      TextView expiresText = ViewBindings.findChildViewById(rootView, id);
      if (expiresText == null) {
        break missingId;
      }

      id = R.id.inviteErrorText;
      TextView inviteErrorText = ViewBindings.findChildViewById(rootView, id);
      if (inviteErrorText == null) {
        break missingId;
      }

      id = R.id.parentLoginInput;
      EditText parentLoginInput = ViewBindings.findChildViewById(rootView, id);
      if (parentLoginInput == null) {
        break missingId;
      }

      id = R.id.stepConfirm;
      LinearLayout stepConfirm = ViewBindings.findChildViewById(rootView, id);
      if (stepConfirm == null) {
        break missingId;
      }

      id = R.id.stepInvite;
      LinearLayout stepInvite = ViewBindings.findChildViewById(rootView, id);
      if (stepInvite == null) {
        break missingId;
      }

      // All twelve lookups passed to get here. The ScrollView cast is the last check, and it fails
      // with ClassCastException on a root of another type.
      return new ActivityChildParentLinkBinding((ScrollView) rootView, btnConfirmCode,
          btnRequestAgain, btnRequestCode, childParentLinkHint, childParentLinkTitle, codeInput,
          confirmErrorText, expiresText, inviteErrorText, parentLoginInput, stepConfirm, stepInvite);
    }
    // Converts the id that failed into its resource name for the message text.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
