/*
 * Gives typed access to the views of the offline reading library screen: a toolbar, a horizontally
 * scrolling row of grade entries, a vertically scrolling container with a section title, and the
 * empty-state and sync-hint texts. inflate builds the layout and hands its root to bind, and bind
 * fills every field in one pass or throws. The binding does no work of its own after that. Callers
 * fill readingOfflineGradeRow and readingOfflineContainer and toggle the hint and empty texts
 * through the public fields.
 */
package com.mirenex.wlock.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.MaterialToolbar;
import com.mirenex.wlock.R;

public final class ActivityReadingOfflineLibraryBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout readingOfflineContainer;

  @NonNull
  public final TextView readingOfflineEmpty;

  @NonNull
  public final LinearLayout readingOfflineGradeRow;

  @NonNull
  public final HorizontalScrollView readingOfflineGradeScroll;

  @NonNull
  public final ScrollView readingOfflineScroll;

  @NonNull
  public final TextView readingOfflineSectionTitle;

  @NonNull
  public final TextView readingOfflineSyncHint;

  @NonNull
  public final MaterialToolbar readingOfflineToolbar;

  /**
   * Reachable only from bind, so every stored view has already passed the null check there.
   */
  private ActivityReadingOfflineLibraryBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout readingOfflineContainer, @NonNull TextView readingOfflineEmpty,
      @NonNull LinearLayout readingOfflineGradeRow,
      @NonNull HorizontalScrollView readingOfflineGradeScroll,
      @NonNull ScrollView readingOfflineScroll, @NonNull TextView readingOfflineSectionTitle,
      @NonNull TextView readingOfflineSyncHint, @NonNull MaterialToolbar readingOfflineToolbar) {
    this.rootView = rootView;
    this.readingOfflineContainer = readingOfflineContainer;
    this.readingOfflineEmpty = readingOfflineEmpty;
    this.readingOfflineGradeRow = readingOfflineGradeRow;
    this.readingOfflineGradeScroll = readingOfflineGradeScroll;
    this.readingOfflineScroll = readingOfflineScroll;
    this.readingOfflineSectionTitle = readingOfflineSectionTitle;
    this.readingOfflineSyncHint = readingOfflineSyncHint;
    this.readingOfflineToolbar = readingOfflineToolbar;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates without a container, leaving the root unattached with no layout params taken from a
   * parent.
   */
  @NonNull
  public static ActivityReadingOfflineLibraryBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Inflation never attaches by itself; the optional attach is a separate addView, which needs a
   * non-null parent whenever attachToParent is true.
   */
  @NonNull
  public static ActivityReadingOfflineLibraryBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_reading_offline_library, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Resolves the eight required views in a set order and reports the first one missing. For
   * example, a layout lacking only readingOfflineSyncHint passes the first six lookups and then
   * breaks with id set to that view's id.
   */
  @NonNull
  public static ActivityReadingOfflineLibraryBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block with its id kept for the error below.
    int id;
    missingId: {
      // Each step stores the id before searching, so a break leaves the id of the view that was
      // not found.
      id = R.id.readingOfflineContainer;
      LinearLayout readingOfflineContainer = ViewBindings.findChildViewById(rootView, id);
      if (readingOfflineContainer == null) {
        break missingId;
      }

      id = R.id.readingOfflineEmpty;
      TextView readingOfflineEmpty = ViewBindings.findChildViewById(rootView, id);
      if (readingOfflineEmpty == null) {
        break missingId;
      }

      id = R.id.readingOfflineGradeRow;
      LinearLayout readingOfflineGradeRow = ViewBindings.findChildViewById(rootView, id);
      if (readingOfflineGradeRow == null) {
        break missingId;
      }

      id = R.id.readingOfflineGradeScroll;
      HorizontalScrollView readingOfflineGradeScroll = ViewBindings.findChildViewById(rootView, id);
      if (readingOfflineGradeScroll == null) {
        break missingId;
      }

      id = R.id.readingOfflineScroll;
      ScrollView readingOfflineScroll = ViewBindings.findChildViewById(rootView, id);
      if (readingOfflineScroll == null) {
        break missingId;
      }

      id = R.id.readingOfflineSectionTitle;
      TextView readingOfflineSectionTitle = ViewBindings.findChildViewById(rootView, id);
      if (readingOfflineSectionTitle == null) {
        break missingId;
      }

      id = R.id.readingOfflineSyncHint;
      TextView readingOfflineSyncHint = ViewBindings.findChildViewById(rootView, id);
      if (readingOfflineSyncHint == null) {
        break missingId;
      }

      id = R.id.readingOfflineToolbar;
      MaterialToolbar readingOfflineToolbar = ViewBindings.findChildViewById(rootView, id);
      if (readingOfflineToolbar == null) {
        break missingId;
      }

      // The root must be a LinearLayout for this cast; otherwise a ClassCastException replaces the
      // usual missing-view error.
      return new ActivityReadingOfflineLibraryBinding((LinearLayout) rootView,
          readingOfflineContainer, readingOfflineEmpty, readingOfflineGradeRow,
          readingOfflineGradeScroll, readingOfflineScroll, readingOfflineSectionTitle,
          readingOfflineSyncHint, readingOfflineToolbar);
    }
    // Only a break reaches this point, and getResourceName converts the stored id into its
    // resource name for the exception text.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
