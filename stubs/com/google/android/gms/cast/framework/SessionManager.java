// Stand-in for Play services Cast SessionManager: selecting a device's route opens a session, the default route ends it.
package com.google.android.gms.cast.framework;

import android.content.Context;
import androidx.mediarouter.media.MediaRouteSelector;
import androidx.mediarouter.media.MediaRouter;
import com.google.android.gms.cast.CastMediaControlIntent;
import java.util.*;

public final class SessionManager {
  private final List<SessionManagerListener<CastSession>> ls = new ArrayList<>();
  private final MediaRouter router;
  private CastSession cur;

  SessionManager(Context c) {
    router = MediaRouter.getInstance(c);
    router.addCallback(new MediaRouteSelector.Builder().addControlCategory(CastMediaControlIntent.categoryForCast("")).build(),
        new MediaRouter.Callback() {
          @Override public void onRouteSelected(MediaRouter m, MediaRouter.RouteInfo r) {
            if (r.isDefault()) return;
            cur = new CastSession(r);
            // Only onSessionStarted is sent, with a random id; the library first sends
            // onSessionStarting.
            for (SessionManagerListener<CastSession> l : new ArrayList<>(ls)) l.onSessionStarted(cur, UUID.randomUUID().toString());
          }
          @Override public void onRouteUnselected(MediaRouter m, MediaRouter.RouteInfo r) { if (cur != null && cur.route == r) end(); }
        }, 0);
  }

  @SuppressWarnings("unchecked")
  public <T extends CastSession> void addSessionManagerListener(SessionManagerListener<T> l, Class<T> c) { ls.add((SessionManagerListener<CastSession>) l); }
  public CastSession getCurrentCastSession() { return cur; }
  /**
   * stopCasting is ignored, whereas the library lets the receiver app keep running.
   */
  public void endCurrentSession(boolean stopCasting) { end(); router.selectRoute(router.getDefaultRoute()); }

  private void end() {
    CastSession s = cur; if (s == null) return;
    cur = null;
    for (SessionManagerListener<CastSession> l : new ArrayList<>(ls)) l.onSessionEnding(s);
    s.connected = false;
    for (SessionManagerListener<CastSession> l : new ArrayList<>(ls)) l.onSessionEnded(s, 0);
  }
}
