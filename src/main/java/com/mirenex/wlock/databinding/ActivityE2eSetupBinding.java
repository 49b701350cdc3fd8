/*
 * Builds the activity_e2e_setup layout and holds direct references to its 25 views: 15 buttons,
 * one EditText, four TextViews and five LinearLayout containers named step…. Both inflate
 * overloads create the view tree and hand its root to bind. bind looks up every ID in a fixed
 * order and either returns a binding with all fields set or throws naming the first missing view.
 * Fields are final and set only in the private constructor, so callers can read them after
 * construction but cannot swap the views.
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

public final class ActivityE2eSetupBinding implements ViewBinding {
  /**
   * The layout root itself, kept private and exposed through getRoot; its static type is
   * ScrollView because bind casts the root to that class.
   */
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final Button btnModeParanoid;

  @NonNull
  public final Button btnModeSimple;

  @NonNull
  public final Button btnParanoidDoGenerate;

  @NonNull
  public final Button btnParanoidDoImport;

  @NonNull
  public final Button btnParanoidDone;

  @NonNull
  public final Button btnParanoidGenerate;

  @NonNull
  public final Button btnParanoidGenerateBack;

  @NonNull
  public final Button btnParanoidHelp;

  @NonNull
  public final Button btnParanoidImport;

  @NonNull
  public final Button btnParanoidImportBack;

  @NonNull
  public final Button btnParanoidImportDone;

  @NonNull
  public final Button btnParanoidMethodBack;

  @NonNull
  public final Button btnSimpleBack;

  @NonNull
  public final Button btnSimpleDone;

  @NonNull
  public final Button btnSimpleGenerate;

  @NonNull
  public final EditText paranoidImportText;

  @NonNull
  public final TextView paranoidSaveHint;

  @NonNull
  public final TextView paranoidSeedText;

  @NonNull
  public final TextView simpleCodeText;

  @NonNull
  public final TextView simpleDeviceIdText;

  @NonNull
  public final LinearLayout stepChooseMode;

  @NonNull
  public final LinearLayout stepParanoidGenerate;

  @NonNull
  public final LinearLayout stepParanoidImport;

  @NonNull
  public final LinearLayout stepParanoidMethod;

  @NonNull
  public final LinearLayout stepSimple;

  /**
   * Private so that bind is the sole way to build an instance; bind passes only lookups it has
   * already null-checked, so every field of a built binding refers to a real view.
   */
  private ActivityE2eSetupBinding(@NonNull ScrollView rootView, @NonNull Button btnModeParanoid,
      @NonNull Button btnModeSimple, @NonNull Button btnParanoidDoGenerate,
      @NonNull Button btnParanoidDoImport, @NonNull Button btnParanoidDone,
      @NonNull Button btnParanoidGenerate, @NonNull Button btnParanoidGenerateBack,
      @NonNull Button btnParanoidHelp, @NonNull Button btnParanoidImport,
      @NonNull Button btnParanoidImportBack, @NonNull Button btnParanoidImportDone,
      @NonNull Button btnParanoidMethodBack, @NonNull Button btnSimpleBack,
      @NonNull Button btnSimpleDone, @NonNull Button btnSimpleGenerate,
      @NonNull EditText paranoidImportText, @NonNull TextView paranoidSaveHint,
      @NonNull TextView paranoidSeedText, @NonNull TextView simpleCodeText,
      @NonNull TextView simpleDeviceIdText, @NonNull LinearLayout stepChooseMode,
      @NonNull LinearLayout stepParanoidGenerate, @NonNull LinearLayout stepParanoidImport,
      @NonNull LinearLayout stepParanoidMethod, @NonNull LinearLayout stepSimple) {
    this.rootView = rootView;
    this.btnModeParanoid = btnModeParanoid;
    this.btnModeSimple = btnModeSimple;
    this.btnParanoidDoGenerate = btnParanoidDoGenerate;
    this.btnParanoidDoImport = btnParanoidDoImport;
    this.btnParanoidDone = btnParanoidDone;
    this.btnParanoidGenerate = btnParanoidGenerate;
    this.btnParanoidGenerateBack = btnParanoidGenerateBack;
    this.btnParanoidHelp = btnParanoidHelp;
    this.btnParanoidImport = btnParanoidImport;
    this.btnParanoidImportBack = btnParanoidImportBack;
    this.btnParanoidImportDone = btnParanoidImportDone;
    this.btnParanoidMethodBack = btnParanoidMethodBack;
    this.btnSimpleBack = btnSimpleBack;
    this.btnSimpleDone = btnSimpleDone;
    this.btnSimpleGenerate = btnSimpleGenerate;
    this.paranoidImportText = paranoidImportText;
    this.paranoidSaveHint = paranoidSaveHint;
    this.paranoidSeedText = paranoidSeedText;
    this.simpleCodeText = simpleCodeText;
    this.simpleDeviceIdText = simpleDeviceIdText;
    this.stepChooseMode = stepChooseMode;
    this.stepParanoidGenerate = stepParanoidGenerate;
    this.stepParanoidImport = stepParanoidImport;
    this.stepParanoidMethod = stepParanoidMethod;
    this.stepSimple = stepSimple;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    // Returns the same object passed to bind, which the caller must place in a hierarchy when
    // inflate was called without attaching it.
    return rootView;
  }

  @NonNull
  public static ActivityE2eSetupBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent the root gets no layout params from a container and is added nowhere; the
    // caller must attach getRoot() itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityE2eSetupBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent lets the inflater build layout params for the root from that container, while
    // false keeps the returned view the layout root instead of parent, which bind needs.
    View root = inflater.inflate(R.layout.activity_e2e_setup, parent, false);
    if (attachToParent) {
      // Attaching is done here by hand after inflating, so attachToParent set to true requires a
      // non-null parent.
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * rootView must be the root of activity_e2e_setup itself, not a parent that holds it. The cast
   * below assumes a ScrollView, and lookups search only under rootView. All 25 IDs are required;
   * the first absent one aborts binding with a NullPointerException naming it.
   */
  @NonNull
  public static ActivityE2eSetupBinding bind(@NonNull View rootView) {
    // Leaves the block at the first missing view; id then holds that view's ID.
    int id;
    missingId: {
      id = R.id.btnModeParanoid;
      // The lookup order fixes which ID the error reports: if both btnModeSimple and stepSimple
      // are absent, the exception names btnModeSimple, because the block exits there before
      // stepSimple is checked.
      Button btnModeParanoid = ViewBindings.findChildViewById(rootView, id);
      if (btnModeParanoid == null) {
        break missingId;
      }

      id = R.id.btnModeSimple;
      Button btnModeSimple = ViewBindings.findChildViewById(rootView, id);
      if (btnModeSimple == null) {
        break missingId;
      }

      id = R.id.btnParanoidDoGenerate;
      Button btnParanoidDoGenerate = ViewBindings.findChildViewById(rootView, id);
      if (btnParanoidDoGenerate == null) {
        break missingId;
      }

      id = R.id.btnParanoidDoImport;
      Button btnParanoidDoImport = ViewBindings.findChildViewById(rootView, id);
      if (btnParanoidDoImport == null) {
        break missingId;
      }

      id = R.id.btnParanoidDone;
      Button btnParanoidDone = ViewBindings.findChildViewById(rootView, id);
      if (btnParanoidDone == null) {
        break missingId;
      }

      id = R.id.btnParanoidGenerate;
      Button btnParanoidGenerate = ViewBindings.findChildViewById(rootView, id);
      if (btnParanoidGenerate == null) {
        break missingId;
      }

      id = R.id.btnParanoidGenerateBack;
      Button btnParanoidGenerateBack = ViewBindings.findChildViewById(rootView, id);
      if (btnParanoidGenerateBack == null) {
        break missingId;
      }

      id = R.id.btnParanoidHelp;
      Button btnParanoidHelp = ViewBindings.findChildViewById(rootView, id);
      if (btnParanoidHelp == null) {
        break missingId;
      }

      id = R.id.btnParanoidImport;
      Button btnParanoidImport = ViewBindings.findChildViewById(rootView, id);
      if (btnParanoidImport == null) {
        break missingId;
      }

      id = R.id.btnParanoidImportBack;
      Button btnParanoidImportBack = ViewBindings.findChildViewById(rootView, id);
      if (btnParanoidImportBack == null) {
        break missingId;
      }

      id = R.id.btnParanoidImportDone;
      Button btnParanoidImportDone = ViewBindings.findChildViewById(rootView, id);
      if (btnParanoidImportDone == null) {
        break missingId;
      }

      id = R.id.btnParanoidMethodBack;
      Button btnParanoidMethodBack = ViewBindings.findChildViewById(rootView, id);
      if (btnParanoidMethodBack == null) {
        break missingId;
      }

      id = R.id.btnSimpleBack;
      Button btnSimpleBack = ViewBindings.findChildViewById(rootView, id);
      if (btnSimpleBack == null) {
        break missingId;
      }

      id = R.id.btnSimpleDone;
      Button btnSimpleDone = ViewBindings.findChildViewById(rootView, id);
      if (btnSimpleDone == null) {
        break missingId;
      }

      id = R.id.btnSimpleGenerate;
      Button btnSimpleGenerate = ViewBindings.findChildViewById(rootView, id);
      if (btnSimpleGenerate == null) {
        break missingId;
      }

      // findChildViewById is generic and its result is cast to the local's type, so a view of
      // another class under this ID fails with ClassCastException here instead of reaching the
      // missing-view message.
      id = R.id.paranoidImportText;
      EditText paranoidImportText = ViewBindings.findChildViewById(rootView, id);
      if (paranoidImportText == null) {
        break missingId;
      }

      id = R.id.paranoidSaveHint;
      TextView paranoidSaveHint = ViewBindings.findChildViewById(rootView, id);
      if (paranoidSaveHint == null) {
        break missingId;
      }

      id = R.id.paranoidSeedText;
      TextView paranoidSeedText = ViewBindings.findChildViewById(rootView, id);
      if (paranoidSeedText == null) {
        break missingId;
      }

      id = R.id.simpleCodeText;
      TextView simpleCodeText = ViewBindings.findChildViewById(rootView, id);
      if (simpleCodeText == null) {
        break missingId;
      }

      id = R.id.simpleDeviceIdText;
      TextView simpleDeviceIdText = ViewBindings.findChildViewById(rootView, id);
      if (simpleDeviceIdText == null) {
        break missingId;
      }

      // Lookups reach descendants of rootView at any depth but never rootView itself; a root that
      // is not a ViewGroup yields null for every lookup, so the error then names btnModeParanoid.
      id = R.id.stepChooseMode;
      LinearLayout stepChooseMode = ViewBindings.findChildViewById(rootView, id);
      if (stepChooseMode == null) {
        break missingId;
      }

      id = R.id.stepParanoidGenerate;
      LinearLayout stepParanoidGenerate = ViewBindings.findChildViewById(rootView, id);
      if (stepParanoidGenerate == null) {
        break missingId;
      }

      id = R.id.stepParanoidImport;
      LinearLayout stepParanoidImport = ViewBindings.findChildViewById(rootView, id);
      if (stepParanoidImport == null) {
        break missingId;
      }

      id = R.id.stepParanoidMethod;
      LinearLayout stepParanoidMethod = ViewBindings.findChildViewById(rootView, id);
      if (stepParanoidMethod == null) {
        break missingId;
      }

      id = R.id.stepSimple;
      LinearLayout stepSimple = ViewBindings.findChildViewById(rootView, id);
      if (stepSimple == null) {
        break missingId;
      }

      // The root is cast only after all 25 lookups succeed, so a root of another ViewGroup type
      // that holds every child fails here with ClassCastException rather than the missing-view
      // message.
      return new ActivityE2eSetupBinding((ScrollView) rootView, btnModeParanoid, btnModeSimple,
          btnParanoidDoGenerate, btnParanoidDoImport, btnParanoidDone, btnParanoidGenerate,
          btnParanoidGenerateBack, btnParanoidHelp, btnParanoidImport, btnParanoidImportBack,
          btnParanoidImportDone, btnParanoidMethodBack, btnSimpleBack, btnSimpleDone,
          btnSimpleGenerate, paranoidImportText, paranoidSaveHint, paranoidSeedText, simpleCodeText,
          simpleDeviceIdText, stepChooseMode, stepParanoidGenerate, stepParanoidImport,
          stepParanoidMethod, stepSimple);
    }
    // Reached only through a break, with id holding the first absent view; getResourceName turns
    // the int into a readable name of the form package:id/entry, for example ending in
    // id/stepSimple.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
