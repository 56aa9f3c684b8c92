// Stand-in for Play services CastContext: one per process, holding the SessionManager.
package com.google.android.gms.cast.framework;

import android.content.Context;

public final class CastContext {
  private static CastContext one;
  private final SessionManager sm;
  private CastContext(Context c) { sm = new SessionManager(c); }
  public static synchronized CastContext getSharedInstance(Context c) { if (one == null) one = new CastContext(c); return one; }
  public SessionManager getSessionManager() { return sm; }
}
