// Stand-in for Play services RemoteMediaClient: keeps the load request sent to the device.
package com.google.android.gms.cast.framework.media;

import com.google.android.gms.cast.MediaLoadRequestData;

public class RemoteMediaClient {
  private volatile MediaLoadRequestData last;
  public void load(MediaLoadRequestData r) { last = r; }
  /** Test hook: the last request loaded on the device, or null. */
  public MediaLoadRequestData getLastLoadRequest() { return last; }
}
