/*
 * Binds one row of the wol device list, a MaterialCardView holding a name text view, from
 * R.layout.wol_device_item. A list adapter would normally call the three-argument inflate with the
 * list as parent and false, so that the card gets the list's layout params but is left for the
 * list to attach. bind fails with a NullPointerException naming wol_device_name if that view is
 * absent.
 */
package com.zalroria.remoteunlock.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.card.MaterialCardView;
import com.zalroria.remoteunlock.R;

public final class WolDeviceItemBinding implements ViewBinding {
  @NonNull
  private final MaterialCardView rootView;

  @NonNull
  public final TextView wolDeviceName;

  private WolDeviceItemBinding(@NonNull MaterialCardView rootView,
      @NonNull TextView wolDeviceName) {
    this.rootView = rootView;
    this.wolDeviceName = wolDeviceName;
  }

  @Override
  @NonNull
  public MaterialCardView getRoot() {
    return rootView;
  }

  @NonNull
  public static WolDeviceItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static WolDeviceItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies layout params here; if attachToParent is true, the parent must be
    // non-null for the addView below.
    View root = inflater.inflate(R.layout.wol_device_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static WolDeviceItemBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    missingId: {
      // This is the only required child, so a missing name view is the one case that reaches the
      // throw after the block.
      id = R.id.wol_device_name;
      TextView wolDeviceName = ViewBindings.findChildViewById(rootView, id);
      if (wolDeviceName == null) {
        break missingId;
      }

      // The root must be a MaterialCardView, or the cast throws ClassCastException.
      return new WolDeviceItemBinding((MaterialCardView) rootView, wolDeviceName);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
