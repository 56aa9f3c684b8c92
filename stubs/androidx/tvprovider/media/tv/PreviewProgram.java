// Stand-in for androidx.tvprovider PreviewProgram (compile-level; the row is disabled).
package androidx.tvprovider.media.tv;

import android.net.Uri;

public final class PreviewProgram {
  /**
   * Each setter drops its value, and build gives an empty program, unlike the library.
   */
  public static final class Builder {
    public Builder setChannelId(long id) { return this; }
    public Builder setType(int t) { return this; }
    public Builder setTitle(String s) { return this; }
    public Builder setDescription(String s) { return this; }
    public Builder setInternalProviderId(String s) { return this; }
    public Builder setPosterArtAspectRatio(int r) { return this; }
    public Builder setPosterArtUri(Uri u) { return this; }
    public Builder setIntentUri(Uri u) { return this; }
    public Builder setLive(boolean b) { return this; }
    public PreviewProgram build() { return new PreviewProgram(); }
  }
}
