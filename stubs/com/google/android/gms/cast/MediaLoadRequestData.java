// Stand-in for Play services Cast MediaLoadRequestData: media, autoplay, start position (ms).
package com.google.android.gms.cast;

public final class MediaLoadRequestData {
  /**
   * Autoplay stays null until it is set, whereas the library's builder defaults it to true.
   */
  private MediaInfo info; private Boolean auto; private long at;
  public MediaInfo getMediaInfo() { return info; }
  public Boolean getAutoplay() { return auto; }
  public long getCurrentTime() { return at; }
  public static final class Builder {
    private final MediaLoadRequestData d = new MediaLoadRequestData();
    public Builder setMediaInfo(MediaInfo i) { d.info = i; return this; }
    public Builder setAutoplay(Boolean a) { d.auto = a; return this; }
    public Builder setCurrentTime(long ms) { d.at = ms; return this; }
    public MediaLoadRequestData build() { return d; }
  }
}
