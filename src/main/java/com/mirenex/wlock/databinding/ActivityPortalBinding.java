/*
 * Wraps the ScrollView-rooted portal layout in an object that holds a typed reference to each of
 * its named child views, so callers need not call findViewById themselves. The two inflate methods
 * build the view tree from the layout resource, optionally add it to a parent, and then pass its
 * root to bind. bind looks up every required child by ID in a fixed order, and it either returns a
 * binding with all of them set or throws naming the first ID it could not find. Instances exist
 * only through bind, because the constructor is private, so a binding is never half-filled.
 */
package com.mirenex.wlock.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.mirenex.wlock.R;

/**
 * All references are final and set once, so they keep pointing at the views found when bind ran,
 * even if the tree is later changed or re-inflated elsewhere.
 */
public final class ActivityPortalBinding implements ViewBinding {
  /**
   * Kept private and exposed through getRoot; its ScrollView type comes from the cast in bind, not
   * from a check made here.
   */
  @NonNull
  private final ScrollView rootView;

  /**
   * Every public view below lives inside the tree under rootView, so holding this binding keeps
   * that whole tree reachable for as long as the binding is referenced.
   */
  @NonNull
  public final TextView portalAccumulatedDailyInfoText;

  @NonNull
  public final LinearLayout portalAccumulatedRow;

  @NonNull
  public final TextView portalAccumulatedText;

  @NonNull
  public final MaterialButton portalAdminButton;

  @NonNull
  public final MaterialButton portalAppsButton;

  @NonNull
  public final LinearLayout portalAppsLockRow;

  @NonNull
  public final TextView portalBonusActiveText;

  @NonNull
  public final LinearLayout portalBonusRow;

  @NonNull
  public final LinearLayout portalChildShortcutsSection;

  @NonNull
  public final MaterialButton portalDebugClearButton;

  @NonNull
  public final MaterialButton portalDebugCopyAllButton;

  @NonNull
  public final TextView portalDebugInfoText;

  @NonNull
  public final LinearLayout portalDebugSection;

  @NonNull
  public final MaterialButton portalExitParentModeButton;

  @NonNull
  public final MaterialButton portalLessonsButton;

  @NonNull
  public final TextView portalLockInfoNoCacheText;

  @NonNull
  public final LinearLayout portalLockInfoSection;

  @NonNull
  public final MaterialButton portalLockscreenButton;

  @NonNull
  public final MaterialButton portalLogoutButton;

  @NonNull
  public final MaterialButton portalNativeParentButton;

  @NonNull
  public final MaterialButton portalParanoidSeedsButton;

  @NonNull
  public final MaterialButton portalParentInvitesButton;

  @NonNull
  public final MaterialButton portalParentLoginButton;

  @NonNull
  public final MaterialButton portalPauseBonusBtn;

  @NonNull
  public final TextView portalScheduleContentText;

  @NonNull
  public final TextView portalScheduleSectionTitle;

  @NonNull
  public final LinearLayout portalServerConnectionRow;

  @NonNull
  public final TextView portalServerConnectionText;

  /**
   * Typed as plain View, so bind accepts a view of any class under this ID, while the TextView,
   * LinearLayout and MaterialButton fields would fail on a class mismatch.
   */
  @NonNull
  public final View portalServerStatusDot;

  @NonNull
  public final TextView portalSleepInfoText;

  @NonNull
  public final TextView portalSubtitleText;

  @NonNull
  public final TextView portalUnlockCodesText;

  @NonNull
  public final MaterialButton portalUnlockPinBtn;

  @NonNull
  public final LinearLayout portalUnlockPinRow;

  @NonNull
  public final TextView portalUnlockStatusText;

  @NonNull
  public final MaterialButton portalUseAccumulatedBtn;

  /**
   * Private, so only bind can call it after every lookup has succeeded; many parameters share a
   * type, so swapping two TextView or MaterialButton arguments here or at the call in bind would
   * still compile but wire the wrong views.
   */
  private ActivityPortalBinding(@NonNull ScrollView rootView,
      @NonNull TextView portalAccumulatedDailyInfoText,
      @NonNull LinearLayout portalAccumulatedRow, @NonNull TextView portalAccumulatedText,
      @NonNull MaterialButton portalAdminButton, @NonNull MaterialButton portalAppsButton,
      @NonNull LinearLayout portalAppsLockRow, @NonNull TextView portalBonusActiveText,
      @NonNull LinearLayout portalBonusRow, @NonNull LinearLayout portalChildShortcutsSection,
      @NonNull MaterialButton portalDebugClearButton,
      @NonNull MaterialButton portalDebugCopyAllButton, @NonNull TextView portalDebugInfoText,
      @NonNull LinearLayout portalDebugSection,
      @NonNull MaterialButton portalExitParentModeButton, @NonNull MaterialButton portalLessonsButton,
      @NonNull TextView portalLockInfoNoCacheText, @NonNull LinearLayout portalLockInfoSection,
      @NonNull MaterialButton portalLockscreenButton, @NonNull MaterialButton portalLogoutButton,
      @NonNull MaterialButton portalNativeParentButton,
      @NonNull MaterialButton portalParanoidSeedsButton,
      @NonNull MaterialButton portalParentInvitesButton,
      @NonNull MaterialButton portalParentLoginButton, @NonNull MaterialButton portalPauseBonusBtn,
      @NonNull TextView portalScheduleContentText, @NonNull TextView portalScheduleSectionTitle,
      @NonNull LinearLayout portalServerConnectionRow,
      @NonNull TextView portalServerConnectionText, @NonNull View portalServerStatusDot,
      @NonNull TextView portalSleepInfoText, @NonNull TextView portalSubtitleText,
      @NonNull TextView portalUnlockCodesText, @NonNull MaterialButton portalUnlockPinBtn,
      @NonNull LinearLayout portalUnlockPinRow, @NonNull TextView portalUnlockStatusText,
      @NonNull MaterialButton portalUseAccumulatedBtn) {
    // Plain one-to-one copies with no checks; the non-null guarantee comes entirely from the null
    // tests in bind.
    this.rootView = rootView;
    this.portalAccumulatedDailyInfoText = portalAccumulatedDailyInfoText;
    this.portalAccumulatedRow = portalAccumulatedRow;
    this.portalAccumulatedText = portalAccumulatedText;
    this.portalAdminButton = portalAdminButton;
    this.portalAppsButton = portalAppsButton;
    this.portalAppsLockRow = portalAppsLockRow;
    this.portalBonusActiveText = portalBonusActiveText;
    this.portalBonusRow = portalBonusRow;
    this.portalChildShortcutsSection = portalChildShortcutsSection;
    this.portalDebugClearButton = portalDebugClearButton;
    this.portalDebugCopyAllButton = portalDebugCopyAllButton;
    this.portalDebugInfoText = portalDebugInfoText;
    this.portalDebugSection = portalDebugSection;
    this.portalExitParentModeButton = portalExitParentModeButton;
    this.portalLessonsButton = portalLessonsButton;
    this.portalLockInfoNoCacheText = portalLockInfoNoCacheText;
    this.portalLockInfoSection = portalLockInfoSection;
    this.portalLockscreenButton = portalLockscreenButton;
    this.portalLogoutButton = portalLogoutButton;
    this.portalNativeParentButton = portalNativeParentButton;
    this.portalParanoidSeedsButton = portalParanoidSeedsButton;
    this.portalParentInvitesButton = portalParentInvitesButton;
    this.portalParentLoginButton = portalParentLoginButton;
    this.portalPauseBonusBtn = portalPauseBonusBtn;
    this.portalScheduleContentText = portalScheduleContentText;
    this.portalScheduleSectionTitle = portalScheduleSectionTitle;
    this.portalServerConnectionRow = portalServerConnectionRow;
    this.portalServerConnectionText = portalServerConnectionText;
    this.portalServerStatusDot = portalServerStatusDot;
    this.portalSleepInfoText = portalSleepInfoText;
    this.portalSubtitleText = portalSubtitleText;
    this.portalUnlockCodesText = portalUnlockCodesText;
    this.portalUnlockPinBtn = portalUnlockPinBtn;
    this.portalUnlockPinRow = portalUnlockPinRow;
    this.portalUnlockStatusText = portalUnlockStatusText;
    this.portalUseAccumulatedBtn = portalUseAccumulatedBtn;
  }

  /**
   * Returns the same ScrollView on each call, namely the view that was handed to bind, and it is
   * the object a caller places on screen or in a parent.
   */
  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  /**
   * Short form for a tree that is not attached to anything: it passes a null parent and false to
   * the three-argument overload.
   */
  @NonNull
  public static ActivityPortalBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Precondition: parent must be non-null whenever attachToParent is true, because parent.addView
   * below would otherwise throw a NullPointerException after the layout has already been inflated.
   */
  @NonNull
  public static ActivityPortalBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always passes false to the inflater, so it returns the layout's own root rather than parent;
    // with true, LayoutInflater would return parent, and bind would then search under and cast the
    // wrong view. A non-null parent still lets the inflater build layout params for the root.
    View root = inflater.inflate(R.layout.activity_portal, parent, false);
    if (attachToParent) {
      // Attaching only after inflation keeps root as the value handed to bind, whichever way
      // attachToParent is set.
      parent.addView(root);
    }
    // All of the view lookup and its failure handling happen in bind, so a freshly inflated tree
    // that lacks an ID fails here as well.
    return bind(root);
  }

  /**
   * Precondition: rootView must be the root of the activity_portal layout, which is a ScrollView;
   * any other view passes or fails the lookups below on its own children and then fails the cast
   * at the end with a ClassCastException.
   */
  @NonNull
  public static ActivityPortalBinding bind(@NonNull View rootView) {
    // Leaves the block at the first missing view; id then holds that view's ID.
    int id;
    // The labelled block lets each failed lookup jump straight to the error path with a single
    // break, and reaching the end of the block is impossible because its last statement returns.
    missingId: {
      // Each step first stores the ID in id, so that whichever lookup fails, the code after the
      // block knows exactly which view was missing.
      id = R.id.portalAccumulatedDailyInfoText;
      // The generic return type is inferred from this local's declared type, so a view of another
      // class under the same ID throws ClassCastException here rather than producing the
      // missing-view message.
      TextView portalAccumulatedDailyInfoText = ViewBindings.findChildViewById(rootView, id);
      if (portalAccumulatedDailyInfoText == null) {
        break missingId;
      }

      // The lookups follow the field order of the class, and a failure stops at the first absent
      // ID, so later missing IDs are reported only after earlier ones are added.
      id = R.id.portalAccumulatedRow;
      LinearLayout portalAccumulatedRow = ViewBindings.findChildViewById(rootView, id);
      if (portalAccumulatedRow == null) {
        break missingId;
      }

      id = R.id.portalAccumulatedText;
      TextView portalAccumulatedText = ViewBindings.findChildViewById(rootView, id);
      if (portalAccumulatedText == null) {
        break missingId;
      }

      id = R.id.portalAdminButton;
      MaterialButton portalAdminButton = ViewBindings.findChildViewById(rootView, id);
      if (portalAdminButton == null) {
        break missingId;
      }

      id = R.id.portalAppsButton;
      MaterialButton portalAppsButton = ViewBindings.findChildViewById(rootView, id);
      if (portalAppsButton == null) {
        break missingId;
      }

      id = R.id.portalAppsLockRow;
      LinearLayout portalAppsLockRow = ViewBindings.findChildViewById(rootView, id);
      if (portalAppsLockRow == null) {
        break missingId;
      }

      id = R.id.portalBonusActiveText;
      TextView portalBonusActiveText = ViewBindings.findChildViewById(rootView, id);
      if (portalBonusActiveText == null) {
        break missingId;
      }

      id = R.id.portalBonusRow;
      LinearLayout portalBonusRow = ViewBindings.findChildViewById(rootView, id);
      if (portalBonusRow == null) {
        break missingId;
      }

      id = R.id.portalChildShortcutsSection;
      LinearLayout portalChildShortcutsSection = ViewBindings.findChildViewById(rootView, id);
      if (portalChildShortcutsSection == null) {
        break missingId;
      }

      // The debug views are required like all the others, so the layout must contain them even
      // when they are never shown; a null result here fails the whole bind.
      id = R.id.portalDebugClearButton;
      MaterialButton portalDebugClearButton = ViewBindings.findChildViewById(rootView, id);
      if (portalDebugClearButton == null) {
        break missingId;
      }

      id = R.id.portalDebugCopyAllButton;
      MaterialButton portalDebugCopyAllButton = ViewBindings.findChildViewById(rootView, id);
      if (portalDebugCopyAllButton == null) {
        break missingId;
      }

      id = R.id.portalDebugInfoText;
      TextView portalDebugInfoText = ViewBindings.findChildViewById(rootView, id);
      if (portalDebugInfoText == null) {
        break missingId;
      }

      id = R.id.portalDebugSection;
      LinearLayout portalDebugSection = ViewBindings.findChildViewById(rootView, id);
      if (portalDebugSection == null) {
        break missingId;
      }

      id = R.id.portalExitParentModeButton;
      MaterialButton portalExitParentModeButton = ViewBindings.findChildViewById(rootView, id);
      if (portalExitParentModeButton == null) {
        break missingId;
      }

      id = R.id.portalLessonsButton;
      MaterialButton portalLessonsButton = ViewBindings.findChildViewById(rootView, id);
      if (portalLessonsButton == null) {
        break missingId;
      }

      id = R.id.portalLockInfoNoCacheText;
      TextView portalLockInfoNoCacheText = ViewBindings.findChildViewById(rootView, id);
      if (portalLockInfoNoCacheText == null) {
        break missingId;
      }

      id = R.id.portalLockInfoSection;
      LinearLayout portalLockInfoSection = ViewBindings.findChildViewById(rootView, id);
      if (portalLockInfoSection == null) {
        break missingId;
      }

      id = R.id.portalLockscreenButton;
      MaterialButton portalLockscreenButton = ViewBindings.findChildViewById(rootView, id);
      if (portalLockscreenButton == null) {
        break missingId;
      }

      id = R.id.portalLogoutButton;
      MaterialButton portalLogoutButton = ViewBindings.findChildViewById(rootView, id);
      if (portalLogoutButton == null) {
        break missingId;
      }

      id = R.id.portalNativeParentButton;
      MaterialButton portalNativeParentButton = ViewBindings.findChildViewById(rootView, id);
      if (portalNativeParentButton == null) {
        break missingId;
      }

      // Each lookup is independent, so a duplicate ID in the layout would just give back the first
      // match the search finds, with no error raised.
      id = R.id.portalParanoidSeedsButton;
      MaterialButton portalParanoidSeedsButton = ViewBindings.findChildViewById(rootView, id);
      if (portalParanoidSeedsButton == null) {
        break missingId;
      }

      id = R.id.portalParentInvitesButton;
      MaterialButton portalParentInvitesButton = ViewBindings.findChildViewById(rootView, id);
      if (portalParentInvitesButton == null) {
        break missingId;
      }

      id = R.id.portalParentLoginButton;
      MaterialButton portalParentLoginButton = ViewBindings.findChildViewById(rootView, id);
      if (portalParentLoginButton == null) {
        break missingId;
      }

      id = R.id.portalPauseBonusBtn;
      MaterialButton portalPauseBonusBtn = ViewBindings.findChildViewById(rootView, id);
      if (portalPauseBonusBtn == null) {
        break missingId;
      }

      id = R.id.portalScheduleContentText;
      TextView portalScheduleContentText = ViewBindings.findChildViewById(rootView, id);
      if (portalScheduleContentText == null) {
        break missingId;
      }

      id = R.id.portalScheduleSectionTitle;
      TextView portalScheduleSectionTitle = ViewBindings.findChildViewById(rootView, id);
      if (portalScheduleSectionTitle == null) {
        break missingId;
      }

      id = R.id.portalServerConnectionRow;
      LinearLayout portalServerConnectionRow = ViewBindings.findChildViewById(rootView, id);
      if (portalServerConnectionRow == null) {
        break missingId;
      }

      id = R.id.portalServerConnectionText;
      TextView portalServerConnectionText = ViewBindings.findChildViewById(rootView, id);
      if (portalServerConnectionText == null) {
        break missingId;
      }

      // A null check is the only test this view gets, because its declared type accepts any View
      // subclass.
      id = R.id.portalServerStatusDot;
      View portalServerStatusDot = ViewBindings.findChildViewById(rootView, id);
      if (portalServerStatusDot == null) {
        break missingId;
      }

      id = R.id.portalSleepInfoText;
      TextView portalSleepInfoText = ViewBindings.findChildViewById(rootView, id);
      if (portalSleepInfoText == null) {
        break missingId;
      }

      id = R.id.portalSubtitleText;
      TextView portalSubtitleText = ViewBindings.findChildViewById(rootView, id);
      if (portalSubtitleText == null) {
        break missingId;
      }

      id = R.id.portalUnlockCodesText;
      TextView portalUnlockCodesText = ViewBindings.findChildViewById(rootView, id);
      if (portalUnlockCodesText == null) {
        break missingId;
      }

      id = R.id.portalUnlockPinBtn;
      MaterialButton portalUnlockPinBtn = ViewBindings.findChildViewById(rootView, id);
      if (portalUnlockPinBtn == null) {
        break missingId;
      }

      id = R.id.portalUnlockPinRow;
      LinearLayout portalUnlockPinRow = ViewBindings.findChildViewById(rootView, id);
      if (portalUnlockPinRow == null) {
        break missingId;
      }

      id = R.id.portalUnlockStatusText;
      TextView portalUnlockStatusText = ViewBindings.findChildViewById(rootView, id);
      if (portalUnlockStatusText == null) {
        break missingId;
      }

      // This is the last of 36 lookups; if it succeeds, every local passed to the constructor
      // below is known to be non-null.
      id = R.id.portalUseAccumulatedBtn;
      MaterialButton portalUseAccumulatedBtn = ViewBindings.findChildViewById(rootView, id);
      if (portalUseAccumulatedBtn == null) {
        break missingId;
      }

      // The cast is done only here, after every child has been found, so a wrong root type shows
      // up as a ClassCastException and not as a missing-view error.
      return new ActivityPortalBinding((ScrollView) rootView, portalAccumulatedDailyInfoText,
          portalAccumulatedRow, portalAccumulatedText, portalAdminButton, portalAppsButton,
          portalAppsLockRow, portalBonusActiveText, portalBonusRow, portalChildShortcutsSection,
          portalDebugClearButton, portalDebugCopyAllButton, portalDebugInfoText, portalDebugSection,
          portalExitParentModeButton, portalLessonsButton, portalLockInfoNoCacheText,
          portalLockInfoSection, portalLockscreenButton, portalLogoutButton, portalNativeParentButton,
          portalParanoidSeedsButton, portalParentInvitesButton, portalParentLoginButton,
          portalPauseBonusBtn, portalScheduleContentText, portalScheduleSectionTitle,
          portalServerConnectionRow, portalServerConnectionText, portalServerStatusDot,
          portalSleepInfoText, portalSubtitleText, portalUnlockCodesText, portalUnlockPinBtn,
          portalUnlockPinRow, portalUnlockStatusText, portalUseAccumulatedBtn);
    }
    // Reached only through a break, with id holding the failing ID; getResourceName turns it into
    // the full package:type/entry form, so if portalBonusRow were absent, the first seven lookups
    // would pass and the name would end in id/portalBonusRow.
    String missingId = rootView.getResources().getResourceName(id);
    // Throws NullPointerException, an unchecked exception, so callers of bind and inflate are not
    // forced to catch it, and a missing view fails at bind time instead of at the later first use
    // of that field.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
