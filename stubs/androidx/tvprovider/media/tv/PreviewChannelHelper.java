// Stand-in for androidx.tvprovider PreviewChannelHelper (compile-level; the row is disabled).
package androidx.tvprovider.media.tv;

import android.content.Context;
import java.util.Collections;
import java.util.List;

public final class PreviewChannelHelper {
  public PreviewChannelHelper(Context c) {}
  /**
   * Nothing is read or published: an empty list, or an id of -1.
   */
  public List<PreviewChannel> getAllChannels() { return Collections.emptyList(); }
  public long publishChannel(PreviewChannel c) { return -1; }
  public long publishPreviewProgram(PreviewProgram p) { return -1; }
}
