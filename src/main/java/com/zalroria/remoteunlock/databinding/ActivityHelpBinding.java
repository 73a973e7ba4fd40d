/*
 * Gives typed access to the activity_help layout, a LinearLayout root holding six Buttons and a
 * Toolbar. inflate builds the layout and passes its root to bind, which looks up each child by id
 * and constructs the binding only when all seven are found. Otherwise bind throws, naming the
 * first id it could not find. The fields are final and set once in the private constructor, so a
 * binding stays tied to the views it was built from.
 */
package com.zalroria.remoteunlock.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zalroria.remoteunlock.R;

public final class ActivityHelpBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Every public field is non-null once bind returns, because bind never reaches the constructor
   * while any lookup came back null.
   */
  @NonNull
  public final Button helpEmail;

  @NonNull
  public final Button helpFacebookGroup;

  @NonNull
  public final Button helpFollowPage;

  @NonNull
  public final Button helpMessenger;

  @NonNull
  public final Button helpReddit;

  @NonNull
  public final Button helpTelegram;

  @NonNull
  public final Toolbar helpToolbar;

  private ActivityHelpBinding(@NonNull LinearLayout rootView, @NonNull Button helpEmail,
      @NonNull Button helpFacebookGroup, @NonNull Button helpFollowPage,
      @NonNull Button helpMessenger, @NonNull Button helpReddit, @NonNull Button helpTelegram,
      @NonNull Toolbar helpToolbar) {
    this.rootView = rootView;
    this.helpEmail = helpEmail;
    this.helpFacebookGroup = helpFacebookGroup;
    this.helpFollowPage = helpFollowPage;
    this.helpMessenger = helpMessenger;
    this.helpReddit = helpReddit;
    this.helpTelegram = helpTelegram;
    this.helpToolbar = helpToolbar;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityHelpBinding inflate(@NonNull LayoutInflater inflater) {
    // Uses no parent and no attach, so the caller must place the returned root itself, for example
    // via setContentView.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityHelpBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_help, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityHelpBinding bind(@NonNull View rootView) {
    // id is set before each lookup, so after a break it holds the one that failed; with help_email
    // and help_facebook_group found but help_follow_page missing, the error names
    // help_follow_page.
    int id;
    missingId: {
      id = R.id.help_email;
      Button helpEmail = ViewBindings.findChildViewById(rootView, id);
      if (helpEmail == null) {
        break missingId;
      }

      id = R.id.help_facebook_group;
      Button helpFacebookGroup = ViewBindings.findChildViewById(rootView, id);
      if (helpFacebookGroup == null) {
        break missingId;
      }

      id = R.id.help_follow_page;
      Button helpFollowPage = ViewBindings.findChildViewById(rootView, id);
      if (helpFollowPage == null) {
        break missingId;
      }

      id = R.id.help_messenger;
      Button helpMessenger = ViewBindings.findChildViewById(rootView, id);
      if (helpMessenger == null) {
        break missingId;
      }

      id = R.id.help_reddit;
      Button helpReddit = ViewBindings.findChildViewById(rootView, id);
      if (helpReddit == null) {
        break missingId;
      }

      id = R.id.help_telegram;
      Button helpTelegram = ViewBindings.findChildViewById(rootView, id);
      if (helpTelegram == null) {
        break missingId;
      }

      id = R.id.help_toolbar;
      Toolbar helpToolbar = ViewBindings.findChildViewById(rootView, id);
      if (helpToolbar == null) {
        break missingId;
      }

      // The cast assumes the passed view is a LinearLayout; any other root type throws
      // ClassCastException.
      return new ActivityHelpBinding((LinearLayout) rootView, helpEmail, helpFacebookGroup,
          helpFollowPage, helpMessenger, helpReddit, helpTelegram, helpToolbar);
    }
    // Yields the full name, for example "com.zalroria.remoteunlock:id/help_telegram".
    String missingId = rootView.getResources().getResourceName(id);
    // Throwing instead of returning null means callers never receive a partly bound object.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
