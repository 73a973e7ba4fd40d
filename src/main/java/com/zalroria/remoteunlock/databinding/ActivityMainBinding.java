/*
 * Connects the main screen's inflated layout to typed fields: a toolbar, a refresh layout, lock
 * and unlock buttons, several text views, and the wol card with its device list, settings button
 * and status texts. Both inflate overloads build the view tree from R.layout.activity_main and
 * hand its root to bind. bind looks up each required child by id in a fixed order and fails on the
 * first one that is absent. The result is an immutable holder whose fields are all non-null and
 * point into the same view tree that getRoot returns.
 */
package com.zalroria.remoteunlock.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zalroria.remoteunlock.R;

public final class ActivityMainBinding implements ViewBinding {
  /**
   * This is the exact view passed to bind, cast to LinearLayout; callers reach it only through
   * getRoot.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button lockButton;

  @NonNull
  public final SwipeRefreshLayout refreshLayout;

  @NonNull
  public final Toolbar toolbar;

  @NonNull
  public final Button unlockButton;

  @NonNull
  public final TextView unlockMessage;

  @NonNull
  public final TextView unlockStatus;

  @NonNull
  public final TextView updateText;

  @NonNull
  public final TextView versionText;

  @NonNull
  public final LinearLayout wolCard;

  @NonNull
  public final RecyclerView wolDevices;

  @NonNull
  public final TextView wolEmpty;

  @NonNull
  public final ImageButton wolSettings;

  @NonNull
  public final TextView wolStatus;

  /**
   * Private, so bind is the only way to get an instance, and it calls this only after every lookup
   * has returned non-null.
   */
  private ActivityMainBinding(@NonNull LinearLayout rootView, @NonNull Button lockButton,
      @NonNull SwipeRefreshLayout refreshLayout, @NonNull Toolbar toolbar,
      @NonNull Button unlockButton, @NonNull TextView unlockMessage,
      @NonNull TextView unlockStatus, @NonNull TextView updateText, @NonNull TextView versionText,
      @NonNull LinearLayout wolCard, @NonNull RecyclerView wolDevices,
      @NonNull TextView wolEmpty, @NonNull ImageButton wolSettings, @NonNull TextView wolStatus) {
    this.rootView = rootView;
    this.lockButton = lockButton;
    this.refreshLayout = refreshLayout;
    this.toolbar = toolbar;
    this.unlockButton = unlockButton;
    this.unlockMessage = unlockMessage;
    this.unlockStatus = unlockStatus;
    this.updateText = updateText;
    this.versionText = versionText;
    this.wolCard = wolCard;
    this.wolDevices = wolDevices;
    this.wolEmpty = wolEmpty;
    this.wolSettings = wolSettings;
    this.wolStatus = wolStatus;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the inflated root gets no layout params from a container and is left
    // detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false keeps the return value as the inflated root rather than the parent; a non-null
    // parent is still used to build the root's layout params.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    // A true attachToParent needs a non-null parent, because the view is added here by hand.
    if (attachToParent) {
      parent.addView(root);
    }
    // Binding right after inflation means a layout that lacks one of the ids fails at once, not
    // later when a field is used.
    return bind(root);
  }

  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    // The id is assigned before each lookup, so after a break it still holds the id that was not
    // found, and the code after the block can report it.
    missingId: {
      // Lookups run in declaration order, so only the first missing view is reported; with
      // lock_button present and refresh_layout absent, the break happens at refresh_layout.
      id = R.id.lock_button;
      Button lockButton = ViewBindings.findChildViewById(rootView, id);
      if (lockButton == null) {
        break missingId;
      }

      id = R.id.refresh_layout;
      SwipeRefreshLayout refreshLayout = ViewBindings.findChildViewById(rootView, id);
      if (refreshLayout == null) {
        break missingId;
      }

      id = R.id.toolbar;
      Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.unlock_button;
      Button unlockButton = ViewBindings.findChildViewById(rootView, id);
      if (unlockButton == null) {
        break missingId;
      }

      id = R.id.unlock_message;
      TextView unlockMessage = ViewBindings.findChildViewById(rootView, id);
      if (unlockMessage == null) {
        break missingId;
      }

      id = R.id.unlock_status;
      TextView unlockStatus = ViewBindings.findChildViewById(rootView, id);
      if (unlockStatus == null) {
        break missingId;
      }

      id = R.id.update_text;
      TextView updateText = ViewBindings.findChildViewById(rootView, id);
      if (updateText == null) {
        break missingId;
      }

      id = R.id.version_text;
      TextView versionText = ViewBindings.findChildViewById(rootView, id);
      if (versionText == null) {
        break missingId;
      }

      id = R.id.wol_card;
      LinearLayout wolCard = ViewBindings.findChildViewById(rootView, id);
      if (wolCard == null) {
        break missingId;
      }

      id = R.id.wol_devices;
      RecyclerView wolDevices = ViewBindings.findChildViewById(rootView, id);
      if (wolDevices == null) {
        break missingId;
      }

      id = R.id.wol_empty;
      TextView wolEmpty = ViewBindings.findChildViewById(rootView, id);
      if (wolEmpty == null) {
        break missingId;
      }

      id = R.id.wol_settings;
      ImageButton wolSettings = ViewBindings.findChildViewById(rootView, id);
      if (wolSettings == null) {
        break missingId;
      }

      id = R.id.wol_status;
      TextView wolStatus = ViewBindings.findChildViewById(rootView, id);
      if (wolStatus == null) {
        break missingId;
      }

      // The cast throws ClassCastException if the root of the given view is not a LinearLayout,
      // even when all children are found.
      return new ActivityMainBinding((LinearLayout) rootView, lockButton, refreshLayout, toolbar,
          unlockButton, unlockMessage, unlockStatus, updateText, versionText, wolCard, wolDevices,
          wolEmpty, wolSettings, wolStatus);
    }
    // getResourceName turns the numeric id into a name of the form package:id/entry, for example
    // ending in id/refresh_layout, so the message names the view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
