// Stand-in for Play services WebImage: an image address.
package com.google.android.gms.common.images;

import android.net.Uri;

public final class WebImage {
  private final Uri u;
  public WebImage(Uri u) { this.u = u; }
  public Uri getUrl() { return u; }
}
