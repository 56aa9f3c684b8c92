/*
 * Exercises the native player's options menu, background audio through PlayService,
 * picture-in-picture and Chromecast, inside a Robolectric MainActivity. One class-wide local
 * server provides an endless byte stream and, under /hls/, a two-variant HLS ladder, while an
 * OpenSubsServer serves .srt files from a temp directory. Each test calls start(), which releases
 * any previous player and starts a fresh activity; the menus are driven by tapping views found by
 * content description and picking dialog rows by label prefix. Page-side effects are checked in
 * the scripts logged by JsLog.
 */
package local.dnsiptv;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.ViewGroup;

import androidx.media3.common.MediaItem;
import androidx.media3.common.Player;
import androidx.mediarouter.media.MediaRouter;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaLoadRequestData;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.SessionManager;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import standin.HostMap;
import standin.OpenSubsServer;

/** Jobs 9 (menu du lecteur), 13 (son en arrière-plan), 14 (image dans l'image), 17 (Chromecast). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = JsLog.class)
public class PlayerExtrasTest {
    /**
     * Shared by every test; started in up() and stopped in down().
     */
    static HttpServer srv;
    static final OpenSubsServer os = new OpenSubsServer();
    ActivityController<MainActivity> c;
    MainActivity a;

    /** Un flux sans fin (quelques octets toutes les 50 ms) et le remplaçant d'OpenSubtitles. */
    @BeforeClass public static void up() throws Exception {
        // Port 0 lets the OS pick a free port; url() reads it back.
        srv = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        srv.createContext("/", x -> {
            // Chunked body of 4096 bytes every 50 ms with no end; the loop stops only when a write
            // fails, which closes the exchange.
            x.sendResponseHeaders(200, 0);
            try (OutputStream o = x.getResponseBody()) { while (true) { o.write(new byte[4096]); o.flush(); Thread.sleep(50); } }
            catch (Exception e) { x.close(); }
        });
        // HttpServer routes to the longest matching context, so /hls/ paths come here instead of
        // the endless stream.
        srv.createContext("/hls/", x -> {                    // liste maîtresse à deux variantes de 30 segments de 6 s
            String p = x.getRequestURI().getPath();
            // m.m3u8 is the master list (BANDWIDTH 800000 shows as "0.8 Mb/s" at 640x360, 2500000
            // as "2.5 Mb/s" at 720p); any other .m3u8 is a 30 × 6 s = 180 s list with ENDLIST;
            // every other path returns the two bytes "ts".
            byte[] b = (p.endsWith("m.m3u8") ? "#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=800000,RESOLUTION=640x360\nb.m3u8\n#EXT-X-STREAM-INF:BANDWIDTH=2500000,RESOLUTION=1280x720\nh.m3u8\n"
                    : p.endsWith(".m3u8") ? "#EXTM3U\n" + "#EXTINF:6,\ns.ts\n".repeat(30) + "#EXT-X-ENDLIST\n" : "ts").getBytes();
            // A fixed length equal to the body, so the client sees a complete response.
            x.sendResponseHeaders(200, b.length); x.getResponseBody().write(b); x.close();
        });
        // A cached pool, so each endless handler gets its own thread.
        srv.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        srv.start();
        File d = Files.createTempDirectory("os").toFile();
        // Film Test has a real cue with "Bonjour"; menuDuLecteur later reads the downloaded file
        // back for that word.
        Files.write(new File(d, "Film Test (2020) [fr].srt").toPath(), "1\n00:00:01,000 --> 00:00:02,000\nBonjour\n".getBytes("UTF-8"));
        // Series file with season and episode in its name but a year other than 2020;
        // sousTitresEnLigneRegles expects it as the only result.
        Files.write(new File(d, "Le Bureau (2005) [fr] S01E02.srt").toPath(), "1\n".getBytes("UTF-8"));
        HostMap.install(0, os.start(d));
    }

    /**
     * Class-wide teardown, run after the last test.
     */
    @AfterClass public static void down() { srv.stop(0); os.stop(); }

    /**
     * Runs after each test and also at the start of start(); a is null only before the first
     * start().
     */
    @After public void end() throws Exception { if (a != null) np(a).release(); }

    static String url(String p) { return "http://127.0.0.1:" + srv.getAddress().getPort() + p; }

    /**
     * The field is private, so it is read by reflection.
     */
    static NativePlayer np(MainActivity a) throws Exception {
        java.lang.reflect.Field f = MainActivity.class.getDeclaredField("nativePlayer");
        f.setAccessible(true);
        return (NativePlayer) f.get(a);
    }

    /**
     * end() first releases the previous activity's player before a new one is created.
     */
    MainActivity start() throws Exception { end(); c = Harness.start(); return a = c.get(); }

    /**
     * opts is parsed by org.json, which accepts single-quoted or unquoted keys such as
     * {osKey:'cle'}; the item is added to it, and the call waits until playback starts.
     */
    NativePlayer play(String name, String path, boolean live, String opts) throws Exception {
        Harness.bridge(a).play(new JSONObject(opts).put("item", new JSONObject().put("id", name).put("name", name)
                .put("url", url(path)).put("live", live)).toString());
        NativePlayer p = np(a);
        Harness.until(p::playing);
        return p;
    }

    static boolean js(String s) { return JsLog.JS.stream().anyMatch(x -> x.contains(s)); }

    /**
     * "" when no dialog has been shown, so until() loops can compare safely.
     */
    static String title() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        return d == null ? "" : String.valueOf(shadowOf(d).getTitle());
    }

    /**
     * Clicks the first row whose label starts with label; a failure lists every row.
     */
    static void pick(String label) {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        CharSequence[] it = shadowOf(d).getItems();
        for (int i = 0; i < it.length; i++) if (it[i].toString().startsWith(label)) { shadowOf(d).clickOnItem(i); return; }
        fail(label + " absent de " + java.util.Arrays.toString(it));
    }

    /**
     * Depth-first, returning the first match; a null description becomes "null" through
     * String.valueOf.
     */
    static View byDesc(View v, String d) {
        if (d.contentEquals(String.valueOf(v.getContentDescription()))) return v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            View r = byDesc(((ViewGroup) v).getChildAt(i), d);
            if (r != null) return r;
        }
        return null;
    }

    /**
     * Throws NullPointerException when no view has that description.
     */
    void tap(String desc) { byDesc(a.getWindow().getDecorView(), desc).performClick(); }

    static Application app() { return RuntimeEnvironment.getApplication(); }

    /**
     * opts supplies an OpenSubtitles key and language for the "Sous-titres en ligne" entry.
     */
    @Test public void menuDuLecteur() throws Exception {
        start();
        NativePlayer p = play("Film Test", "/film.ts", false, "{osKey:'cle',osLang:'fr'}");
        tap("Plus d'options"); pick("Qualité");
        // The stream is plain TS, so there is only one quality.
        assertEquals("Une seule qualité dans ce flux", ShadowToast.getTextOfLatestToast());
        tap("Plus d'options"); pick("Son"); pick("Mode nuit");
        assertTrue(js("__andPl({t:'opt',k:'normalize',v:\"night\"})"));
        tap("Plus d'options"); pick("Taille des sous-titres"); pick("150 %");
        assertTrue(js("__andPl({t:'opt',k:'subSize',v:150})"));
        tap("Plus d'options"); pick("Sous-titres en ligne");
        Harness.until(() -> title().equals("Sous-titres en ligne"));
        pick("FR · Film Test (2020) [fr] · 0 ↓");
        // Waits for the reloaded item to carry a subtitle and to be READY again before checking
        // for stalls.
        Harness.until(() -> !p.exo().getCurrentMediaItem().localConfiguration.subtitleConfigurations.isEmpty());
        Harness.until(() -> p.exo().getPlaybackState() == Player.STATE_READY);
        assertFalse(js("why:'stall'"));   // le rechargement avec les sous-titres n'est pas une coupure
        MediaItem.SubtitleConfiguration sc = p.exo().getCurrentMediaItem().localConfiguration.subtitleConfigurations.get(0);
        // The subtitle URI is a local file whose text comes from the served .srt.
        assertTrue(new String(Files.readAllBytes(new File(sc.uri.getPath()).toPath()), "UTF-8").contains("Bonjour"));
        // The video URI is unchanged; only a subtitle is added.
        assertEquals(url("/film.ts"), p.exo().getCurrentMediaItem().localConfiguration.uri.toString());
        assertEquals("Sous-titres ajoutés", ShadowToast.getTextOfLatestToast());
        tap("Plus d'options"); pick("Infos techniques");
        assertTrue(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()).contains("Serveur : 127.0.0.1 · TS"));
        tap("Plus d'options"); pick("Ouvrir avec");
        // "Ouvrir avec" starts a chooser; the intent it wraps carries the stream URL and the TS
        // MIME type.
        Intent in = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(url("/film.ts") + " video/mp2t", in.getDataString() + " " + in.getType());
        tap("Plus d'options"); pick("Continuer sur");
        android.webkit.WebView w = Harness.web(a.getWindow().getDecorView());
        assertTrue(shadowOf(w).getLastEvaluatedJavascript().contains("__handoffTargets"));
        // Answers the page as a JSON-encoded string whose content is itself a JSON array of names.
        shadowOf(w).getLastEvaluatedJavascriptCallback().onReceiveValue("\"[\\\"TV salon\\\"]\"");
        pick("TV salon");
        // Picking index 0 hands the stream off to the page, and local playback stops.
        assertTrue(js("__handoffSend(0,"));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertFalse(p.playing());
    }

    /** Flux HLS à deux variantes : le menu Qualité les liste, le choix fait lire l'autre. */
    @Test public void qualiteHls() throws Exception {
        start();
        NativePlayer p = play("Film HLS", "/hls/m.m3u8", false, "{}");
        tap("Plus d'options"); pick("Qualité");
        assertArrayEquals(new CharSequence[]{"Automatique", "360p · 0.8 Mb/s", "720p · 2.5 Mb/s"}, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems());
        pick("360p");
        Harness.until(() -> p.exo().getVideoFormat().height == 360);
        tap("Plus d'options"); pick("Infos techniques");
        assertTrue(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()).startsWith("Vidéo : ? · 640×360 · 0.8 Mb/s"));
        tap("Plus d'options"); pick("Qualité");
        // Row 0 is "Automatique", so 1 is the 360p variant picked earlier.
        assertEquals(1, ShadowAlertDialog.getLatestAlertDialog().getListView().getCheckedItemPosition());
    }

    /** Sans clé, sans résultat, statuts d'erreur de l'API, série (saison/épisode sans l'année). */
    @Test public void sousTitresEnLigneRegles() throws Exception {
        start();
        // Dialogs come from the player, but the calls below use OpenSubs.pick directly without
        // playing anything.
        PlayerTools.Dialogs d = np(a).phoneDialogs();
        String[] got = {null};
        // A blank key is refused before any request.
        OpenSubs.pick(a, d, " ", new JSONObject(), "fr", null);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Collez d'abord votre clé API"));
        OpenSubs.pick(a, d, "cle", new JSONObject().put("query", "Inconnu"), "fr", null);
        Harness.until(() -> "Aucun sous-titre trouvé pour ce titre".equals(ShadowToast.getTextOfLatestToast()));
        String lim = "limite de téléchargements du jour atteinte chez OpenSubtitles", key = "clé API OpenSubtitles refusée (Réglages)";
        // 401 and 403 mean the key was refused, 406 and 429 the daily limit; any other status is
        // shown with its code.
        for (String[] e : new String[][]{{"401", key}, {"403", key}, {"406", lim}, {"429", lim}, {"500", "OpenSubtitles : erreur 500"}}) {
            os.fail(Integer.parseInt(e[0]));
            OpenSubs.pick(a, d, "cle", new JSONObject().put("query", "Film"), "fr", null);
            Harness.until(() -> e[1].equals(ShadowToast.getTextOfLatestToast()));
        }
        // 0 returns the server to normal answers.
        os.fail(0);
        // The year 2020 is sent with season and episode, yet the 2005 series file is still the
        // single match; the callback records the second argument.
        OpenSubs.pick(a, d, "cle", new JSONObject().put("query", "bureau").put("season", 1).put("episode", 2).put("year", 2020), "", (f, l) -> got[0] = l);
        Harness.until(() -> title().equals("Sous-titres en ligne"));
        assertEquals(1, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems().length);
        pick("FR · Le Bureau (2005) [fr] S01E02");
        Harness.until(() -> got[0] != null);
    }

    @Test public void sonEnArrierePlan() throws Exception {
        start();
        // "all" keeps any playback going in the background.
        Harness.bridge(a).setCfg("{\"bgAudio\":\"all\"}");
        NativePlayer p = play("Radio Une", "/live/1.ts", true, "{}");
        c.pause().stop();
        Intent s = shadowOf(app()).getNextStartedService();
        // Stopping the activity starts PlayService with the title in extra "t".
        assertEquals(PlayService.class.getName() + " Radio Une", s.getComponent().getClassName() + " " + s.getStringExtra("t"));
        assertTrue(p.playing());
        c.restart().resume();
        // Resuming stops the service.
        assertEquals(PlayService.class.getName(), shadowOf(app()).getNextStoppedService().getComponent().getClassName());
        Harness.until(p::playing);
        c.pause().stop();
        // The service is built from the intent it was started with, so its notification reflects
        // this channel.
        PlayService svc = Robolectric.buildService(PlayService.class, shadowOf(app()).getNextStartedService()).create().startCommand(0, 1).get();
        Notification n = shadowOf(svc).getLastForegroundNotification();
        assertEquals("Radio Une", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Arrêter", n.actions[0].title);
        // Delivers the notification's "Arrêter" action to the service.
        svc.onStartCommand(shadowOf(n.actions[0].actionIntent).getSavedIntent(), 0, 2);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertFalse(p.playing());
        assertTrue(shadowOf(svc).isStoppedBySelf());
        // The page's own video element is paused too.
        assertTrue(js("document.getElementById('v').pause()"));
        c.restart().resume();
        // Nothing is left to stop, because the service already stopped itself.
        assertNull(shadowOf(app()).getNextStoppedService());
    }

    /** bgAudio live : un film s'arrête ; radio : le son de la page compte, s'il joue. */
    @Test public void sonEnArrierePlanRegles() throws Exception {
        start();
        // "live" covers only live items, so a film stops with the activity and no service starts.
        Harness.bridge(a).setCfg("{\"bgAudio\":\"live\"}");
        NativePlayer p = play("Film", "/film.mp4", false, "{}");
        c.pause().stop();
        assertNull(shadowOf(app()).getNextStartedService());
        assertFalse(p.playing());
        c.restart().resume();
        Harness.bridge(a).stop();
        Harness.bridge(a).setCfg("{\"bgAudio\":\"radio\"}");
        // In "radio" mode the service depends on the page's audio state: paused page audio starts
        // nothing, playing page audio starts it under its own name.
        Harness.bridge(a).webAudio("{\"playing\":false,\"radio\":true,\"name\":\"Radio X\"}");
        c.pause().stop();
        assertNull(shadowOf(app()).getNextStartedService());
        c.restart().resume();
        Harness.bridge(a).webAudio("{\"playing\":true,\"radio\":true,\"name\":\"Radio X\"}");
        c.pause().stop();
        assertEquals("Radio X", shadowOf(app()).getNextStartedService().getStringExtra("t"));
    }

    @Test public void imageDansImage() throws Exception {
        start();
        Bridge b = Harness.bridge(a);
        // Without the picture-in-picture feature, pip(true) returns false.
        assertFalse(Harness.off(() -> b.pip(true)));
        shadowOf(a.getPackageManager()).setSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE, true);
        // With the feature but nothing playing, leaving the app does not enter PiP.
        a.onUserLeaveHint();
        assertFalse(a.isInPictureInPictureMode());
        assertFalse(Harness.off(() -> b.pip(false)));
        play("Film", "/film.ts", false, "{}"); b.stop();
        c.pause().stop();                                  // lecteur fermé, application en arrière-plan il y a 30 s
        // Backdates the pause to 30 s ago for the resume that follows.
        ReflectionHelpers.setField(np(a), "pausedAt", System.currentTimeMillis() - 30000);
        c.restart().resume();
        NativePlayer p = play("Info", "/live/2.ts", true, "{}");
        MediaItem mi = p.exo().getCurrentMediaItem();
        a.onUserLeaveHint();
        assertTrue(a.isInPictureInPictureMode());
        // Robolectric does not deliver this callback by itself, so the test calls it.
        a.onPictureInPictureModeChanged(true, a.getResources().getConfiguration());
        c.pause().stop();
        // In PiP, stopping the activity keeps playing without starting the service.
        assertTrue(p.playing());
        assertNull(shadowOf(app()).getNextStartedService());
        // Clears the shadow's PiP flag to simulate leaving PiP before the callback.
        ReflectionHelpers.setField(shadowOf(a), "isInPictureInPictureMode", false);
        c.restart(); a.onPictureInPictureModeChanged(false, a.getResources().getConfiguration()); c.resume();
        assertSame(mi, p.exo().getCurrentMediaItem());     // la chaîne n'est pas redemandée au retour
        // A fresh activity: pip(true) enters PiP even with nothing playing.
        start();
        assertTrue(Harness.off(() -> Harness.bridge(a).pip(true)));
        assertTrue(a.isInPictureInPictureMode());
    }

    @Test public void chromecast() throws Exception {
        start();
        // A route named "Salon" for the cast picker to list.
        MediaRouter.getInstance(a).addRoute("cc1", "Salon");
        NativePlayer p = play("Info", "/live/u/p/42.ts", true, "{}");
        // Real time is measured, not simulated, because the search waits in real time.
        long t0 = System.nanoTime();                        // la recherche dure 3,5 s, en temps réel
        tap("Envoyer vers un Chromecast");
        Harness.until(() -> title().equals("Envoyer vers"));
        assertTrue(System.nanoTime() - t0 >= 3_500_000_000L);
        pick("Salon");
        SessionManager sm = CastContext.getSharedInstance(a).getSessionManager();
        Harness.until(() -> sm.getCurrentCastSession() != null && sm.getCurrentCastSession().getRemoteMediaClient().getLastLoadRequest() != null);
        MediaInfo mi = sm.getCurrentCastSession().getRemoteMediaClient().getLastLoadRequest().getMediaInfo();
        // A live .ts under /live/u/p/<digits> is sent as .m3u8 with the LIVE stream type.
        assertEquals(url("/live/u/p/42.m3u8"), mi.getContentId());
        assertEquals(MediaInfo.STREAM_TYPE_LIVE, mi.getStreamType());
        Harness.until(() -> "Lecture lancée sur Salon".equals(ShadowToast.getTextOfLatestToast()));
        // Local playback stops once casting starts.
        assertFalse(p.playing());
        // Clears the earlier dialog so title() only sees the new one.
        ShadowAlertDialog.reset();
        tap("Envoyer vers un Chromecast");
        Harness.until(() -> title().equals("Envoyer vers"));
        pick("Arrêter la diffusion");
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertNull(sm.getCurrentCastSession());
    }

    /** Adresse envoyée au Chromecast ; film déjà connecté : position, type ; appareil inconnu. */
    @Test public void chromecastRegles() throws Exception {
        String h = "http://h:8080/live/u/p/";
        // The rewrite is case-insensitive on the extension and keeps the query; with false (not
        // live) the URL is unchanged.
        assertEquals(h + "7.m3u8", Cast.castUrl(h + "7.ts", true));
        assertEquals(h + "7.m3u8?x=1", Cast.castUrl(h + "7.TS?x=1", true));
        assertEquals(h + "7.ts", Cast.castUrl(h + "7.ts", false));
        // No rewrite for a non-numeric id, a /movie/ path, an existing .m3u8, or a /live/ path
        // with one segment fewer.
        for (String u : new String[]{h + "ab.ts", "http://h/movie/u/p/7.ts", h + "7.m3u8", "http://h/live/u/7.ts"})
            assertEquals(u, Cast.castUrl(u, true));
        start();
        MediaRouter.getInstance(a).addRoute("cc2", "Chambre");
        // An unknown host returns an error object instead of throwing.
        JSONObject r = Harness.off(() -> Cast.play(a, new JSONObject().put("host", "aucun")));
        assertEquals("appareil introuvable : relancez la recherche", r.getString("error"));
        assertTrue(Harness.off(() -> Cast.play(a, new JSONObject().put("host", "cc2").put("url", "http://h/a.mkv"))).getBoolean("ok"));
        SessionManager sm = CastContext.getSharedInstance(a).getSessionManager();
        // The second call reuses the open session; pos is in seconds.
        Harness.off(() -> Cast.play(a, new JSONObject().put("host", "cc2").put("url", "http://h/b.mkv?t=1").put("pos", 42)));
        MediaLoadRequestData l = sm.getCurrentCastSession().getRemoteMediaClient().getLastLoadRequest();
        // .mkv maps to video/x-matroska, stream type 1 (buffered) and 42 s → 42000 ms; the query
        // does not hide the extension.
        assertEquals("http://h/b.mkv?t=1 video/x-matroska 1 42000", l.getMediaInfo().getContentId() + " " + l.getMediaInfo().getContentType()
                + " " + l.getMediaInfo().getStreamType() + " " + l.getCurrentTime());
        // Ends the session; the idle lets the main-looper tasks run before the check.
        Cast.stop(a);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertNull(sm.getCurrentCastSession());
    }
}
