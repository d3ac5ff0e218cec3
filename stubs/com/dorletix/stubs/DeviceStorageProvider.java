/*
 * Stand-in for the device's storage providers that Robolectric lacks: the media store and photo
 * picker, a sending app's files and a chosen document. Register one per authority with
 * Robolectric.setupContentProvider. Like the media store it takes an insert of an entry's columns
 * (display name, MIME type, date taken, IS_PENDING, relative path), then serves the entry's type,
 * name and size, opens its file for reading or writing, updates its columns and deletes it.
 */
package com.dorletix.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public final class DeviceStorageProvider extends ContentProvider {
  private static final String FILE = "_data";
  private final Map<Long, ContentValues> entries = new HashMap<>();
  private long lastId;

  @Override public boolean onCreate() { return true; }

  @Override public Uri insert(Uri uri, ContentValues values) {
    ContentValues entry = new ContentValues(values);
    try {
      entry.put(FILE, File.createTempFile("entry", null, getContext().getFilesDir()).getPath());
    } catch (IOException e) {
      return null;
    }
    entries.put(++lastId, entry);
    return ContentUris.withAppendedId(uri, lastId);
  }

  private ContentValues entry(Uri uri) {
    try {
      return entries.get(ContentUris.parseId(uri));
    } catch (RuntimeException notAnEntry) {
      return null;
    }
  }

  @Override public String getType(Uri uri) {
    ContentValues entry = entry(uri);
    return entry == null ? null : entry.getAsString(MediaStore.MediaColumns.MIME_TYPE);
  }

  @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args,
      String sort) {
    ContentValues entry = entry(uri);
    if (entry == null) return null;
    if (projection == null) projection = new String[] { OpenableColumns.DISPLAY_NAME,
        OpenableColumns.SIZE, MediaStore.MediaColumns.MIME_TYPE, MediaStore.MediaColumns.DATE_TAKEN,
        MediaStore.MediaColumns.IS_PENDING };
    MatrixCursor cursor = new MatrixCursor(projection, 1);
    Object[] row = new Object[projection.length];
    for (int i = 0; i < row.length; i++)
      row[i] = OpenableColumns.SIZE.equals(projection[i])
          ? new File(entry.getAsString(FILE)).length() : entry.get(projection[i]);
    cursor.addRow(row);
    return cursor;
  }

  @Override public ParcelFileDescriptor openFile(Uri uri, String mode)
      throws FileNotFoundException {
    ContentValues entry = entry(uri);
    if (entry == null) throw new FileNotFoundException(uri.toString());
    return ParcelFileDescriptor.open(new File(entry.getAsString(FILE)),
        ParcelFileDescriptor.parseMode(mode));
  }

  @Override public int update(Uri uri, ContentValues values, String selection, String[] args) {
    ContentValues entry = entry(uri);
    if (entry == null) return 0;
    entry.putAll(values);
    return 1;
  }

  @Override public int delete(Uri uri, String selection, String[] args) {
    ContentValues entry = entries.remove(ContentUris.parseId(uri));
    if (entry == null) return 0;
    new File(entry.getAsString(FILE)).delete();
    return 1;
  }
}
