package local.dnsiptv;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.widget.Toast;

import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/** Lecture sur Chromecast : recherche les appareils du réseau et y lance le flux (un direct .ts est
 *  envoyé en .m3u8). */
final class Cast {
  private Cast() {}

  private static com.google.android.gms.cast.framework.CastContext ctx;
  private static androidx.mediarouter.media.MediaRouter router;
  private static androidx.mediarouter.media.MediaRouteSelector selector;
  private static JSONObject pending;     // lecture demandée, envoyée dès que la session Cast est ouverte
  private static final androidx.mediarouter.media.MediaRouter.Callback callback =
      new androidx.mediarouter.media.MediaRouter.Callback() {};

  /** Initialise le Chromecast (sans lancer la recherche). Renvoie false si Google Play services est
   *  absent/trop vieux. */
  static boolean init(Context c) {
    if (ctx != null) return true;
    try {
      ctx = com.google.android.gms.cast.framework.CastContext.getSharedInstance(c.getApplicationContext());
      router = androidx.mediarouter.media.MediaRouter.getInstance(c.getApplicationContext());
      selector = new androidx.mediarouter.media.MediaRouteSelector.Builder()
          .addControlCategory(com.google.android.gms.cast.CastMediaControlIntent.categoryForCast("CC1AD845"))
          .build();
      // Quand une session s'ouvre, on y charge la lecture demandée.
      ctx.getSessionManager().addSessionManagerListener(new com.google.android.gms.cast.framework.SessionManagerListener<com.google.android.gms.cast.framework.CastSession>() {
        public void onSessionStarted(com.google.android.gms.cast.framework.CastSession s, String id) { loadPending(s); }
        public void onSessionResumed(com.google.android.gms.cast.framework.CastSession s, boolean was) { loadPending(s); }
        public void onSessionStartFailed(com.google.android.gms.cast.framework.CastSession s, int e) { pending = null; }
        public void onSessionEnding(com.google.android.gms.cast.framework.CastSession s) {}
        public void onSessionEnded(com.google.android.gms.cast.framework.CastSession s, int e) {}
        public void onSessionResuming(com.google.android.gms.cast.framework.CastSession s, String id) {}
        public void onSessionResumeFailed(com.google.android.gms.cast.framework.CastSession s, int e) {}
        public void onSessionSuspended(com.google.android.gms.cast.framework.CastSession s, int r) {}
      }, com.google.android.gms.cast.framework.CastSession.class);
      return true;
    } catch (Throwable t) { Cfg.log("Chromecast indisponible : " + t); ctx = null; return false; }
  }

  /** Appareils Chromecast (médiaroutes) actuellement visibles sur le réseau. Appeler sur le thread UI. */
  private static java.util.List<androidx.mediarouter.media.MediaRouter.RouteInfo> routes() {
    java.util.List<androidx.mediarouter.media.MediaRouter.RouteInfo> out = new java.util.ArrayList<>();
    if (router == null) return out;
    for (androidx.mediarouter.media.MediaRouter.RouteInfo r : router.getRoutes())
      if (!r.isDefault() && r.isEnabled() && r.matchesSelector(selector)) out.add(r);
    return out;
  }

  /** Balaie le réseau pendant ~3,5 s puis renvoie {ok, devices:[{host,name}]}. Erreur propre si Google
   *  Play services manque. */
  static JSONObject scan(Activity a) throws Exception {
    // Lance la découverte des appareils ; elle est arrêtée après le balayage.
    final boolean[] ready = {false};
    final CountDownLatch up = new CountDownLatch(1);
    a.runOnUiThread(() -> {
      ready[0] = init(a);
      if (ready[0]) router.addCallback(selector, callback,
          androidx.mediarouter.media.MediaRouter.CALLBACK_FLAG_REQUEST_DISCOVERY);
      up.countDown();
    });
    up.await(5, TimeUnit.SECONDS);
    JSONObject out = new JSONObject();
    if (!ready[0]) { out.put("ok", false); out.put("error", "Chromecast indisponible (Google Play services absent ou ancien)"); return out; }
    Thread.sleep(3500);
    JSONArray list = new JSONArray();
    final CountDownLatch done = new CountDownLatch(1);
    a.runOnUiThread(() -> {
      try { for (androidx.mediarouter.media.MediaRouter.RouteInfo r : routes())
        list.put(new JSONObject().put("host", r.getId()).put("name", r.getName())); } catch (Exception ignored) {}
      router.removeCallback(callback);   // fin de la découverte
      done.countDown();
    });
    done.await(3, TimeUnit.SECONDS);
    out.put("ok", true); out.put("devices", list);
    return out;
  }

  /** Lance la lecture du flux sur l'appareil {@code req.host}. Si Cast n'est pas connecté, on sélectionne
   *  l'appareil (ouvre la session) et la lecture part toute seule via {@link #loadPending}. req :
   *  {host, url, title, poster, pos (secondes), live} → {ok, error?}. */
  static JSONObject play(Activity a, JSONObject req) throws Exception {
    final CountDownLatch done = new CountDownLatch(1);
    final String[] err = {null};
    a.runOnUiThread(() -> {
      try {
        if (!init(a)) { err[0] = "Chromecast indisponible"; return; }
        String host = req.optString("host");
        androidx.mediarouter.media.MediaRouter.RouteInfo picked = null;
        for (androidx.mediarouter.media.MediaRouter.RouteInfo r : router.getRoutes())
          if (r.getId().equals(host)) picked = r;
        if (picked == null) { err[0] = "appareil introuvable : relancez la recherche"; return; }
        pending = req;   // chargée dès que la session Cast est ouverte (par l'écouteur)
        com.google.android.gms.cast.framework.CastSession sess = ctx.getSessionManager().getCurrentCastSession();
        if (sess != null && sess.isConnected() && picked.isSelected()) loadPending(sess);   // déjà connecté
        else router.selectRoute(picked);   // ouvre la session ; loadPending s'en occupe à sa création
      } catch (Exception e) { err[0] = String.valueOf(e.getMessage()); }
      finally { done.countDown(); }
    });
    done.await(10, TimeUnit.SECONDS);
    JSONObject out = new JSONObject(); out.put("ok", err[0] == null); if (err[0] != null) out.put("error", err[0]);
    return out;
  }

  /** Charge la lecture en attente sur le Chromecast connecté (appelé à l'ouverture de la session). */
  private static void loadPending(com.google.android.gms.cast.framework.CastSession sess) {
    JSONObject req = pending; pending = null;
    if (req == null || sess == null) return;
    try {
      com.google.android.gms.cast.framework.media.RemoteMediaClient rmc = sess.getRemoteMediaClient();
      if (rmc == null) return;
      String url = castUrl(req.optString("url"), req.optBoolean("live"));
      com.google.android.gms.cast.MediaMetadata md = new com.google.android.gms.cast.MediaMetadata(
          req.optBoolean("live") ? com.google.android.gms.cast.MediaMetadata.MEDIA_TYPE_GENERIC
                               : com.google.android.gms.cast.MediaMetadata.MEDIA_TYPE_MOVIE);
      md.putString(com.google.android.gms.cast.MediaMetadata.KEY_TITLE, req.optString("title", "DNS TV"));
      if (Util.isHttp(req.optString("poster")))
        md.addImage(new com.google.android.gms.common.images.WebImage(android.net.Uri.parse(req.optString("poster"))));
      com.google.android.gms.cast.MediaInfo info = new com.google.android.gms.cast.MediaInfo.Builder(url)
          .setStreamType(req.optBoolean("live")
              ? com.google.android.gms.cast.MediaInfo.STREAM_TYPE_LIVE : com.google.android.gms.cast.MediaInfo.STREAM_TYPE_BUFFERED)
          .setContentType(mime(url)).setMetadata(md).build();
      rmc.load(new com.google.android.gms.cast.MediaLoadRequestData.Builder().setMediaInfo(info)
          .setAutoplay(true).setCurrentTime(Math.max(0, req.optLong("pos", 0)) * 1000L).build());
    } catch (Exception e) { Cfg.log("Chromecast : " + e); }
  }

  /** Pour un direct, remplace l'extension .ts de l'adresse par .m3u8 ; les autres adresses restent
   *  inchangées. */
  static String castUrl(String u, boolean live) {
    return (live && u.matches("(?i)^https?://[^/]+/live/[^/]+/[^/]+/\\d+\\.ts(\\?.*)?$"))
        ? u.replaceFirst("(?i)\\.ts(\\?|$)", ".m3u8$1") : u;
  }

  private static String mime(String u) {
    String s = u.toLowerCase(Locale.ROOT).replaceAll("\\?.*$", "");
    if (s.endsWith(".m3u8") || s.contains("/live/")) return "application/x-mpegURL";
    if (s.endsWith(".mp4") || s.endsWith(".m4v")) return "video/mp4";
    if (s.endsWith(".webm")) return "video/webm"; if (s.endsWith(".mkv")) return "video/x-matroska";
    if (s.endsWith(".ts")) return "video/mp2t";
    return "video/mp4";
  }

  /** Arrête la lecture Cast en cours et ferme la session sur l'appareil. */
  static void stop(Activity a) {
    a.runOnUiThread(() -> {
      try { if (ctx != null) ctx.getSessionManager().endCurrentSession(true); } catch (Exception ignored) {}
    });
  }

  /** Balaie le réseau puis propose de choisir un Chromecast pour y diffuser la lecture ; le dernier
   *  choix arrête la diffusion en cours. */
  static void pickAndPlay(Activity a, JSONObject item, long pos, Runnable done) {
    new Thread(() -> {
      try {
        JSONObject r = scan(a);
        a.runOnUiThread(() -> {
          final org.json.JSONArray ds = r.optJSONArray("devices");
          if (!r.optBoolean("ok") || ds == null || ds.length() == 0) {
            Tr.toast(a, r.optBoolean("ok") ? "Aucun Chromecast trouvé sur ce Wi-Fi" : r.optString("error"), Toast.LENGTH_LONG).show();
            return;
          }
          String[] names = new String[ds.length() + 1];
          for (int i = 0; i < ds.length(); i++) names[i] = ds.optJSONObject(i).optString("name");
          names[ds.length()] = Tr.t("Arrêter la diffusion");   // coupe la diffusion en cours
          new AlertDialog.Builder(a).setTitle(Tr.t("Envoyer vers")).setItems(names, (dd, which) -> {
            if (which == ds.length()) { stop(a); return; }
            new Thread(() -> {                                          // play() se synchronise sur le thread UI
              try {
                JSONObject out = play(a, new JSONObject().put("host", ds.optJSONObject(which).optString("host"))
                    .put("url", item.optString("url")).put("title", item.optString("name"))
                    .put("live", item.optBoolean("live", true)).put("poster", item.optString("logo")).put("pos", pos));
                a.runOnUiThread(() -> {
                  if (out.optBoolean("ok")) {
                    Tr.toast(a, "Lecture lancée sur " + names[which], Toast.LENGTH_LONG).show();
                    if (done != null) done.run();
                  } else Tr.toast(a, "Échec : " + out.optString("error"), Toast.LENGTH_LONG).show();
                });
              } catch (Exception ignored) {}
            }).start();
          }).show();
        });
      } catch (Exception e) { Cfg.log("Chromecast : " + e); }
    }).start();
  }
}
