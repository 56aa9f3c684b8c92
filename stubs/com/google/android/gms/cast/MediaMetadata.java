// Stand-in for Play services Cast MediaMetadata: type, strings by key, images.
package com.google.android.gms.cast;

import com.google.android.gms.common.images.WebImage;
import java.util.*;

public final class MediaMetadata {
  public static final int MEDIA_TYPE_GENERIC = 0, MEDIA_TYPE_MOVIE = 1;
  public static final String KEY_TITLE = "com.google.android.gms.cast.metadata.TITLE";
  private final int type; private final Map<String, String> s = new HashMap<>(); private final List<WebImage> imgs = new ArrayList<>();
  public MediaMetadata(int type) { this.type = type; }
  public int getMediaType() { return type; }
  /**
   * Takes any key, whereas the library rejects well-known keys that are not of string type.
   */
  public void putString(String k, String v) { s.put(k, v); }
  public String getString(String k) { return s.get(k); }
  public void addImage(WebImage i) { imgs.add(i); }
  public List<WebImage> getImages() { return imgs; }
}
