/*
 * Holds typed references to the views of the full-screen reading layout. These are the toolbar,
 * the scrolling reading text, the status, error and partial ticker texts, the loading spinner, the
 * stats card, and the control bar with the mic and autoscroll buttons and the local/server ASR
 * switch. An instance comes from inflate, which inflates the layout and passes its root to bind,
 * or from bind called directly on a view inflated from the same layout. bind resolves every id
 * once, so the public fields stay fixed for the life of the binding. A layout lacking any listed
 * id makes bind throw rather than return a partly filled binding.
 */
package com.mirenex.wlock.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.switchmaterial.SwitchMaterial;
import com.mirenex.wlock.R;

public final class ActivityReadingFullscreenBinding implements ViewBinding {
  /**
   * Root of the inflated layout, kept private and exposed through getRoot already narrowed to
   * LinearLayout by the cast in bind.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView asrLabelLocal;

  @NonNull
  public final TextView asrLabelServer;

  @NonNull
  public final SwitchMaterial asrLocalSwitch;

  @NonNull
  public final TextView asrModeHint;

  @NonNull
  public final MaterialButton btnAutoscroll;

  @NonNull
  public final MaterialButton btnMic;

  @NonNull
  public final FrameLayout contentRoot;

  @NonNull
  public final LinearLayout controlBar;

  @NonNull
  public final LinearLayout controlBarRoot;

  @NonNull
  public final TextView errorText;

  @NonNull
  public final ProgressBar loading;

  @NonNull
  public final TextView partialTicker;

  @NonNull
  public final ScrollView readingScroll;

  @NonNull
  public final MaterialCardView readingStatsCard;

  @NonNull
  public final TextView readingStatsText;

  @NonNull
  public final TextView readingText;

  @NonNull
  public final TextView statusText;

  @NonNull
  public final MaterialToolbar toolbar;

  /**
   * Private so that instances come only from bind, which has checked that every argument was found
   * before it is stored here.
   */
  private ActivityReadingFullscreenBinding(@NonNull LinearLayout rootView,
      @NonNull TextView asrLabelLocal, @NonNull TextView asrLabelServer,
      @NonNull SwitchMaterial asrLocalSwitch, @NonNull TextView asrModeHint,
      @NonNull MaterialButton btnAutoscroll, @NonNull MaterialButton btnMic,
      @NonNull FrameLayout contentRoot, @NonNull LinearLayout controlBar,
      @NonNull LinearLayout controlBarRoot, @NonNull TextView errorText,
      @NonNull ProgressBar loading, @NonNull TextView partialTicker,
      @NonNull ScrollView readingScroll, @NonNull MaterialCardView readingStatsCard,
      @NonNull TextView readingStatsText, @NonNull TextView readingText,
      @NonNull TextView statusText, @NonNull MaterialToolbar toolbar) {
    this.rootView = rootView;
    this.asrLabelLocal = asrLabelLocal;
    this.asrLabelServer = asrLabelServer;
    this.asrLocalSwitch = asrLocalSwitch;
    this.asrModeHint = asrModeHint;
    this.btnAutoscroll = btnAutoscroll;
    this.btnMic = btnMic;
    this.contentRoot = contentRoot;
    this.controlBar = controlBar;
    this.controlBarRoot = controlBarRoot;
    this.errorText = errorText;
    this.loading = loading;
    this.partialTicker = partialTicker;
    this.readingScroll = readingScroll;
    this.readingStatsCard = readingStatsCard;
    this.readingStatsText = readingStatsText;
    this.readingText = readingText;
    this.statusText = statusText;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * With a null parent the inflater has no container to build layout params from, so the root's
   * own layout attributes take effect only once it is added to a container.
   */
  @NonNull
  public static ActivityReadingFullscreenBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * The inflater is told not to attach, so that attaching happens here through addView only when
   * attachToParent is true; parent still lets the inflater build matching layout params. Passing
   * attachToParent true with a null parent makes addView throw a NullPointerException.
   */
  @NonNull
  public static ActivityReadingFullscreenBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_reading_fullscreen, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // Binding runs after the optional addView, so when an id is missing the exception is thrown
    // with the root already added to parent.
    return bind(root);
  }

  /**
   * Looks up the required views one at a time in a fixed order and reports only the first one
   * absent. For example, if both btnMic and toolbar are missing, the message names btnMic because
   * its lookup comes first.
   */
  @NonNull
  public static ActivityReadingFullscreenBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block with its id kept for the error below.
    int id;
    missingId: {
      // id is reassigned before each lookup so that after a break it still holds the id that
      // failed.
      id = R.id.asrLabelLocal;
      TextView asrLabelLocal = ViewBindings.findChildViewById(rootView, id);
      if (asrLabelLocal == null) {
        break missingId;
      }

      id = R.id.asrLabelServer;
      TextView asrLabelServer = ViewBindings.findChildViewById(rootView, id);
      if (asrLabelServer == null) {
        break missingId;
      }

      id = R.id.asrLocalSwitch;
      SwitchMaterial asrLocalSwitch = ViewBindings.findChildViewById(rootView, id);
      if (asrLocalSwitch == null) {
        break missingId;
      }

      id = R.id.asrModeHint;
      TextView asrModeHint = ViewBindings.findChildViewById(rootView, id);
      if (asrModeHint == null) {
        break missingId;
      }

      id = R.id.btnAutoscroll;
      MaterialButton btnAutoscroll = ViewBindings.findChildViewById(rootView, id);
      if (btnAutoscroll == null) {
        break missingId;
      }

      id = R.id.btnMic;
      MaterialButton btnMic = ViewBindings.findChildViewById(rootView, id);
      if (btnMic == null) {
        break missingId;
      }

      id = R.id.contentRoot;
      FrameLayout contentRoot = ViewBindings.findChildViewById(rootView, id);
      if (contentRoot == null) {
        break missingId;
      }

      id = R.id.controlBar;
      LinearLayout controlBar = ViewBindings.findChildViewById(rootView, id);
      if (controlBar == null) {
        break missingId;
      }

      id = R.id.controlBarRoot;
      LinearLayout controlBarRoot = ViewBindings.findChildViewById(rootView, id);
      if (controlBarRoot == null) {
        break missingId;
      }

      id = R.id.errorText;
      TextView errorText = ViewBindings.findChildViewById(rootView, id);
      if (errorText == null) {
        break missingId;
      }

      id = R.id.loading;
      ProgressBar loading = ViewBindings.findChildViewById(rootView, id);
      if (loading == null) {
        break missingId;
      }

      id = R.id.partialTicker;
      TextView partialTicker = ViewBindings.findChildViewById(rootView, id);
      if (partialTicker == null) {
        break missingId;
      }

      id = R.id.readingScroll;
      ScrollView readingScroll = ViewBindings.findChildViewById(rootView, id);
      if (readingScroll == null) {
        break missingId;
      }

      id = R.id.readingStatsCard;
      MaterialCardView readingStatsCard = ViewBindings.findChildViewById(rootView, id);
      if (readingStatsCard == null) {
        break missingId;
      }

      id = R.id.readingStatsText;
      TextView readingStatsText = ViewBindings.findChildViewById(rootView, id);
      if (readingStatsText == null) {
        break missingId;
      }

      id = R.id.readingText;
      TextView readingText = ViewBindings.findChildViewById(rootView, id);
      if (readingText == null) {
        break missingId;
      }

      id = R.id.statusText;
      TextView statusText = ViewBindings.findChildViewById(rootView, id);
      if (statusText == null) {
        break missingId;
      }

      id = R.id.toolbar;
      MaterialToolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      // The cast assumes the layout's top view is a LinearLayout; any other root type throws
      // ClassCastException here, and only after every lookup has succeeded.
      return new ActivityReadingFullscreenBinding((LinearLayout) rootView, asrLabelLocal,
          asrLabelServer, asrLocalSwitch, asrModeHint, btnAutoscroll, btnMic, contentRoot,
          controlBar, controlBarRoot, errorText, loading, partialTicker, readingScroll,
          readingStatsCard, readingStatsText, readingText, statusText, toolbar);
    }
    // Reached only through a break. getResourceName turns the numeric id into its
    // package:type/entry name, which makes the message readable.
    String missingId = rootView.getResources().getResourceName(id);
    // Throwing instead of returning null means callers of bind and inflate get either a binding
    // with every field set or an exception.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
