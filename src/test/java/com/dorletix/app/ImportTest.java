package com.dorletix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Base64;

import androidx.exifinterface.media.ExifInterface;

import com.dorletix.stubs.DeviceStorageProvider;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class ImportTest {
  private static final String SENDER = "com.example.sender.files";
  /**
   * Expected finish message when exactly one item is skipped.
   */
  private static final String SKIPPED = "1 item(s) could not be imported. Videos must be MP4, "
      + "QuickTime, or WebM, at most 20 MiB each; selections at most 60 MiB.";

  @Before
  public void storage() {
    Robolectric.setupContentProvider(DeviceStorageProvider.class, MediaStore.AUTHORITY);
    Robolectric.setupContentProvider(DeviceStorageProvider.class, SENDER);
  }

  /** Opens the picker from the page and returns the picked media to it. */
  private static Page pick(Uri... picked) {
    Page page = Page.launch();
    // The pick message starts the picker synchronously, so the next started activity is read
    // without waiting.
    page.post("{\"action\":\"pick\"}");
    ShadowActivity.IntentForResult picker = shadowOf(page.activity).getNextStartedActivityForResult();
    assertEquals(MediaStore.ACTION_PICK_IMAGES, picker.intent.getAction());
    // The first URI creates the ClipData and the rest are appended in order. At least one URI is
    // required, or picked[0] throws.
    ClipData clip = ClipData.newRawUri("", picked[0]);
    for (int i = 1; i < picked.length; i++) clip.addItem(new ClipData.Item(picked[i]));
    Intent result = new Intent();
    result.setClipData(clip);
    shadowOf(page.activity).receiveResult(picker.intent, Activity.RESULT_OK, result);
    return page;
  }

  private static JSONObject item(Page page, int index) throws Exception {
    // Index follows the order of the receiveNativePhoto calls; each argument is a JSON object
    // literal.
    return new JSONObject(page.calls("receiveNativePhoto").get(index));
  }

  @Test
  public void pickedImagesArriveShrunkWithTheirDateAndPlace() throws Exception {
    // ExifInterface saves its tags into a file, so the 4000 × 3000 JPEG is written to a temp file,
    // tagged with date taken and GPS, then read back as bytes.
    File jpeg = File.createTempFile("trip", ".jpg");
    Files.write(jpeg.toPath(), Page.image(4000, 3000, Bitmap.CompressFormat.JPEG));
    ExifInterface exif = new ExifInterface(jpeg.getPath());
    exif.setAttribute(ExifInterface.TAG_DATETIME_ORIGINAL, "2024:05:06 10:11:12");
    exif.setLatLong(48.137, 11.575);
    exif.saveAttributes();

    Page page = pick(Page.put(MediaStore.AUTHORITY, "trip.jpg", "image/jpeg", Files.readAllBytes(jpeg.toPath())),
        Page.put(MediaStore.AUTHORITY, "map.png", "image/png", Page.image(300, 200, Bitmap.CompressFormat.PNG)),
        Uri.parse("content://media/files/404"));
    assertEquals(SKIPPED, page.awaitFinish());
    assertEquals(2, page.calls("receiveNativePhoto").size());

    JSONObject trip = item(page, 0);
    assertEquals("trip.jpg", trip.getString("name"));
    // Only the day of the EXIF date-time comes back, in ISO form.
    assertEquals("2024-05-06", trip.getString("date"));
    // EXIF stores GPS as rationals, so the round trip is compared within 1e-4.
    assertEquals(48.137, trip.getDouble("lat"), 1e-4);
    assertEquals(11.575, trip.getDouble("lon"), 1e-4);
    String prefix = "data:image/jpeg;base64,";
    assertTrue(trip.getString("src").startsWith(prefix));
    byte[] shrunk = Base64.decode(trip.getString("src").substring(prefix.length()), Base64.DEFAULT);
    Bitmap decoded = BitmapFactory.decodeByteArray(shrunk, 0, shrunk.length);
    // The long edge comes back at 1800 with the 4:3 ratio kept: 3000 × 1800 / 4000 = 1350.
    assertEquals(1800, decoded.getWidth());
    assertEquals(1350, decoded.getHeight());

    JSONObject map = item(page, 1);
    assertEquals("map.png", map.getString("name"));
    assertTrue(map.isNull("lat"));
    // The PNG also arrives as a JPEG data URL, so it was re-encoded; having no EXIF, it has a null
    // lat.
    assertTrue(map.getString("src").startsWith(prefix));
  }

  @Test
  public void pickedVideoArrivesWithItsMetadataAndAMismatchedOneIsSkipped() throws Exception {
    // A 64-byte buffer whose first 12 bytes are copied from the literal header and the rest are
    // zero. It is enough for the import to accept it as MP4.
    byte[] mp4 = new byte[64];
    System.arraycopy("\0\0\0\030ftypisom".getBytes(), 0, mp4, 0, 12);
    // Robolectric's retriever shadow looks up metadata by data source. Mapping every file
    // descriptor to one key makes the metadata below apply to whichever file the import opens.
    DataSource.setFileDescriptorTransform((fd, offset) -> "imported video");
    ShadowMediaMetadataRetriever.addMetadata("imported video", MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO, "yes");
    ShadowMediaMetadataRetriever.addMetadata("imported video", MediaMetadataRetriever.METADATA_KEY_DATE, "20230704T101112.000Z");
    ShadowMediaMetadataRetriever.addMetadata("imported video", MediaMetadataRetriever.METADATA_KEY_LOCATION, "+35.6895+139.6917/");

    Page page = pick(Page.put(MediaStore.AUTHORITY, "walk.mp4", "video/mp4", mp4),
        Page.put(MediaStore.AUTHORITY, "fake.mp4", "video/mp4", Page.image(8, 8, Bitmap.CompressFormat.PNG)));
    assertEquals(SKIPPED, page.awaitFinish());
    assertEquals(1, page.calls("receiveNativePhoto").size());
    JSONObject walk = item(page, 0);
    assertEquals("2023-07-04", walk.getString("date"));
    assertEquals(35.6895, walk.getDouble("lat"), 1e-6);
    assertEquals(139.6917, walk.getDouble("lon"), 1e-6);
    // The video passes through unchanged, as its exact bytes in an unwrapped data URL.
    assertEquals("data:video/mp4;base64," + Base64.encodeToString(mp4, Base64.NO_WRAP), walk.getString("src"));
  }

  @Test
  public void thePickerOpensAgainWhenTheScreenWasRecreatedDuringAnImport() throws Exception {
    // The activity is recreated right after the pick, with no waiting, so the screen is replaced
    // while the import may still run.
    Page page = new Page(pick(Page.put(MediaStore.AUTHORITY, "map.png", "image/png",
        Page.image(4000, 3000, Bitmap.CompressFormat.PNG))).controller.recreate());
    // The recreated activity must still start the picker on a new pick.
    page.post("{\"action\":\"pick\"}");
    assertEquals(MediaStore.ACTION_PICK_IMAGES,
        shadowOf(page.activity).getNextStartedActivityForResult().intent.getAction());
  }

  @Test
  public void sharedMediaIsImportedOnlyWithAReadGrant() throws Exception {
    // ArrayList is needed because putParcelableArrayListExtra takes one.
    ArrayList<Uri> streams = new ArrayList<>(List.of(
        Page.put(SENDER, "beach.png", "image/png", Page.image(40, 30, Bitmap.CompressFormat.PNG))));
    Intent share = new Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/*")
        .putParcelableArrayListExtra(Intent.EXTRA_STREAM, streams)
        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    Page page = new Page(share);
    // An empty finish message means nothing was skipped.
    assertEquals("", page.awaitFinish());
    assertEquals(1, page.calls("startSharedMedia").size());
    assertEquals("beach.png", item(page, 0).getString("name"));

    // The same URI is sent again, this time without the read-grant flag.
    page.controller.newIntent(new Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/*")
        .putParcelableArrayListExtra(Intent.EXTRA_STREAM, streams));
    // Waits for the second finish; awaitFinish alone would return at once, since the first finish
    // already exists.
    Page.await(() -> page.calls("finishNativePhotos").size() == 2);
    assertEquals("Share image or video files with temporary read access. Text links cannot be imported.",
        page.awaitFinish());
    assertEquals(2, page.calls("startSharedMedia").size());
    // The second share is started but yields no item.
    assertEquals(1, page.calls("receiveNativePhoto").size());
  }
}
