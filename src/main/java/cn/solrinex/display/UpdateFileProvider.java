/*
 * Lets other apps read one downloaded update package through a content URI. openFile opens the
 * file under the app's files directory read-only, and only for that one path and mode. getType
 * gives the package-archive MIME type for every URI. query returns no cursor and each write method
 * throws, so reading the stream through openFile is the only thing the provider serves.
 */
package cn.solrinex.display;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

/** Serves files/updates/update.apk read-only as content://cn.solrinex.display.updates/update.apk. */
public final class UpdateFileProvider extends ContentProvider {
  static final String TYPE = "application/vnd.android.package-archive";

  @Override
  public boolean onCreate() {
    // Nothing needs setting up, and true reports the provider as loaded.
    return true;
  }

  @Override
  public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
    // Any other path, or any mode other than exactly "r" (such as "rw" or "w"), is refused as if
    // the file did not exist.
    if (!"/update.apk".equals(uri.getPath()) || !"r".equals(mode)) {
      throw new FileNotFoundException(uri.toString());
    }
    return ParcelFileDescriptor.open(new File(getContext().getFilesDir(), "updates/update.apk"),
        ParcelFileDescriptor.MODE_READ_ONLY);
  }

  @Override
  public String getType(Uri uri) {
    return TYPE;
  }

  @Override
  public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
    return null;
  }

  @Override
  public Uri insert(Uri uri, ContentValues values) {
    throw new UnsupportedOperationException("read-only");
  }

  @Override
  public int update(Uri uri, ContentValues values, String selection, String[] args) {
    throw new UnsupportedOperationException("read-only");
  }

  @Override
  public int delete(Uri uri, String selection, String[] args) {
    throw new UnsupportedOperationException("read-only");
  }
}
