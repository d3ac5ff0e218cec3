package com.dorletix.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.util.Base64;

import com.dorletix.stubs.DeviceStorageProvider;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ExportTest {
  private static final String DOCUMENTS = "com.android.externalstorage.documents";
  /**
   * Reads back, through the same registered providers, what the activity wrote.
   */
  private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
  private byte[] png;
  private Page page;

  @Before
  public void open() {
    // Each call registers a separate DeviceStorageProvider, so entry ids on each authority count
    // from 1. The gallery test relies on this.
    Robolectric.setupContentProvider(DeviceStorageProvider.class, MediaStore.AUTHORITY);
    Robolectric.setupContentProvider(DeviceStorageProvider.class, DOCUMENTS);
    png = Page.image(64, 48, Bitmap.CompressFormat.PNG);
    page = Page.launch();
  }

  private void post(String action, String type, byte[] bytes) throws Exception {
    // The data URL repeats the type field. NO_WRAP keeps the base64 free of line breaks inside the
    // JSON string.
    page.post(new JSONObject().put("action", action).put("type", type)
        .put("data", "data:" + type + ";base64," + Base64.encodeToString(bytes, Base64.NO_WRAP)).toString());
  }

  private byte[] read(Uri uri) throws Exception {
    try (InputStream in = resolver.openInputStream(uri)) { return in.readAllBytes(); }
  }

  /** Saves a PNG replay and picks the given entry of the "Save your replay" dialog. */
  private void save(int option) throws Exception {
    post("save", "image/png", png);
    // The dialog appears only after the posted data is handled, so the main looper is run until it
    // shows.
    Page.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
    shadowOf((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(option);
  }

  @Test
  public void sharedReplayIsReadableByTheReceivingAppOnly() throws Exception {
    // The chooser starts only once the family check is answered correctly.
    post("share", "image/png", png);
    Page.answerFamilyCheck(true);
    Page.await(() -> shadowOf(page.activity).peekNextStartedActivity() != null);
    Intent chooser = shadowOf(page.activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
    // The chooser wraps the SEND intent, which carries the stream URI and the read grant.
    Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
    assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

    assertArrayEquals(png, read(uri));
    assertEquals("image/png", resolver.getType(uri));
    try (Cursor row = resolver.query(uri, null, null, null, null)) {
      assertTrue(row.moveToFirst());
      assertEquals("dorletix.png", row.getString(row.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
      assertEquals(png.length, row.getLong(row.getColumnIndex(OpenableColumns.SIZE)));
    }
    // The receiving side can read the export but cannot open it for writing.
    assertThrows(FileNotFoundException.class, () -> resolver.openOutputStream(uri));
  }

  @Test
  public void savedReplayIsCopiedToTheChosenDocument() throws Exception {
    save(1);
    Page.await(() -> shadowOf(page.activity).peekNextStartedActivityForResult() != null);
    ShadowActivity.IntentForResult create = shadowOf(page.activity).getNextStartedActivityForResult();
    assertEquals(Intent.ACTION_CREATE_DOCUMENT, create.intent.getAction());
    assertEquals("dorletix.png", create.intent.getStringExtra(Intent.EXTRA_TITLE));
    // The user's choice is an empty document whose name differs from the suggested title. The
    // bytes must land at the returned URI whatever it is called.
    Uri document = Page.put(DOCUMENTS, "My trip.png", "image/png", new byte[0]);
    shadowOf(page.activity).receiveResult(create.intent, Activity.RESULT_OK, new Intent().setData(document));
    Page.await(() -> "Saved to your chosen location.".equals(ShadowToast.getTextOfLatestToast()));
    assertArrayEquals(png, read(document));
  }

  @Test
  public void savedReplayEntersTheGalleryOnceCopied() throws Exception {
    save(0);
    Page.await(() -> "Saved to the DorleTix album.".equals(ShadowToast.getTextOfLatestToast()));
    Uri entry = Uri.parse("content://media/external_primary/images/media/1");
    try (Cursor row = resolver.query(entry, new String[] { MediaStore.MediaColumns.IS_PENDING,
        MediaStore.MediaColumns.RELATIVE_PATH }, null, null, null)) {
      assertTrue(row.moveToFirst());
      // IS_PENDING back at 0 means the entry was released after the copy.
      assertEquals(0, row.getInt(0));
      assertEquals("Pictures/DorleTix", row.getString(1));
    }
    assertArrayEquals(png, read(entry));
  }

  @Test
  public void mismatchedOrUnsupportedExportsAreRefusedAndWriteNothing() throws Exception {
    // GIF is refused at once, with no waiting.
    post("save", "image/gif", png);
    assertEquals("This export format is not supported.", ShadowToast.getTextOfLatestToast());
    // PNG bytes labelled video/mp4 are refused only after the data is examined, so the test waits
    // for that toast.
    post("save", "video/mp4", png);
    Page.await(() -> "Could not prepare this export. Try a shorter video.".equals(ShadowToast.getTextOfLatestToast()));
    String[] exports = new File(page.activity.getCacheDir(), "exports").list();
    // No export folder, or an empty one, means the refused exports wrote nothing.
    assertTrue(exports == null || exports.length == 0);
  }
}
