/*
 * Shows a password dialog that, on a matching password, turns on an in-memory flag the caller
 * reads through isActive and learns about through the changed callback. The entry is checked by
 * hashing it with SHA-256 and comparing the result with a stored hex digest. The flag lives only
 * in this object; reset turns it off and notifies, while close turns it off, dismisses any open
 * dialog and blocks later show calls.
 */
package com.dorletix.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.text.InputFilter;
import android.text.InputType;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;

final class ReviewAccess {
    /**
     * Expected digest as 64 hex characters; verify parses it into 32 bytes.
     */
    private static final String PASSWORD_SHA256 =
        "aa66382c0235303267305732f10950b22c9ccb1fb5d56ed801593a333b2efe1d";

    private final Activity activity;
    private final Runnable changed;
    private boolean active;
    private boolean closed;
    /**
     * Non-null only while a dialog exists; cleared by the dismiss listener.
     */
    private AlertDialog dialog;

    ReviewAccess(Activity activity, Runnable changed) {
        this.activity = activity;
        this.changed = changed;
    }

    boolean isActive() {
        return active && !closed;
    }

    void show() {
        // Does nothing when closed, already active, a dialog is open, or the activity is
        // finishing.
        if (closed || active || dialog != null || activity.isFinishing()) return;
        EditText field = new EditText(activity);
        field.setSingleLine(true);
        // Keeps the typed text out of saved view state.
        field.setSaveEnabled(false);
        // Limit the password length accepted by the field.
        field.setFilters(new InputFilter[]{new InputFilter.LengthFilter(128)});
        field.setHint("Reviewer password");
        field.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        // Autofill hints are removed and the field is excluded from autofill.
        field.setAutofillHints((String[]) null);
        field.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);
        // The positive button gets no listener here and a custom one in the show listener, because
        // the builder's listener would dismiss the dialog even on a wrong password.
        dialog = new AlertDialog.Builder(activity)
            .setTitle("Reviewer access")
            .setMessage("Google Play reviewers can use all Pro features without a purchase. " +
                "Access ends when this app session closes.")
            .setView(field)
            .setNegativeButton("Cancel", null)
            .setPositiveButton("Start review", null)
            .create();
        // Clearing the reference lets show open a new dialog later; close also ends up here.
        dialog.setOnDismissListener(ignored -> {
            field.setText("");
            dialog = null;
        });
        dialog.setOnShowListener(ignored -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> {
            // Disabled during the check to stop repeat taps; re-enabled only on a wrong password.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
            boolean accepted = verify(field.getText().toString());
            // The entry is cleared whether or not it matched.
            field.setText("");
            if (accepted) {
                active = true;
                dialog.dismiss();
                changed.run();
            } else {
                field.setError("Reviewer password was not recognized.");
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
            }
        }));
        dialog.show();
        // FLAG_SECURE is added once the shown dialog has a window, keeping its contents out of
        // screenshots.
        if (dialog.getWindow() != null)
            dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
    }

    private static boolean verify(String candidate) {
        byte[] expected = new byte[32];
        byte[] computed = null;
        try {
            computed = MessageDigest.getInstance("SHA-256").digest(candidate.getBytes(StandardCharsets.UTF_8));
            // When the stored value is not 64 hex characters, the parse loop is skipped and the
            // method returns false.
            boolean wellFormed = PASSWORD_SHA256.matches("[0-9a-fA-F]{64}");
            // A malformed stored hash never matches.
            if (wellFormed) {
                for (int index = 0; index < expected.length; index++) {
                    int offset = index * 2;
                    // Each pair of hex characters becomes one byte, for example "ff" parses to 255
                    // and casts to -1.
                    expected[index] = (byte) Integer.parseInt(PASSWORD_SHA256.substring(offset, offset + 2), 16);
                }
            }
            // Constant-time comparison of the input's digest with the stored hash.
            boolean equal = MessageDigest.isEqual(expected, computed);
            // The comparison runs in both cases; the result needs a well-formed stored hash and
            // equal digests.
            return wellFormed && equal;
        } catch (Exception failure) {
            // Any hashing or parsing failure counts as a rejection.
            return false;
        } finally {
            // Both digest buffers are zeroed on every exit path.
            Arrays.fill(expected, (byte) 0);
            if (computed != null) Arrays.fill(computed, (byte) 0);
        }
    }

    void reset() {
        active = false;
        // Listeners are not notified after close.
        if (!closed) changed.run();
    }

    void close() {
        closed = true;
        active = false;
        // close does not run changed, unlike reset.
        if (dialog != null) dialog.dismiss();
    }
}
