package huynguyen.hlibs.android.inet;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Stand-in for the hlibs library's Browser, which no registry serves: opens a link in the
 * browser that the system picks.
 */
public final class Browser {
  private Browser() {
  }

  public static void openLink(Context context, String url) {
    context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
  }
}
