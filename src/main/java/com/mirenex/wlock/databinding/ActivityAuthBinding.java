/*
 * Inflates the activity_auth layout and holds its FrameLayout root plus eighteen child views as
 * typed final fields, so callers reach each widget without repeated id lookups. Both inflate
 * overloads build the view tree and hand it to bind, and bind can also be called directly on a
 * tree the caller already has. bind resolves every id before the constructor runs. As a result, a
 * binding either exists with every view present or is never returned, and the first absent id ends
 * the process with a NullPointerException naming it.
 */
package com.mirenex.wlock.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.mirenex.wlock.R;

public final class ActivityAuthBinding implements ViewBinding {
  /**
   * Exposed only through getRoot; bind casts the view it was given to FrameLayout and stores that
   * same object here.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final RadioGroup accountModeGroup;

  @NonNull
  public final NestedScrollView authScroll;

  @NonNull
  public final TextInputEditText birthYearInput;

  @NonNull
  public final TextInputLayout birthYearLayout;

  @NonNull
  public final MaterialButton copyErrorButton;

  @NonNull
  public final TextView errorText;

  @NonNull
  public final MaterialButton googleButton;

  @NonNull
  public final CheckBox isParentCheck;

  @NonNull
  public final RadioButton modeHasAccount;

  @NonNull
  public final RadioButton modeNewAccount;

  @NonNull
  public final TextInputEditText passwordInput;

  @NonNull
  public final LinearLayout registerExtraBlock;

  @NonNull
  public final ScrollView sessionProgressLogScroll;

  @NonNull
  public final TextView sessionProgressLogText;

  @NonNull
  public final LinearLayout sessionProgressOverlay;

  @NonNull
  public final TextView sessionProgressTitle;

  @NonNull
  public final MaterialButton submitButton;

  @NonNull
  public final TextInputEditText usernameInput;

  /**
   * Private so that bind is the only way to build an instance. The argument order must match the
   * call at the end of bind, and several parameters share a type (three TextInputEditText, three
   * MaterialButton), so a swapped pair would still compile.
   */
  private ActivityAuthBinding(@NonNull FrameLayout rootView,
      @NonNull RadioGroup accountModeGroup, @NonNull NestedScrollView authScroll,
      @NonNull TextInputEditText birthYearInput, @NonNull TextInputLayout birthYearLayout,
      @NonNull MaterialButton copyErrorButton, @NonNull TextView errorText,
      @NonNull MaterialButton googleButton, @NonNull CheckBox isParentCheck,
      @NonNull RadioButton modeHasAccount, @NonNull RadioButton modeNewAccount,
      @NonNull TextInputEditText passwordInput, @NonNull LinearLayout registerExtraBlock,
      @NonNull ScrollView sessionProgressLogScroll, @NonNull TextView sessionProgressLogText,
      @NonNull LinearLayout sessionProgressOverlay, @NonNull TextView sessionProgressTitle,
      @NonNull MaterialButton submitButton, @NonNull TextInputEditText usernameInput) {
    this.rootView = rootView;
    this.accountModeGroup = accountModeGroup;
    this.authScroll = authScroll;
    this.birthYearInput = birthYearInput;
    this.birthYearLayout = birthYearLayout;
    this.copyErrorButton = copyErrorButton;
    this.errorText = errorText;
    this.googleButton = googleButton;
    this.isParentCheck = isParentCheck;
    this.modeHasAccount = modeHasAccount;
    this.modeNewAccount = modeNewAccount;
    this.passwordInput = passwordInput;
    this.registerExtraBlock = registerExtraBlock;
    this.sessionProgressLogScroll = sessionProgressLogScroll;
    this.sessionProgressLogText = sessionProgressLogText;
    this.sessionProgressOverlay = sessionProgressOverlay;
    this.sessionProgressTitle = sessionProgressTitle;
    this.submitButton = submitButton;
    this.usernameInput = usernameInput;
  }

  /**
   * Typed as FrameLayout so callers need no cast; this is the view that was passed to bind, not a
   * copy.
   */
  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  /**
   * Uses no parent, so the root gets no layout params from a container and is not attached
   * anywhere; the caller decides where it goes.
   */
  @NonNull
  public static ActivityAuthBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityAuthBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is always told not to attach, because with attachToParent true
    // LayoutInflater.inflate returns the parent instead of the layout's root, and bind would then
    // search and cast the wrong view. Passing parent still lets the inflater build the root's
    // layout params from the parent's type.
    View root = inflater.inflate(R.layout.activity_auth, parent, false);
    // Adding the view by hand gives the same tree as attaching during inflation. parent must be
    // non-null whenever this flag is true, since addView is called on it.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityAuthBinding bind(@NonNull View rootView) {
    // Each lookup records its id so that the first missing view can be reported by name.
    int id;
    // break missingId skips the return at the end of the block and drops to the error path below,
    // with id still holding the lookup that failed.
    missingId: {
      // Lookups run in alphabetical order of id name. If both passwordInput and usernameInput were
      // absent, the checks would stop at passwordInput and only that name would reach the message.
      id = R.id.accountModeGroup;
      RadioGroup accountModeGroup = ViewBindings.findChildViewById(rootView, id);
      if (accountModeGroup == null) {
        break missingId;
      }

      id = R.id.authScroll;
      NestedScrollView authScroll = ViewBindings.findChildViewById(rootView, id);
      if (authScroll == null) {
        break missingId;
      }

      id = R.id.birthYearInput;
      TextInputEditText birthYearInput = ViewBindings.findChildViewById(rootView, id);
      if (birthYearInput == null) {
        break missingId;
      }

      id = R.id.birthYearLayout;
      TextInputLayout birthYearLayout = ViewBindings.findChildViewById(rootView, id);
      if (birthYearLayout == null) {
        break missingId;
      }

      id = R.id.copyErrorButton;
      MaterialButton copyErrorButton = ViewBindings.findChildViewById(rootView, id);
      if (copyErrorButton == null) {
        break missingId;
      }

      id = R.id.errorText;
      TextView errorText = ViewBindings.findChildViewById(rootView, id);
      if (errorText == null) {
        break missingId;
      }

      id = R.id.googleButton;
      MaterialButton googleButton = ViewBindings.findChildViewById(rootView, id);
      if (googleButton == null) {
        break missingId;
      }

      id = R.id.isParentCheck;
      CheckBox isParentCheck = ViewBindings.findChildViewById(rootView, id);
      if (isParentCheck == null) {
        break missingId;
      }

      id = R.id.modeHasAccount;
      RadioButton modeHasAccount = ViewBindings.findChildViewById(rootView, id);
      if (modeHasAccount == null) {
        break missingId;
      }

      id = R.id.modeNewAccount;
      RadioButton modeNewAccount = ViewBindings.findChildViewById(rootView, id);
      if (modeNewAccount == null) {
        break missingId;
      }

      id = R.id.passwordInput;
      TextInputEditText passwordInput = ViewBindings.findChildViewById(rootView, id);
      if (passwordInput == null) {
        break missingId;
      }

      id = R.id.registerExtraBlock;
      LinearLayout registerExtraBlock = ViewBindings.findChildViewById(rootView, id);
      if (registerExtraBlock == null) {
        break missingId;
      }

      id = R.id.sessionProgressLogScroll;
      ScrollView sessionProgressLogScroll = ViewBindings.findChildViewById(rootView, id);
      if (sessionProgressLogScroll == null) {
        break missingId;
      }

      id = R.id.sessionProgressLogText;
      TextView sessionProgressLogText = ViewBindings.findChildViewById(rootView, id);
      if (sessionProgressLogText == null) {
        break missingId;
      }

      id = R.id.sessionProgressOverlay;
      LinearLayout sessionProgressOverlay = ViewBindings.findChildViewById(rootView, id);
      if (sessionProgressOverlay == null) {
        break missingId;
      }

      id = R.id.sessionProgressTitle;
      TextView sessionProgressTitle = ViewBindings.findChildViewById(rootView, id);
      if (sessionProgressTitle == null) {
        break missingId;
      }

      id = R.id.submitButton;
      MaterialButton submitButton = ViewBindings.findChildViewById(rootView, id);
      if (submitButton == null) {
        break missingId;
      }

      id = R.id.usernameInput;
      TextInputEditText usernameInput = ViewBindings.findChildViewById(rootView, id);
      if (usernameInput == null) {
        break missingId;
      }

      // Reached only after all eighteen lookups succeed. The cast throws ClassCastException if the
      // given view is not a FrameLayout, and that happens only after every child search has
      // already run.
      return new ActivityAuthBinding((FrameLayout) rootView, accountModeGroup, authScroll,
          birthYearInput, birthYearLayout, copyErrorButton, errorText, googleButton, isParentCheck,
          modeHasAccount, modeNewAccount, passwordInput, registerExtraBlock,
          sessionProgressLogScroll, sessionProgressLogText, sessionProgressOverlay,
          sessionProgressTitle, submitButton, usernameInput);
    }
    // getResourceName turns the numeric id into its package:type/entry form for the message; this
    // call happens only on the failure path.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
