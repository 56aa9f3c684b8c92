// Stand-in for androidx.core FileProvider: content://<authority>/<path under the cache folder> (file_paths: cache-path exports), served read-only.
package androidx.core.content;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import java.io.File;
import java.io.FileNotFoundException;
import java.net.URLConnection;

/**
 * Unlike the androidx FileProvider, this stub reads no path config and puts no root name in the
 * URI, and a file outside the cache folder throws no IllegalArgumentException.
 */
public class FileProvider extends ContentProvider {
  public static Uri getUriForFile(Context c, String authority, File f) {
    String rel = c.getCacheDir().toURI().relativize(f.toURI()).getPath();
    return new Uri.Builder().scheme("content").authority(authority).encodedPath("/" + Uri.encode(rel, "/")).build();
  }
  private File file(Uri u) { return new File(getContext().getCacheDir(), u.getPath()); }

  @Override public boolean onCreate() { return true; }
  /**
   * The mode argument is ignored and the file always opens read-only, while the androidx provider
   * honors the mode.
   */
  @Override public ParcelFileDescriptor openFile(Uri u, String mode) throws FileNotFoundException {
    return ParcelFileDescriptor.open(file(u), ParcelFileDescriptor.MODE_READ_ONLY);
  }
  @Override public Cursor query(Uri u, String[] cols, String sel, String[] args, String sort) {
    File f = file(u);
    if (cols == null) cols = new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};
    Object[] row = new Object[cols.length];
    for (int i = 0; i < cols.length; i++)
      row[i] = OpenableColumns.DISPLAY_NAME.equals(cols[i]) ? f.getName() : OpenableColumns.SIZE.equals(cols[i]) ? (Object) f.length() : null;
    MatrixCursor m = new MatrixCursor(cols, 1); m.addRow(row); return m;
  }
  @Override public String getType(Uri u) {
    String t = URLConnection.guessContentTypeFromName(u.getLastPathSegment());
    return t != null ? t : "application/octet-stream";
  }
  @Override public Uri insert(Uri u, ContentValues v) { throw new UnsupportedOperationException(); }
  @Override public int update(Uri u, ContentValues v, String s, String[] a) { throw new UnsupportedOperationException(); }
  @Override public int delete(Uri u, String s, String[] a) { return file(u).delete() ? 1 : 0; }
}
