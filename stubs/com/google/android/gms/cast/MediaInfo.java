// Stand-in for Play services Cast MediaInfo: what is sent to the device.
package com.google.android.gms.cast;

public final class MediaInfo {
  public static final int STREAM_TYPE_BUFFERED = 1, STREAM_TYPE_LIVE = 2;
  private String url, type; private int stream; private MediaMetadata md;
  public String getContentId() { return url; }
  public int getStreamType() { return stream; }
  public String getContentType() { return type; }
  public MediaMetadata getMetadata() { return md; }
  public static final class Builder {
    private final MediaInfo m = new MediaInfo();
    public Builder(String url) { m.url = url; }
    public Builder setStreamType(int t) { m.stream = t; return this; }
    public Builder setContentType(String t) { m.type = t; return this; }
    public Builder setMetadata(MediaMetadata d) { m.md = d; return this; }
    public MediaInfo build() { return m; }
  }
}
