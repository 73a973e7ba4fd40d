/*
 * Wraps the app lock cover layout, a single FrameLayout with no child views referenced by id. bind
 * only checks and casts the root, so any FrameLayout can be bound.
 */
package com.zalroria.remoteunlock.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.zalroria.remoteunlock.R;

public final class AppLockCoverBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  private AppLockCoverBinding(@NonNull FrameLayout rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static AppLockCoverBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static AppLockCoverBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.app_lock_cover, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static AppLockCoverBinding bind(@NonNull View rootView) {
    // There are no child lookups here that would fail on a null root, so this explicit check is
    // what stops a binding from being made around null.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // Any view that is not a FrameLayout makes this cast throw ClassCastException.
    return new AppLockCoverBinding((FrameLayout) rootView);
  }
}
