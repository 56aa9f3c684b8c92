// Stand-in for Play services Cast SessionManagerListener (the events the stand-in SessionManager sends).
package com.google.android.gms.cast.framework;

public interface SessionManagerListener<T extends CastSession> {
  void onSessionStarted(T s, String id);
  void onSessionEnding(T s);
  void onSessionEnded(T s, int error);
}
