// Stand-in for androidx.tvprovider WatchNextProgram (compile-level; Watch Next is disabled).
package androidx.tvprovider.media.tv;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

public final class WatchNextProgram {
  /**
   * Reads nothing from the cursor; the result has id -1, no provider id and empty content values,
   * unlike the library.
   */
  public static WatchNextProgram fromCursor(Cursor c) { return new WatchNextProgram(); }
  public long getId() { return -1; }
  public String getInternalProviderId() { return null; }
  public ContentValues toContentValues() { return new ContentValues(); }
  public static final class Builder {
    public Builder setType(int t) { return this; }
    public Builder setWatchNextType(int t) { return this; }
    public Builder setLastEngagementTimeUtcMillis(long t) { return this; }
    public Builder setTitle(String s) { return this; }
    public Builder setDescription(String s) { return this; }
    public Builder setInternalProviderId(String s) { return this; }
    public Builder setIntentUri(Uri u) { return this; }
    public Builder setPosterArtUri(Uri u) { return this; }
    public Builder setDurationMillis(int d) { return this; }
    public Builder setLastPlaybackPositionMillis(int p) { return this; }
    public WatchNextProgram build() { return new WatchNextProgram(); }
  }
}
