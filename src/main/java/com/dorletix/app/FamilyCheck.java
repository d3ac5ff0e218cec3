/*
 * Gates an action behind a dialog asking for the product of two random numbers, and runs the
 * supplied callback once when the typed answer matches. The dialog field blocks a second dialog
 * while one is open and lets close dismiss it.
 */
package com.dorletix.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;

import java.security.SecureRandom;

/** Asks an adult to solve a multiplication before allowing an action once. */
final class FamilyCheck {
  private final Activity activity;
  private final SecureRandom random = new SecureRandom();
  private AlertDialog dialog;

  FamilyCheck(Activity activity) { this.activity = activity; }

  void ask(String action, Runnable allowed) {
    if (dialog != null || activity.isFinishing() || activity.isDestroyed()) return;
    // a ranges from 13 to 28 and b from 11 to 19, so answers run from 143 to 532.
    int a = 13 + random.nextInt(16), b = 11 + random.nextInt(9);
    EditText answer = new EditText(activity);
    answer.setHint("Answer");
    answer.setInputType(InputType.TYPE_CLASS_NUMBER);
    answer.setSaveEnabled(false);
    answer.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);
    AlertDialog shown = new AlertDialog.Builder(activity)
        .setTitle("For an adult")
        .setMessage(action + "\n\nKids, please hand the device to a parent or guardian.\n\n"
            + "To allow this once, what is " + a + " × " + b + "?")
        .setView(answer)
        .setNegativeButton("Cancel", null)
        .setPositiveButton("Allow once", null).create();
    dialog = shown;
    // Clearing on dismiss, whether by Cancel, back or close, lets ask open a new dialog later.
    shown.setOnDismissListener(d -> dialog = null);
    // The handler is attached after show because a button listener given through the builder would
    // close the dialog even on a wrong answer; here a mismatch only clears the field and shows an
    // error.
    shown.setOnShowListener(d -> shown.getButton(DialogInterface.BUTTON_POSITIVE)
        .setOnClickListener(v -> {
          if (!Integer.toString(a * b).equals(answer.getText().toString())) {
            answer.setText("");
            answer.setError("Please check the answer.");
            return;
          }
          // Disabling the button keeps a quick double tap from running the action twice.
          v.setEnabled(false);
          shown.dismiss();
          if (!activity.isFinishing() && !activity.isDestroyed()) allowed.run();
        }));
    shown.show();
  }

  void close() {
    if (dialog != null) dialog.dismiss();
  }
}
