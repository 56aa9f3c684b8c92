// Stand-in for androidx.tvprovider TvContractCompat: the platform's TvContract values (compile-level; the rows are disabled).
package androidx.tvprovider.media.tv;

import android.content.Context;
import android.media.tv.TvContract;
import android.net.Uri;

public final class TvContractCompat {
  private TvContractCompat() {}
  public interface PreviewProgramColumns {
    int TYPE_CHANNEL = TvContract.PreviewPrograms.TYPE_CHANNEL, ASPECT_RATIO_16_9 = TvContract.PreviewPrograms.ASPECT_RATIO_16_9;
  }
  public static final class WatchNextPrograms {
    public static final Uri CONTENT_URI = TvContract.WatchNextPrograms.CONTENT_URI;
    public static final int TYPE_MOVIE = TvContract.WatchNextPrograms.TYPE_MOVIE, TYPE_TV_EPISODE = TvContract.WatchNextPrograms.TYPE_TV_EPISODE,
        WATCH_NEXT_TYPE_CONTINUE = TvContract.WatchNextPrograms.WATCH_NEXT_TYPE_CONTINUE;
  }
  /**
   * Calls the platform method with no API-level check, while the library's version skips the call
   * below Android 8.0.
   */
  public static void requestChannelBrowsable(Context c, long id) { TvContract.requestChannelBrowsable(c, id); }
  public static Uri buildPreviewProgramsUriForChannel(long id) { return TvContract.buildPreviewProgramsUriForChannel(id); }
  public static Uri buildWatchNextProgramUri(long id) { return TvContract.buildWatchNextProgramUri(id); }
}
