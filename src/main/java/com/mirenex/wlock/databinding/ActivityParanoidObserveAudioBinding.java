/*
 * Inflates activity_paranoid_observe_audio and holds its eleven views: six buttons, two EditText
 * inputs (deviceIdInput, seedInput), two TextViews and the LinearLayout seedSectionParanoid. Both
 * inflate overloads hand the new root to bind, which resolves each ID in field order and returns a
 * binding only when all are present. The first absent ID ends binding with a NullPointerException
 * carrying its resource name. The root must be a ScrollView, which a cast checks after the
 * lookups.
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

public final class ActivityParanoidObserveAudioBinding implements ViewBinding {
  /**
   * Typed ScrollView to match the cast in bind; getRoot returns this same object.
   */
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final Button btnClearSeed;

  @NonNull
  public final Button btnConnect;

  @NonNull
  public final Button btnDisconnect;

  @NonNull
  public final Button btnPickDevice;

  @NonNull
  public final Button btnSaveSeed;

  @NonNull
  public final EditText deviceIdInput;

  @NonNull
  public final TextView helpTextObserveAudio;

  @NonNull
  public final Button paranoidEnterSeedAgainButton;

  @NonNull
  public final EditText seedInput;

  @NonNull
  public final LinearLayout seedSectionParanoid;

  @NonNull
  public final TextView statusText;

  /**
   * Only bind calls this, after null-checking each argument, so no field of a built binding is
   * null.
   */
  private ActivityParanoidObserveAudioBinding(@NonNull ScrollView rootView,
      @NonNull Button btnClearSeed, @NonNull Button btnConnect, @NonNull Button btnDisconnect,
      @NonNull Button btnPickDevice, @NonNull Button btnSaveSeed, @NonNull EditText deviceIdInput,
      @NonNull TextView helpTextObserveAudio, @NonNull Button paranoidEnterSeedAgainButton,
      @NonNull EditText seedInput, @NonNull LinearLayout seedSectionParanoid,
      @NonNull TextView statusText) {
    this.rootView = rootView;
    this.btnClearSeed = btnClearSeed;
    this.btnConnect = btnConnect;
    this.btnDisconnect = btnDisconnect;
    this.btnPickDevice = btnPickDevice;
    this.btnSaveSeed = btnSaveSeed;
    this.deviceIdInput = deviceIdInput;
    this.helpTextObserveAudio = helpTextObserveAudio;
    this.paranoidEnterSeedAgainButton = paranoidEnterSeedAgainButton;
    this.seedInput = seedInput;
    this.seedSectionParanoid = seedSectionParanoid;
    this.statusText = statusText;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityParanoidObserveAudioBinding inflate(@NonNull LayoutInflater inflater) {
    // Leaves the root unattached and without parent-derived layout params; the caller must place
    // getRoot() itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityParanoidObserveAudioBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with false yields the layout root, not the parent, which bind requires;
    // attachToParent set to true with a null parent fails at addView.
    View root = inflater.inflate(R.layout.activity_paranoid_observe_audio, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityParanoidObserveAudioBinding bind(@NonNull View rootView) {
    // Leaves the block at the first missing view; id then holds that view's ID.
    int id;
    // Lookups search only descendants of rootView; a rootView that is not a ViewGroup finds
    // nothing, so the error then names btnClearSeed.
    missingId: {
      id = R.id.btnClearSeed;
      Button btnClearSeed = ViewBindings.findChildViewById(rootView, id);
      if (btnClearSeed == null) {
        break missingId;
      }

      id = R.id.btnConnect;
      Button btnConnect = ViewBindings.findChildViewById(rootView, id);
      if (btnConnect == null) {
        break missingId;
      }

      id = R.id.btnDisconnect;
      Button btnDisconnect = ViewBindings.findChildViewById(rootView, id);
      if (btnDisconnect == null) {
        break missingId;
      }

      id = R.id.btnPickDevice;
      Button btnPickDevice = ViewBindings.findChildViewById(rootView, id);
      if (btnPickDevice == null) {
        break missingId;
      }

      id = R.id.btnSaveSeed;
      Button btnSaveSeed = ViewBindings.findChildViewById(rootView, id);
      if (btnSaveSeed == null) {
        break missingId;
      }

      // A view under this ID that is not an EditText fails the implicit cast here with
      // ClassCastException instead of producing the missing-view message.
      id = R.id.deviceIdInput;
      EditText deviceIdInput = ViewBindings.findChildViewById(rootView, id);
      if (deviceIdInput == null) {
        break missingId;
      }

      id = R.id.helpTextObserveAudio;
      TextView helpTextObserveAudio = ViewBindings.findChildViewById(rootView, id);
      if (helpTextObserveAudio == null) {
        break missingId;
      }

      id = R.id.paranoidEnterSeedAgainButton;
      Button paranoidEnterSeedAgainButton = ViewBindings.findChildViewById(rootView, id);
      if (paranoidEnterSeedAgainButton == null) {
        break missingId;
      }

      id = R.id.seedInput;
      EditText seedInput = ViewBindings.findChildViewById(rootView, id);
      if (seedInput == null) {
        break missingId;
      }

      id = R.id.seedSectionParanoid;
      LinearLayout seedSectionParanoid = ViewBindings.findChildViewById(rootView, id);
      if (seedSectionParanoid == null) {
        break missingId;
      }

      id = R.id.statusText;
      TextView statusText = ViewBindings.findChildViewById(rootView, id);
      if (statusText == null) {
        break missingId;
      }

      // Reached only when all eleven lookups returned views; this cast is the one check on the
      // root's type.
      return new ActivityParanoidObserveAudioBinding((ScrollView) rootView, btnClearSeed,
          btnConnect, btnDisconnect, btnPickDevice, btnSaveSeed, deviceIdInput, helpTextObserveAudio,
          paranoidEnterSeedAgainButton, seedInput, seedSectionParanoid, statusText);
    }
    // Resolves the int held in id into a name of the form package:id/entry, for example ending in
    // id/statusText when only that last view is missing.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
