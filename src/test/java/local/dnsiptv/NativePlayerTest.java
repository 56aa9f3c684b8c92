/*
 * Drives MainActivity's NativePlayer from the page bridge, keys, taps and reflection, against a
 * local HTTP server whose request path picks the response. Each test gets a fresh server and
 * activity from up() and tears both down in down(); the static helpers (serve, u, hits, f, until,
 * key, ch) are also imported by MultiViewTest. The Web shadow keeps every evaluateJavascript
 * callback so answer() can reply as the page would, and pl()/js() read what was sent to the page
 * from JsLog.JS. Delays and backoff are checked by advancing the simulated main-looper clock,
 * while network I/O runs in real time on server threads.
 */
package local.dnsiptv;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

/** Lecteur natif : lecture depuis la page, barre du haut, zapping, erreurs, VOD, flux de test. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = NativePlayerTest.Web.class)
public class NativePlayerTest {
    /** Garde aussi les rappels des évaluations, pour y répondre comme la page. */
    @Implements(WebView.class)
    public static class Web extends JsLog {
        /**
         * Pairs of (script, callback) in evaluation order; up() clears it so answer() only counts
         * this test's calls.
         */
        static final List<Object[]> CB = new CopyOnWriteArrayList<>();
        /**
         * Only evaluations that expect a result are kept; the call still goes on to JsLog so the
         * script is also logged.
         */
        @Implementation @Override protected void evaluateJavascript(String s, ValueCallback<String> cb) {
            if (cb != null) CB.add(new Object[]{s, cb});
            super.evaluateJavascript(s, cb);
        }
    }

    /**
     * Condition polled by until(); it may throw, so lambdas can use the reflective helpers
     * directly.
     */
    interface Cond { boolean ok() throws Exception; }
    /**
     * Request count per path, written from server threads; cleared by serve() for each test.
     */
    static final Map<String, Integer> HITS = new ConcurrentHashMap<>();
    /**
     * User-Agent of the latest request, set on a server thread and read by the test thread.
     */
    static volatile String ua;
    /**
     * While true, paths containing "404" or "500" fail with that status; a test sets it false so
     * the next retry succeeds.
     */
    static volatile boolean broken = true;
    /**
     * Fresh latch per serve(); the "pat" handler blocks on it between its two writes.
     */
    static CountDownLatch go;
    static HttpServer srv;
    ActivityController<MainActivity> c;
    MainActivity a;
    NativePlayer np;

    /**
     * Byte k holds (from + k) % 251, so pat(0, 3000) followed by pat(3000, 2000) is one unbroken
     * run of 5000; for example, the first byte of the second part is 3000 % 251 = 239.
     */
    static byte[] pat(int from, int n) { byte[] b = new byte[n]; for (int k = 0; k < n; k++) b[k] = (byte) ((from + k) % 251); return b; }

    /** Flux de test : "404"/"500" dans le chemin → ce code (tant que broken), "fin" → 64 Kio,
     *  "pat" → 3000 octets numérotés, 2000 autres après go, fin 1 s plus tard ; sinon sans fin. */
    static void serve() throws Exception {
        // Reset shared state first, because handlers from the previous test's server may still be
        // writing to these statics.
        HITS.clear(); broken = true; go = new CountDownLatch(1);
        // Port 0 lets the OS choose a free port; u() reads it back from srv.
        HttpServer s = srv = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        s.createContext("/", x -> {
            String p = x.getRequestURI().getPath();
            // Counted before any response is sent, so failed requests count too (the VOD test
            // expects 7 hits for 6 failures and 1 success).
            HITS.merge(p, 1, Integer::sum); ua = x.getRequestHeaders().getFirst("User-Agent");
            try (OutputStream o = x.getResponseBody()) {
                // A length of -1 means no body; a length of 0, used below, means a chunked body of
                // unknown length.
                if (broken && p.contains("404")) x.sendResponseHeaders(404, -1);
                else if (broken && p.contains("500")) x.sendResponseHeaders(500, -1);
                else if (p.contains("pat")) {
                    // Sends 3000 bytes, waits for go, sends 2000 more, then holds the connection
                    // open for 1 s before closing.
                    x.sendResponseHeaders(200, 0); o.write(pat(0, 3000)); o.flush(); go.await();
                    o.write(pat(3000, 2000)); o.flush(); Thread.sleep(1000);
                }
                else if (p.contains("fin")) { x.sendResponseHeaders(200, 65536); o.write(new byte[65536]); }
                else { x.sendResponseHeaders(200, 0); while (true) { o.write(new byte[1880]); o.flush(); Thread.sleep(10); } }
            } catch (Exception e) { }
            // Reached after every branch, including the endless one, which ends only when a write
            // throws once the client disconnects.
            x.close();
        });
        // Daemon threads, so endless handlers still running do not keep the JVM alive.
        s.setExecutor(Executors.newCachedThreadPool(r -> { Thread t = new Thread(r); t.setDaemon(true); return t; }));
        s.start();
    }

    /**
     * The server must be up before the activity starts, since some tests use u() right away.
     */
    @Before public void up() throws Exception {
        Web.CB.clear(); serve(); c = Harness.start(); a = c.get(); np = (NativePlayer) f(a, "nativePlayer");
    }

    /**
     * The activity is torn down before the server, and stop(0) does not wait for open exchanges.
     */
    @After public void down() { c.pause().stop().destroy(); srv.stop(0); }

    /**
     * Only valid after serve(), because it reads the bound port.
     */
    static String u(String p) { return "http://127.0.0.1:" + srv.getAddress().getPort() + p; }
    static int hits(String p) { return HITS.getOrDefault(p, 0); }

    /**
     * Walks from the runtime class up through superclasses, so private fields declared in a parent
     * are found too; NoSuchFieldException escapes only after Object has been checked.
     */
    static Object f(Object o, String n) throws Exception {
        for (Class<?> k = o.getClass(); ; k = k.getSuperclass())
            try { Field x = k.getDeclaredField(n); x.setAccessible(true); return x.get(o); } catch (NoSuchFieldException e) { if (k == Object.class) throw e; }
    }
    /**
     * Unboxes, so a null field throws here.
     */
    static int i(Object o, String n) throws Exception { return (Integer) f(o, n); }
    static View v(Object o, String n) throws Exception { return (View) f(o, n); }
    static String txt(Object o, String n) throws Exception { return ((TextView) f(o, n)).getText().toString(); }

    /**
     * At most 1000 rounds; each runs the main-looper tasks that are due, checks the condition and
     * sleeps 10 ms, which gives about 10 s of real time before failing.
     */
    static void until(Cond c) throws Exception {
        for (int k = 0; k < 1000; k++) { shadowOf(Looper.getMainLooper()).idle(); if (c.ok()) return; Thread.sleep(10); }
        fail("délai dépassé");
    }
    /**
     * Advances the simulated clock and runs every task due within ms; no real time passes.
     */
    static void idle(long ms) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)); }
    static boolean js(String part) { return JsLog.JS.stream().anyMatch(s -> s.contains(part)); }
    /** Dernier message __andPl de type t envoyé à la page. */
    static JSONObject pl(String t) throws Exception {
        // Scans newest first, so the last matching message wins.
        for (int k = JsLog.JS.size() - 1; k >= 0; k--) {
            String j = JsLog.JS.get(k);
            // The prefix "window.__andPl&&__andPl(" is 24 characters long, so substring(24, length
            // - 1) leaves just the JSON argument without the closing parenthesis.
            if (j.startsWith("window.__andPl&&__andPl({\"t\":\"" + t + "\"")) return new JSONObject(j.substring(24, j.length() - 1));
        }
        return null;
    }
    static String uri(NativePlayer p) { return p.exo().getCurrentMediaItem().localConfiguration.uri.toString(); }
    /**
     * Down then up, as a remote control sends them.
     */
    static void key(MainActivity a, int k) { a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, k)); a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, k)); }
    /**
     * The loop uses ACTION_DOWN = 0 and ACTION_UP = 1, so the down event comes at t and the up at
     * t + 50, both at (300, 300).
     */
    static void tap(View v, long t) { for (int k : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) v.dispatchTouchEvent(MotionEvent.obtain(t, t + k * 50, k, 300, 300, 0)); }

    /** Répond comme la page au n-ième script contenant part (le résultat arrive encodé en JSON). */
    static void answer(String part, int n, Object val) {
        // n is only decremented on scripts that match, so n = 1 answers the second matching call;
        // the value is sent as a JSON string, the form evaluateJavascript delivers.
        for (Object[] e : Web.CB) if (((String) e[0]).contains(part) && n-- == 0) {
            @SuppressWarnings("unchecked") ValueCallback<String> cb = (ValueCallback<String>) e[1];
            cb.onReceiveValue(JSONObject.quote(val.toString())); return;
        }
        // Fewer than n + 1 matching calls were made.
        fail("aucun appel " + part);
    }

    /**
     * Every item built here is live.
     */
    static JSONObject ch(String id, String name, String num, String url) throws Exception {
        return new JSONObject().put("id", id).put("name", name).put("num", num).put("url", url).put("live", true);
    }
    /**
     * Numbers "1" to "3" at /c1.ts to /c3.ts; none of these paths triggers an error response.
     */
    JSONArray three() throws Exception {
        return new JSONArray().put(ch("c1", "Un", "1", u("/c1.ts"))).put(ch("c2", "Deux", "2", u("/c2.ts"))).put(ch("c3", "Trois", "3", u("/c3.ts")));
    }
    /**
     * With a null list, org.json drops the "list" key instead of storing null.
     */
    void play(JSONObject item, JSONArray list) throws Exception {
        Harness.bridge(a).play(new JSONObject().put("item", item).put("list", list).toString());
    }

    @Test public void playFromPageTopBarStateAndClose() throws Exception {
        JSONArray l = three();
        play(l.getJSONObject(0), l);
        until(np::playing);
        assertTrue(np.visible());
        assertEquals(0, np.idx());
        // Net.ua() must be the User-Agent the server received.
        assertEquals(Net.ua(), ua);
        assertEquals("1  Un", txt(np, "title"));
        assertTrue(js("__andPl({t:'perf',k:'zap',ms:"));
        // __andInfo : d'abord l'état (fav/REC), puis le bandeau (maintenant/ensuite)
        assertEquals(View.GONE, v(np, "favBtn").getVisibility());
        // The first __andInfo callback carries state (fav, rec, canRec) and the second the
        // now/next banner; the answers go to call indexes 0 and 1.
        answer("__andInfo(\"c1\")", 0, new JSONObject().put("fav", true).put("rec", false).put("canRec", true));
        answer("__andInfo(\"c1\")", 1, new JSONObject().put("now", "Journal").put("next", "Météo"));
        assertEquals("Retirer des favoris", v(np, "favBtn").getContentDescription());
        assertEquals(View.VISIBLE, v(np, "recBtn").getVisibility());
        assertEquals("1  Un\nJournal\nEnsuite : Météo", txt(np, "banner"));
        v(np, "favBtn").performClick();
        assertTrue(js("__andFav(\"c1\")"));
        v(np, "recBtn").performClick();
        assertTrue(js("__andRec(\"c1\")"));
        // Half alpha marks a recording request the page has not confirmed yet; the following
        // state() call restores full alpha.
        assertEquals(0.5f, v(np, "recBtn").getAlpha(), 0);
        // state(json) de la page : seul l'élément joué compte
        Harness.bridge(a).state(new JSONObject().put("id", "c1").put("rec", true).put("fav", false).toString());
        assertEquals("Arrêter", txt(np, "recBtn"));
        assertEquals(1f, v(np, "recBtn").getAlpha(), 0);
        assertEquals(View.VISIBLE, v(np, "recBadge").getVisibility());
        assertEquals("Ajouter aux favoris", v(np, "favBtn").getContentDescription());
        // The state concerns c2 while c1 is playing, so the button keeps its text.
        Harness.bridge(a).state(new JSONObject().put("id", "c2").put("rec", false).toString());
        assertEquals("Arrêter", txt(np, "recBtn"));
        Harness.bridge(a).state(new JSONObject().put("note", true).put("msg", "Programmé").toString());
        assertEquals("Programmé", ShadowToast.getTextOfLatestToast());
        Harness.bridge(a).state(new JSONObject().put("id", "c1").put("canRec", false).toString());
        assertEquals(View.GONE, v(np, "recBtn").getVisibility());
        key(a, KeyEvent.KEYCODE_BACK);
        assertFalse(np.visible());
        assertTrue(js("__andPl({\"t\":\"closed\",\"user\":true})"));
        // Closing stops the player, leaving it IDLE.
        assertEquals(Player.STATE_IDLE, np.exo().getPlaybackState());
    }

    @Test public void zappingDigitsLastChannelAndPanel() throws Exception {
        JSONArray l = three();
        play(l.getJSONObject(0), l);
        until(np::playing);
        // DPAD_DOWN moves from index 0 to 1.
        key(a, KeyEvent.KEYCODE_DPAD_DOWN);                 // appui isolé : tout de suite
        assertEquals(1, np.idx());
        assertTrue(js("__andPl({\"t\":\"zap\",\"id\":\"c2\"})"));
        assertEquals(u("/c2.ts"), uri(np));
        key(a, KeyEvent.KEYCODE_CHANNEL_DOWN); key(a, KeyEvent.KEYCODE_CHANNEL_DOWN); // rafale : 2 crans, départ 450 ms après
        // During a burst the banner already shows the target while playback has not switched yet.
        assertEquals("1  Un", txt(np, "banner"));
        // 400 ms in, the switch has not happened; by 460 ms it has, bracketing the 450 ms start.
        idle(400);
        assertNotEquals(0, np.idx());
        idle(60);
        assertEquals(0, np.idx());
        until(np::playing);
        // double appui en direct : chaîne précédente
        long t = SystemClock.uptimeMillis();
        // Two taps 150 ms apart count as a double tap, going back to the previous channel (index
        // 1); lastChannel() then toggles back to 0.
        tap(v(np, "view"), t); tap(v(np, "view"), t + 150);
        assertEquals(1, np.idx());
        np.lastChannel();
        assertEquals(0, np.idx());
        // chiffres : numéro connu → la chaîne, inconnu → la page
        key(a, KeyEvent.KEYCODE_3);
        assertEquals("3", txt(np, "numOv"));
        idle(1800);
        assertEquals(2, np.idx());
        // "99" matches no number, so it is passed on to the page.
        key(a, KeyEvent.KEYCODE_9); key(a, KeyEvent.KEYCODE_9);
        idle(1800);
        assertTrue(js("__andPl({t:'num',n:\"99\"})"));
        // panneau : émissions du moment, recherche par nom ou numéro, choix
        v(np, "listBtn").performClick();
        assertEquals(View.VISIBLE, v(np, "panel").getVisibility());
        // The panel asks the page for current programmes of all three ids; only c1 gets a title
        // here.
        answer("__andNow([\"c1\",\"c2\",\"c3\"])", 0, new JSONObject().put("c1", "Film du soir"));
        ListView lv = (ListView) f(np, "panelList");
        ((EditText) f(np, "panelQuery")).setText("un");
        assertEquals(1, lv.getAdapter().getCount());
        assertEquals("1   Un\nFilm du soir", ((TextView) lv.getAdapter().getView(0, null, lv)).getText().toString());
        ((EditText) f(np, "panelQuery")).setText("2");
        assertEquals(1, lv.getAdapter().getCount());
        lv.performItemClick(null, 0, 0);
        assertEquals(View.GONE, v(np, "panel").getVisibility());
        assertEquals(1, np.idx());
        // Retour : le panneau d'abord, puis le lecteur
        v(np, "listBtn").performClick();
        key(a, KeyEvent.KEYCODE_BACK);
        assertEquals(View.GONE, v(np, "panel").getVisibility());
        assertTrue(np.visible());
        key(a, KeyEvent.KEYCODE_BACK);
        assertFalse(np.visible());
    }

    /** L'échec n° fails relance la source end après delay ms (±100 : l'horloge simulée avance un peu aux rafraîchissements). */
    void retry(int fails, long delay, String end) throws Exception {
        // Read before idling, so the snapshot belongs to this failure.
        until(() -> i(np, "fails") == fails);
        int g = i(np, "generation");
        idle(delay - 100);
        assertEquals("échec " + fails, g, i(np, "generation"));
        idle(100);
        assertEquals("échec " + fails, g + 1, i(np, "generation"));
        assertTrue(uri(np), uri(np).endsWith(end));
    }

    @Test public void httpErrorsAltSourcesBackoffAndLimits() throws Exception {
        // direct, 2 sources en erreur : chaque source une fois (300 ms), puis attente croissante,
        // source suivante tous les 3 échecs, et au-delà de 6 : message et relances toutes les 15 s
        JSONObject it = ch("e", "Err", "", u("/a500.ts")).put("alts", new JSONArray().put(u("/b500.ts")));
        // No list, so the item is played on its own.
        play(it, null);
        // The sequence a, b, a, then b three times, then a, follows the switch to the other source
        // every 3 failures.
        retry(1, 300, "/b500.ts");
        assertEquals("Flux de secours", ShadowToast.getTextOfLatestToast());
        retry(2, 300, "/a500.ts");
        retry(3, 2000, "/b500.ts");
        retry(4, 4000, "/b500.ts");
        retry(5, 8000, "/b500.ts");
        retry(6, 8000, "/a500.ts");
        retry(7, 15000, "/a500.ts");
        assertEquals(View.VISIBLE, v(np, "err").getVisibility());
        assertEquals("Flux indisponible : serveur du fournisseur indisponible\nNouvelle tentative automatique…", txt(np, "err"));
        // VOD, une source en 404 : 0,5 / 1 / 2 / 4 / 8 s, puis arrêt et message
        play(new JSONObject().put("id", "v").put("name", "Film").put("url", u("/v404.mp4")), null);
        // 500L << (k - 1) gives 500, 1000, 2000, 4000 and 8000 ms for k = 1 to 5.
        for (int k = 1; k <= 5; k++) retry(k, 500L << (k - 1), "/v404.mp4");
        until(() -> i(np, "fails") == 6);
        assertEquals("Lecture impossible : contenu introuvable chez le fournisseur\n\nOK / toucher : réessayer · Retour : fermer", txt(np, "err"));
        int g = i(np, "generation");
        // After the sixth VOD failure there are no more automatic retries, even after 60 s.
        idle(60000);
        assertEquals(g, i(np, "generation"));
        // réessayer (toucher le message) une fois la source rétablie : lecture, compteur remis à zéro
        broken = false;
        v(np, "err").performClick();
        until(np::playing);
        assertEquals(0, i(np, "fails"));
        assertEquals(View.GONE, v(np, "err").getVisibility());
        // 6 failed requests plus the successful one.
        assertEquals(7, hits("/v404.mp4"));
    }

    @Test public void stallsGoLighterThenLargerBuffer() throws Exception {
        JSONObject it = ch("s", "Sport FHD", "", u("/fhd.ts"))
            .put("alts", new JSONArray().put(u("/sd.ts")).put(u("/hd.ts")))
            .put("altNames", new JSONArray().put("Sport SD").put("Sport HD"));
        play(it, null);
        until(np::playing);
        // Taken by reflection so stalls can be simulated; each READY then BUFFERING pair counts as
        // one stall.
        Player.Listener l = (Player.Listener) f(np, "playerListener");
        // 3 coupures sur la chaîne : la meilleure source plus légère (HD, pas SD)
        for (int k = 0; k < 3; k++) { l.onPlaybackStateChanged(Player.STATE_READY); l.onPlaybackStateChanged(Player.STATE_BUFFERING); }
        assertTrue(js("__andPl({t:'perf',k:'stall',ms:1});window.__andPl&&__andPl({t:'cut',why:'stall'})"));
        assertEquals("Coupures répétées : passage en HD pour une lecture continue", ShadowToast.getTextOfLatestToast());
        // Runs the tasks due now, where the source switch happens.
        idle(0);
        assertEquals(u("/hd.ts"), uri(np));
        until(np::playing);
        // 4e coupure en 3 min : réserve agrandie, nouveau lecteur
        ExoPlayer old = np.exo();
        l.onPlaybackStateChanged(Player.STATE_READY); l.onPlaybackStateChanged(Player.STATE_BUFFERING);
        assertEquals("Connexion instable : réserve agrandie pour une lecture sans coupure", ShadowToast.getTextOfLatestToast());
        idle(0);
        assertNotSame(old, np.exo());
        assertTrue((Boolean) f(np, "builtRobust"));
        assertEquals(u("/hd.ts"), uri(np));
        until(np::playing);
        // Three more stalls on HD step down to SD.
        for (int k = 0; k < 3; k++) { l.onPlaybackStateChanged(Player.STATE_READY); l.onPlaybackStateChanged(Player.STATE_BUFFERING); }
        idle(0);
        assertEquals(u("/sd.ts"), uri(np));
        until(np::playing);
        int g = i(np, "generation");
        // SD is the lightest source left, so three more stalls change nothing.
        for (int k = 0; k < 3; k++) { l.onPlaybackStateChanged(Player.STATE_READY); l.onPlaybackStateChanged(Player.STATE_BUFFERING); }
        idle(0);
        assertEquals(g, i(np, "generation"));             // rien de plus léger
    }

    @Test public void qRank() {
        // The empty name and null both rank 1, the same as names with no quality marker.
        String[] n = {"Canal 4K", "UHD HD", "Film 2160p", "Sport FHD", "TF 1080", "Chaîne HD", "Info 720p", "Vieux SD", "Ciné 480p", "HDTV", "Sport", "", null};
        int[] r = {4, 4, 4, 3, 3, 2, 2, 0, 0, 1, 1, 1, 1};
        for (int k = 0; k < n.length; k++) assertEquals(n[k], r[k], NativePlayer.qRank(n[k]));
    }

    @Test public void vodPositionSkipIntroNextAndEnd() throws Exception {
        JSONObject ep = new JSONObject().put("id", "e1").put("name", "Épisode 1").put("type", "serie").put("url", u("/serie.mp4"));
        // pos and introSkip are in seconds; hasNext makes the next pill available.
        Harness.bridge(a).play(new JSONObject().put("item", ep).put("pos", 60).put("introSkip", 90).put("hasNext", true).toString());
        until(np::playing);
        // 60 s start position, in ms, with 100 ms tolerance.
        assertEquals(60000, np.exo().getCurrentPosition(), 100);
        idle(1000);
        JSONObject p = pl("pos");
        assertEquals(u("/serie.mp4"), p.getString("url"));
        assertEquals(61, p.getDouble("pos"), 0.1);
        // The served stream is an endless chunked body, so the reported duration is 0.
        assertEquals(0, p.getInt("dur"));
        assertEquals(View.VISIBLE, v(np, "skipPill").getVisibility());
        v(np, "skipPill").performClick();
        assertEquals(90000, np.exo().getCurrentPosition(), 100);
        assertEquals(View.GONE, v(np, "skipPill").getVisibility());
        key(a, KeyEvent.KEYCODE_DPAD_RIGHT);                 // saut : commandes affichées, cachées seules après 4 s
        // Waits past the 4 s auto-hide, so the following SPACE acts on playback and pauses it.
        idle(5000);
        key(a, KeyEvent.KEYCODE_SPACE);
        assertFalse(np.exo().getPlayWhenReady());
        v(np, "nextPill").performClick();
        assertTrue(js("__andPl({t:'next'})"));
        // Cleared so pl("ended") and pl("pos") can only match messages about /fin.mp4.
        JsLog.JS.clear();
        Harness.bridge(a).play(new JSONObject().put("item", new JSONObject().put("id", "f").put("name", "Fin").put("url", u("/fin.mp4"))).toString());
        until(() -> js("\"t\":\"ended\""));
        assertEquals(u("/fin.mp4"), pl("ended").getString("url"));
        assertEquals(u("/fin.mp4"), pl("pos").getString("url"));
        // A stop from the page reports user:false and clears the media item.
        Harness.bridge(a).stop();
        assertTrue(js("__andPl({\"t\":\"closed\",\"user\":false})"));
        assertNull(np.exo().getCurrentMediaItem());
    }

    @Test public void testStreamExtraPlaysAfter3s() throws Exception {
        // The test URL is played after a 3000 ms delay: not at 2990 ms, but by 3000 ms.
        c.newIntent(new Intent().putExtra("dnsTestUrl", u("/test.ts")));
        idle(2990);
        assertFalse(np.visible());
        idle(10);
        assertTrue(np.visible());
        until(np::playing);
        assertEquals("test1", np.item().optString("id"));
        // The test item comes with a three-entry list.
        assertEquals(3, np.list().size());
        assertTrue(hits("/test.ts") >= 1);
        int g = i(np, "generation");
        // An ftp URL is ignored: no new playback generation starts even after 5 s.
        c.newIntent(new Intent().putExtra("dnsTestUrl", "ftp://x/y.ts"));
        idle(5000);
        assertEquals(g, i(np, "generation"));
    }
}
