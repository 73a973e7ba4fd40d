/*
 * Binds the settings screen layout, R.layout.activity_settings, to its toolbar and to a fragment
 * container that holds the other settings. inflate builds the tree and then calls bind, which
 * checks both children and throws if either is missing.
 */
package com.zalroria.remoteunlock.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentContainerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zalroria.remoteunlock.R;

public final class ActivitySettingsBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final FragmentContainerView fragmentOtherSettings;

  @NonNull
  public final Toolbar settingsToolbar;

  private ActivitySettingsBinding(@NonNull LinearLayout rootView,
      @NonNull FragmentContainerView fragmentOtherSettings, @NonNull Toolbar settingsToolbar) {
    this.rootView = rootView;
    this.fragmentOtherSettings = fragmentOtherSettings;
    this.settingsToolbar = settingsToolbar;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivitySettingsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attach set to false returns the new root itself, not the parent; adding it is
    // done by hand below, and that needs a non-null parent.
    View root = inflater.inflate(R.layout.activity_settings, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivitySettingsBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    // The container is checked first, so when both views are missing the error names
    // fragment_other_settings.
    missingId: {
      id = R.id.fragment_other_settings;
      FragmentContainerView fragmentOtherSettings = ViewBindings.findChildViewById(rootView, id);
      if (fragmentOtherSettings == null) {
        break missingId;
      }

      id = R.id.settings_toolbar;
      Toolbar settingsToolbar = ViewBindings.findChildViewById(rootView, id);
      if (settingsToolbar == null) {
        break missingId;
      }

      // The root must be a LinearLayout, or the cast throws before a binding is returned.
      return new ActivitySettingsBinding((LinearLayout) rootView, fragmentOtherSettings,
          settingsToolbar);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
