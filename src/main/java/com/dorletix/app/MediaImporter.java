/*
 * Turns one picked content URI into a JSON object holding name, date, lat, lon and a base64 data
 * URI in src. read checks the scheme and MIME type, copies the bytes under a size cap and fills
 * defaults from the provider. It then either checks and inspects a video or decodes, shrinks and
 * re-encodes an image as JPEG. bytesRead lives on the instance, so one importer enforces a shared
 * 60 MiB budget across every file it reads.
 */
package com.dorletix.app;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageDecoder;
import android.graphics.Matrix;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.util.Base64;

import androidx.exifinterface.media.ExifInterface;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/** Reads only selected media and converts it to a data URI with basic metadata. */
final class MediaImporter {
  /**
   * 60 MiB overall; a single video may use at most 20 MiB of it.
   */
  static final long SELECTION_LIMIT = 60L << 20;
  static final int VIDEO_LIMIT = 20 << 20;
  /**
   * Longest side, in pixels, of an imported image.
   */
  private static final int EDGE = 1800;
  private final Context context;
  /**
   * Never reset here, and it also grows for reads that later fail.
   */
  long bytesRead;

  MediaImporter(Context context) { this.context = context; }

  JSONObject read(Uri uri) throws Exception {
    // Besides non-content schemes, URIs under the package name plus ".exports", the ExportProvider
    // authority form, are refused.
    if (!ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())
        || (context.getPackageName() + ".exports").equals(uri.getAuthority()))
      throw new IOException("Unsupported source");
    String mime = context.getContentResolver().getType(uri);
    boolean video = "video/mp4".equals(mime)
        || "video/quicktime".equals(mime) || "video/webm".equals(mime);
    if (!video && (mime == null || !mime.startsWith("image/")))
      throw new IOException("Unsupported media type");
    byte[] bytes = readBounded(uri, video ? VIDEO_LIMIT : SELECTION_LIMIT);
    JSONObject out = baseMetadata(uri);
    if (video) {
      checkVideoHeader(bytes, mime);
      readVideoMetadata(bytes, out);
      out.put("src", "data:" + mime + ";base64,"
          + Base64.encodeToString(bytes, Base64.NO_WRAP));
    } else {
      readImage(bytes, out);
    }
    return out;
  }

  private byte[] readBounded(Uri uri, long limit) throws IOException {
    // The per-file cap shrinks to what is left of the budget: a video read after 50 MiB is already
    // used may take only 10 MiB.
    limit = Math.min(limit, SELECTION_LIMIT - bytesRead);
    if (limit <= 0) throw new IOException("Selection exceeds 60 MiB");
    try (InputStream in = context.getContentResolver().openInputStream(uri);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream()) {
      if (in == null) throw new IOException();
      byte[] buffer = new byte[32 * 1024];
      long total = 0;
      int n;
      // Asking for at most one byte past the limit means an oversized file is caught as soon as it
      // exceeds the cap, instead of being cut off silently at the limit.
      while ((n = in.read(buffer, 0, (int) Math.min(buffer.length, limit - total + 1))) != -1) {
        bytesRead += n;
        total += n;
        if (total > limit) throw new IOException("Media size limit exceeded");
        bytes.write(buffer, 0, n);
      }
      // A stream that yields nothing is treated as an error rather than returning an empty array.
      if (total == 0) throw new IOException("Empty file");
      return bytes.toByteArray();
    }
  }

  private JSONObject baseMetadata(Uri uri) throws Exception {
    String name = "Media";
    String date = "";
    // Provider query failures are swallowed; the name then stays "Media" and the date empty.
    try (Cursor c = context.getContentResolver().query(uri, null, null, null, null)) {
      if (c != null && c.moveToFirst()) {
        int n = c.getColumnIndex(OpenableColumns.DISPLAY_NAME);
        if (n >= 0 && c.getString(n) != null) name = c.getString(n);
        int d = c.getColumnIndex(MediaStore.MediaColumns.DATE_TAKEN);
        if (d >= 0 && !c.isNull(d) && c.getLong(d) > 0)
          date = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date(c.getLong(d)));
      }
    } catch (Exception ignored) {}
    JSONObject out = new JSONObject();
    out.put("name", name.length() > 200 ? name.substring(0, 200) : name);
    out.put("date", date);
    // Location starts as JSON null and is replaced only when setLocation accepts readable
    // coordinates.
    out.put("lat", JSONObject.NULL);
    out.put("lon", JSONObject.NULL);
    return out;
  }

  private void readImage(byte[] bytes, JSONObject out) throws Exception {
    ExifInterface exif = null;
    try { exif = new ExifInterface(new ByteArrayInputStream(bytes)); }
    catch (Exception ignored) {}
    if (exif != null) {
      String date = exif.getAttribute(ExifInterface.TAG_DATETIME_ORIGINAL);
      if (date == null) date = exif.getAttribute(ExifInterface.TAG_DATETIME);
      // An EXIF date in YYYY:MM:DD form keeps its first ten characters, with colons turned into
      // dashes.
      if (date != null && date.matches("\\d{4}:\\d{2}:\\d{2}.*"))
        out.put("date", date.substring(0, 10).replace(':', '-'));
      double[] latLong = exif.getLatLong();
      if (latLong != null) setLocation(out, latLong[0], latLong[1]);
    }
    Bitmap bitmap;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
      bitmap = ImageDecoder.decodeBitmap(ImageDecoder.createSource(
          ByteBuffer.wrap(bytes)), (decoder, info, source) -> {
            int w = info.getSize().getWidth(), h = info.getSize().getHeight();
            // Scaling happens during decoding: a 4000×3000 source gives scale 0.45 and a 1800×1350
            // target, while smaller images keep scale 1.
            double scale = Math.min(1, EDGE / (double) Math.max(w, h));
            decoder.setTargetSize(Math.max(1, (int) (w * scale)),
                Math.max(1, (int) (h * scale)));
            decoder.setAllocator(ImageDecoder.ALLOCATOR_SOFTWARE);
          });
    } else {
      BitmapFactory.Options options = new BitmapFactory.Options();
      options.inJustDecodeBounds = true;
      BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
      options.inJustDecodeBounds = false;
      options.inSampleSize = 1;
      // Doubles the sample size until the longer side is at most 3600; an 8000-pixel side stops at
      // sample size 4, giving about 2000, and the resize below brings it to 1800.
      while (Math.max(options.outWidth, options.outHeight) / options.inSampleSize > 2 * EDGE)
        options.inSampleSize *= 2;
      Bitmap raw = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
      if (raw != null && exif != null) {
        Matrix matrix = new Matrix();
        // This branch applies the EXIF flip and rotation by hand to the decoded bitmap.
        if (exif.isFlipped()) matrix.postScale(-1, 1);
        matrix.postRotate(exif.getRotationDegrees());
        bitmap = Bitmap.createBitmap(raw, 0, 0, raw.getWidth(), raw.getHeight(), matrix, true);
        if (bitmap != raw) raw.recycle();
      } else bitmap = raw;
    }
    if (bitmap == null) throw new IOException("Unsupported image");
    // Catches images still above the edge, such as those from the sampled decode path; the finally
    // recycles whichever bitmap is current, including a resized one, after the JPEG is encoded.
    try {
      int w = bitmap.getWidth(), h = bitmap.getHeight();
      if (Math.max(w, h) > EDGE) {
        double scale = EDGE / (double) Math.max(w, h);
        Bitmap resized = Bitmap.createScaledBitmap(bitmap,
            Math.max(1, (int) (w * scale)), Math.max(1, (int) (h * scale)), true);
        if (resized != bitmap) bitmap.recycle();
        bitmap = resized;
      }
      ByteArrayOutputStream output = new ByteArrayOutputStream();
      if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 84, output)) throw new IOException();
      out.put("src", "data:image/jpeg;base64," + Base64.encodeToString(
          output.toByteArray(), Base64.NO_WRAP));
    } finally { bitmap.recycle(); }
  }

  private static void checkVideoHeader(byte[] bytes, String mime) throws IOException {
    // Twelve bytes are required for every type, though only the first eight are examined.
    if (bytes.length < 12) throw new IOException("Invalid video");
    if ("video/webm".equals(mime)) {
      // WebM must begin with the fixed four-byte signature; nothing else is checked for it.
      if (bytes[0] != 0x1a || bytes[1] != 0x45 || bytes[2] != (byte) 0xdf
          || bytes[3] != (byte) 0xa3) throw new IOException("Video type does not match file contents");
      return;
    }
    // Bytes 4 to 7 are read as a box name: "ftyp" is accepted for any type, while QuickTime may
    // also start with "moov", "mdat" or "wide".
    String brand = new String(bytes, 4, 4, StandardCharsets.US_ASCII);
    if (!"ftyp".equals(brand) && (!"video/quicktime".equals(mime)
        || !("moov".equals(brand) || "mdat".equals(brand) || "wide".equals(brand))))
      throw new IOException("Video type does not match file contents");
  }

  private void readVideoMetadata(byte[] bytes, JSONObject out) throws Exception {
    // The bytes are written to a cache file so the retriever can read them through a file
    // descriptor. The finally block releases the retriever and then deletes the file, even if
    // release throws.
    File temp = File.createTempFile("dorletix-import-", ".media", context.getCacheDir());
    MediaMetadataRetriever retriever = new MediaMetadataRetriever();
    try {
      try (OutputStream output = new FileOutputStream(temp)) { output.write(bytes); }
      try (FileInputStream input = new FileInputStream(temp)) {
        retriever.setDataSource(input.getFD());
      }
      // Content without a video track is rejected here even if its header passed.
      if (!"yes".equals(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO)))
        throw new IOException("Not a video");
      String date = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DATE);
      // Dates starting with either excluded prefix are dropped. Eight leading digits are split
      // into year-month-day, and an already dashed date keeps its first ten characters.
      if (date != null && !date.startsWith("19040101") && !date.startsWith("1904-01-01")) {
        if (date.matches("\\d{8}.*")) out.put("date", date.substring(0, 4) + "-"
            + date.substring(4, 6) + "-" + date.substring(6, 8));
        else if (date.matches("\\d{4}-\\d{2}-\\d{2}.*")) out.put("date", date.substring(0, 10));
      }
      String location = retriever.extractMetadata(
          MediaMetadataRetriever.METADATA_KEY_LOCATION);
      if (location != null) {
        // Expects a signed latitude, then a signed longitude, optionally followed by a signed
        // extra value and a slash; "+12.5-045.25/" gives 12.5 and -45.25.
        Matcher match = Pattern.compile("^([+-]\\d+(?:\\.\\d+)?)([+-]\\d+(?:\\.\\d+)?)(?:[+-].*)?/?$")
            .matcher(location);
        if (match.matches()) setLocation(out, Double.parseDouble(match.group(1)),
            Double.parseDouble(match.group(2)));
      }
    } finally {
      try { retriever.release(); } finally { temp.delete(); }
    }
  }

  private static void setLocation(JSONObject out, double lat, double lon) throws Exception {
    // Non-finite or out-of-range pairs are ignored, leaving lat and lon as they were.
    if (Double.isFinite(lat) && Double.isFinite(lon) && Math.abs(lat) <= 90 && Math.abs(lon) <= 180) {
      out.put("lat", lat);
      out.put("lon", lon);
    }
  }
}
