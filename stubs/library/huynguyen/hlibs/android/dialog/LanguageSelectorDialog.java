package huynguyen.hlibs.android.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

/**
 * Stand-in for the hlibs library's language picker, which no registry serves: lists the
 * languages, keeps the choice in the "hlibs_language" preferences (key "language", a language
 * tag) and refreshes the screen.
 */
public class LanguageSelectorDialog extends DialogFragment {
  private static final String[] NAMES = {"English", "Tiếng Việt"};
  private static final String[] TAGS = {"en", "vi"};

  public static void show(FragmentManager manager) {
    new LanguageSelectorDialog().show(manager, "language");
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    return new AlertDialog.Builder(requireContext())
        .setItems(NAMES, (dialog, which) -> {
          requireContext().getSharedPreferences("hlibs_language", Context.MODE_PRIVATE).edit()
              .putString("language", TAGS[which]).commit();
          requireActivity().recreate();
        })
        .create();
  }
}
