// Stand-in for androidx.tvprovider PreviewChannel (compile-level; the row is disabled).
package androidx.tvprovider.media.tv;

import android.net.Uri;

public final class PreviewChannel {
  /**
   * Always -1; the builder's setters drop their values.
   */
  public long getId() { return -1; }
  public static final class Builder {
    public Builder setDisplayName(CharSequence s) { return this; }
    public Builder setDescription(CharSequence s) { return this; }
    public Builder setAppLinkIntentUri(Uri u) { return this; }
    public Builder setLogo(Uri u) { return this; }
    public PreviewChannel build() { return new PreviewChannel(); }
  }
}
