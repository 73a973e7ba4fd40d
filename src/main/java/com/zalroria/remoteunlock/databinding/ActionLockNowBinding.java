/*
 * Wraps the action_lock_now layout, whose root is itself a MaterialButton, so the binding holds no
 * child views and getRoot returns that button; inflate builds the view and hands it to bind, which
 * wraps it.
 */
package com.zalroria.remoteunlock.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.google.android.material.button.MaterialButton;
import com.zalroria.remoteunlock.R;

public final class ActionLockNowBinding implements ViewBinding {
  private final MaterialButton rootView;

  private ActionLockNowBinding(MaterialButton rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public MaterialButton getRoot() {
    return rootView;
  }

  @NonNull
  public static ActionLockNowBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActionLockNowBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false keeps the inflater from attaching, so parent only supplies layout params and
    // the addView below does the attaching; attachToParent true needs a non-null parent.
    View root = inflater.inflate(R.layout.action_lock_now, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActionLockNowBinding bind(@NonNull View rootView) {
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // A root that is not a MaterialButton fails here with ClassCastException.
    return new ActionLockNowBinding((MaterialButton) rootView);
  }
}
