package com.dorletix.app;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;

/** Narrow, read-only reader for exported files; no directory browsing. */
public final class ExportProvider extends ContentProvider {
  private static final String AUTHORITY = "com.dorletix.app.exports";

  /**
   * The parent folder name becomes the first segment and the file name the second, which is
   * exactly the two-segment shape resolve accepts; no checks are made here.
   */
  static Uri uriFor(File export) {
    return new Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT)
        .authority(AUTHORITY).appendPath(export.getParentFile().getName())
        .appendPath(export.getName()).build();
  }

  static boolean isExportFile(Context context, File file) {
    try {
      // Both paths are made canonical first, so ".." segments or links that lead outside
      // exports/<folder> fail the parent comparison. The folder must be exactly 36 lowercase hex
      // digits or dashes, and the name one of three fixed dorletix files; an I/O error counts
      // as not an export.
      File root = new File(context.getCacheDir(), "exports").getCanonicalFile();
      File dir = file.getCanonicalFile().getParentFile();
      return dir != null && root.equals(dir.getParentFile())
          && dir.getName().matches("[a-f0-9-]{36}")
          && file.getName().matches("dorletix\\.(mp4|webm|png)");
    } catch (IOException e) {
      return false;
    }
  }

  private File resolve(Uri uri) throws FileNotFoundException {
    List<String> path = uri.getPathSegments();
    if (!ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())
        || !AUTHORITY.equals(uri.getAuthority()) || path.size() != 2)
      throw new FileNotFoundException();
    File file = new File(new File(new File(getContext().getCacheDir(),
        "exports"), path.get(0)), path.get(1));
    // The rebuilt file must also pass the export check and exist as a regular file; otherwise the
    // caller gets FileNotFoundException.
    if (!isExportFile(getContext(), file) || !file.isFile())
      throw new FileNotFoundException();
    return file;
  }

  @Override public ParcelFileDescriptor openFile(Uri uri, String mode)
      throws FileNotFoundException {
    // Only mode "r" passes; "w", "rw" and "rwt" are refused.
    if (!"r".equals(mode)) throw new FileNotFoundException("Read only");
    return ParcelFileDescriptor.open(resolve(uri),
        ParcelFileDescriptor.MODE_READ_ONLY);
  }

  @Override public String getType(Uri uri) {
    try {
      String name = resolve(uri).getName();
      // isExportFile limits names to mp4, webm or png, so any other name reaching this point is
      // the png; unresolvable URIs yield null.
      return name.endsWith(".mp4") ? "video/mp4" : name.endsWith(".webm")
          ? "video/webm" : "image/png";
    } catch (FileNotFoundException e) { return null; }
  }

  @Override public Cursor query(Uri uri, String[] projection, String selection,
      String[] args, String sort) {
    try {
      File file = resolve(uri);
      if (projection == null)
        projection = new String[] { OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE };
      MatrixCursor cursor = new MatrixCursor(projection, 1);
      Object[] row = new Object[projection.length];
      // Requested columns other than display name and size stay null in the single row.
      for (int i = 0; i < row.length; i++) {
        if (OpenableColumns.DISPLAY_NAME.equals(projection[i]))
          row[i] = file.getName();
        else if (OpenableColumns.SIZE.equals(projection[i]))
          row[i] = file.length();
      }
      cursor.addRow(row);
      return cursor;
    } catch (FileNotFoundException e) { return null; }
  }

  @Override public boolean onCreate() { return true; }
  @Override public Uri insert(Uri uri, ContentValues values) { throw new UnsupportedOperationException(); }
  @Override public int delete(Uri uri, String selection, String[] args) { throw new UnsupportedOperationException(); }
  @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { throw new UnsupportedOperationException(); }
}
