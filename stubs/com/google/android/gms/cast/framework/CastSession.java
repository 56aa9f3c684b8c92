// Stand-in for Play services CastSession: a connection to one device's route.
package com.google.android.gms.cast.framework;

import androidx.mediarouter.media.MediaRouter;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;

public class CastSession {
  final MediaRouter.RouteInfo route;
  volatile boolean connected = true;
  private final RemoteMediaClient rmc = new RemoteMediaClient();
  CastSession(MediaRouter.RouteInfo r) { route = r; }
  public boolean isConnected() { return connected; }
  public RemoteMediaClient getRemoteMediaClient() { return rmc; }
}
