// Stand-in for androidx.mediarouter MediaRouter: the routes are the devices that a run adds with addRoute.
package androidx.mediarouter.media;

import android.content.Context;
import java.util.*;

public final class MediaRouter {
  public static final int CALLBACK_FLAG_REQUEST_DISCOVERY = 4;
  private static MediaRouter one;
  private final Map<String, RouteInfo> routes = new LinkedHashMap<>();
  private final Map<Callback, Integer> cbs = new LinkedHashMap<>();
  private final RouteInfo dflt = new RouteInfo(this, "DEFAULT_ROUTE", "Téléphone", true);
  private RouteInfo sel = dflt;

  private MediaRouter() { routes.put(dflt.id, dflt); }
  public static synchronized MediaRouter getInstance(Context c) { if (one == null) one = new MediaRouter(); return one; }

  /** Test hook: a Cast device appears on the network (and is announced to the callbacks). */
  public RouteInfo addRoute(String id, String name) {
    RouteInfo r = new RouteInfo(this, id, name, false); routes.put(id, r);
    for (Callback cb : new ArrayList<>(cbs.keySet())) cb.onRouteAdded(this, r);
    return r;
  }
  public List<RouteInfo> getRoutes() { return new ArrayList<>(routes.values()); }
  public RouteInfo getDefaultRoute() { return dflt; }
  public RouteInfo getSelectedRoute() { return sel; }
  public void addCallback(MediaRouteSelector s, Callback cb, int flags) {
    cbs.put(cb, flags);
    if ((flags & CALLBACK_FLAG_REQUEST_DISCOVERY) != 0) for (RouteInfo r : getRoutes()) if (!r.dflt) cb.onRouteAdded(this, r);
  }
  public void removeCallback(Callback cb) { cbs.remove(cb); }
  public void selectRoute(RouteInfo r) {
    if (r == sel) return;
    RouteInfo old = sel; sel = r;
    for (Callback cb : new ArrayList<>(cbs.keySet())) { cb.onRouteUnselected(this, old); cb.onRouteSelected(this, r); }
  }

  public abstract static class Callback {
    public void onRouteAdded(MediaRouter m, RouteInfo r) {}
    public void onRouteSelected(MediaRouter m, RouteInfo r) {}
    public void onRouteUnselected(MediaRouter m, RouteInfo r) {}
  }

  public static final class RouteInfo {
    private final MediaRouter m; final String id, name; final boolean dflt;
    RouteInfo(MediaRouter m, String id, String name, boolean dflt) { this.m = m; this.id = id; this.name = name; this.dflt = dflt; }
    public String getId() { return id; }
    public String getName() { return name; }
    public boolean isDefault() { return dflt; }
    /**
     * Every route is enabled here, whereas a library route can be disabled.
     */
    public boolean isEnabled() { return true; }
    public boolean isSelected() { return m.sel == this; }
    /** A device answers to the Cast categories; the phone's own route to none. */
    public boolean matchesSelector(MediaRouteSelector s) {
      // Matches on the Cast category prefix alone, so any receiver app id matches every added
      // device; the library compares the route's control filters with the selector.
      if (!dflt) for (String c : s.cats) if (c.startsWith("com.google.android.gms.cast.CATEGORY_CAST")) return true;
      return false;
    }
  }
}
