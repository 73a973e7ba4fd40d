/*
 * Gives typed access to the activity_information layout: a LinearLayout root with five TextViews
 * and a Toolbar. inflate creates the view tree and delegates to bind, which resolves the six
 * children in a fixed order and builds the binding only if none is absent. A missing child stops
 * bind with an exception that names its resource id. The constructor stores each view once in a
 * final field, so the binding cannot be pointed at other views later.
 */
package com.zalroria.remoteunlock.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zalroria.remoteunlock.R;

public final class ActivityInformationBinding implements ViewBinding {
  /**
   * Kept private and reached through getRoot, which returns it typed as LinearLayout rather than a
   * plain View.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView informationBuildDate;

  @NonNull
  public final TextView informationDeveloper;

  @NonNull
  public final Toolbar informationToolbar;

  @NonNull
  public final TextView informationUpdate;

  @NonNull
  public final TextView informationVersion;

  @NonNull
  public final TextView informationWebsite;

  private ActivityInformationBinding(@NonNull LinearLayout rootView,
      @NonNull TextView informationBuildDate, @NonNull TextView informationDeveloper,
      @NonNull Toolbar informationToolbar, @NonNull TextView informationUpdate,
      @NonNull TextView informationVersion, @NonNull TextView informationWebsite) {
    this.rootView = rootView;
    this.informationBuildDate = informationBuildDate;
    this.informationDeveloper = informationDeveloper;
    this.informationToolbar = informationToolbar;
    this.informationUpdate = informationUpdate;
    this.informationVersion = informationVersion;
    this.informationWebsite = informationWebsite;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityInformationBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent given, the root comes back detached and is not added anywhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityInformationBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater never attaches here; attaching is left to the explicit addView below so it
    // happens only when attachToParent is true, which requires parent to be non-null.
    View root = inflater.inflate(R.layout.activity_information, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityInformationBinding bind(@NonNull View rootView) {
    // The lookup order decides which id is reported when several are absent: if
    // information_build_date and information_developer are found but information_toolbar and
    // information_update are both missing, id stops at information_toolbar.
    int id;
    missingId: {
      id = R.id.information_build_date;
      TextView informationBuildDate = ViewBindings.findChildViewById(rootView, id);
      if (informationBuildDate == null) {
        break missingId;
      }

      id = R.id.information_developer;
      TextView informationDeveloper = ViewBindings.findChildViewById(rootView, id);
      if (informationDeveloper == null) {
        break missingId;
      }

      id = R.id.information_toolbar;
      Toolbar informationToolbar = ViewBindings.findChildViewById(rootView, id);
      if (informationToolbar == null) {
        break missingId;
      }

      id = R.id.information_update;
      TextView informationUpdate = ViewBindings.findChildViewById(rootView, id);
      if (informationUpdate == null) {
        break missingId;
      }

      id = R.id.information_version;
      TextView informationVersion = ViewBindings.findChildViewById(rootView, id);
      if (informationVersion == null) {
        break missingId;
      }

      id = R.id.information_website;
      TextView informationWebsite = ViewBindings.findChildViewById(rootView, id);
      if (informationWebsite == null) {
        break missingId;
      }

      // The cast to LinearLayout throws ClassCastException if the given root is some other view
      // type.
      return new ActivityInformationBinding((LinearLayout) rootView, informationBuildDate,
          informationDeveloper, informationToolbar, informationUpdate, informationVersion,
          informationWebsite);
    }
    // Gives the full name, for example "com.zalroria.remoteunlock:id/information_website".
    String missingId = rootView.getResources().getResourceName(id);
    // Reaching this line means the labelled block was left by a break, so id is always the failed
    // lookup.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
