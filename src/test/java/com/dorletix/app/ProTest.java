/*
 * Tests the Pro messages between the page and the activity without a reachable Google Play. A
 * proStatus message is answered inactive at once. Buy and restore wait for a correct family-check
 * answer and then report unpaid. A reviewer-access attempt with a wrong password is refused, and
 * ending it reports no reviewer. Every status reaches the page as a receiveAndroidPro call.
 */
package com.dorletix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.widget.EditText;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ProTest {
  /**
   * Parses the newest receiveAndroidPro argument; fails if none was sent yet.
   */
  private static JSONObject lastStatus(Page page) throws Exception {
    List<String> statuses = page.calls("receiveAndroidPro");
    return new JSONObject(statuses.get(statuses.size() - 1));
  }

  @Test
  public void proStatusAnswersInactiveWithoutBilling() throws Exception {
    Page page = Page.launch();
    // The status is read without running the looper, so proStatus is answered synchronously.
    page.post("{\"action\":\"proStatus\"}");
    JSONObject status = lastStatus(page);
    assertFalse(status.getBoolean("active"));
    assertFalse(status.getBoolean("purchased"));
    assertFalse(status.getBoolean("reviewer"));
    assertFalse(status.getBoolean("billingConnected"));
  }

  @Test
  public void buyAndRestoreReachGooglePlayOnlyAfterTheFamilyCheckAndAnswerUnpaid() throws Exception {
    Page page = Page.launch();
    page.post("{\"action\":\"buyPro\"}");
    // A wrong product keeps the dialog open and sends the page no status.
    assertTrue(Page.answerFamilyCheck(false).isShowing());
    assertTrue(page.calls("receiveAndroidPro").isEmpty());

    Page.answerFamilyCheck(true);
    // Waits until an evaluated script carries the purchase-verification error.
    Page.await(() -> page.scripts().stream().anyMatch(s -> s.contains("Could not verify Google Play purchases")));
    JSONObject status = lastStatus(page);
    assertFalse(status.getBoolean("active"));
    // Billing counts as connected, yet Pro stays inactive.
    assertTrue(status.getBoolean("billingConnected"));

    // The count before restoring, so the wait can require at least two further statuses.
    int answered = page.calls("receiveAndroidPro").size();
    page.post("{\"action\":\"restorePro\"}");
    Page.answerFamilyCheck(true);
    Page.await(() -> page.calls("receiveAndroidPro").size() >= answered + 2);
    assertFalse(lastStatus(page).getBoolean("active"));
  }

  @Test
  public void reviewerAccessRefusesAWrongPasswordAndEnds() throws Exception {
    Page page = Page.launch();
    page.post("{\"action\":\"reviewAccess\"}");
    shadowOf(Looper.getMainLooper()).idle();
    AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    assertEquals("Reviewer access", shadowOf(dialog).getTitle());
    EditText password = (EditText) shadowOf(dialog).getView();
    password.setText("not the password");
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    // The refused password keeps the dialog open and puts the error on the field.
    assertTrue(dialog.isShowing());
    assertEquals("Reviewer password was not recognized.", password.getError().toString());

    page.post("{\"action\":\"proStatus\"}");
    assertFalse(lastStatus(page).getBoolean("active"));
    page.post("{\"action\":\"endReviewAccess\"}");
    // Two statuses in all, one per message, so the refused password sent none.
    assertEquals(2, page.calls("receiveAndroidPro").size());
    assertFalse(lastStatus(page).getBoolean("reviewer"));
  }
}
