/*
 * Exercises recording and scheduling through the Bridge against an HttpServer on loopback. The
 * server offers an endless TS stream, a short stream held open by a latch, an HLS master with
 * rolling media playlists, and two VOD files whose first transfer breaks at 40 000 bytes. Each
 * test calls go() first, then polls with Harness.until on file sizes, Recorder.RECS or events
 * captured in JsLog.JS. up() builds the server and announces 4000 MB free before every test.
 * down() stops all recordings and waits for RECS to empty before stopping the server.
 */
package local.dnsiptv;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowStatFs;

/** Enregistrements (direct, HLS, VOD avec reprise), nettoyage, programmation. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = JsLog.class)
public class RecordingTest {
    /**
     * Reference VOD payload, refilled in up() with byte i*7 so a chunk written at the wrong offset
     * changes the content; whole downloads are compared to it byte for byte.
     */
    static final byte[] FILM = new byte[100_000];
    /**
     * Every request path, plus a space and the Range header when one is sent, in arrival order. It
     * is written by the server's pool threads and read by the tests. The handler also counts its
     * own entries to know how often a path was fetched.
     */
    final List<String> hits = new CopyOnWriteArrayList<>();
    /**
     * Keeps /short.ts open after its 5000 bytes until counted down, either by gardeFouDisque or by
     * down(), or until 10 s pass.
     */
    final CountDownLatch hold = new CountDownLatch(1);
    HttpServer srv; String base; MainActivity a; Bridge b;
    final Application app = RuntimeEnvironment.getApplication();

    /**
     * Runs before each test, so every test gets a new server on a new port and a fresh hits list.
     */
    @Before public void up() throws Exception {
        for (int i = 0; i < FILM.length; i++) FILM[i] = (byte) (i * 7);
        srv = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A cached pool lets a long /live.ts response run while playlists, segments and other
        // streams are served on other threads.
        srv.setExecutor(Executors.newCachedThreadPool());
        // Routes on the path. Each response body is closed by the try-with-resources even when a
        // branch returns early or throws.
        srv.createContext("/", x -> {
            String p = x.getRequestURI().getPath(), rg = x.getRequestHeaders().getFirst("Range");
            hits.add(p + (rg == null ? "" : " " + rg));
            try (OutputStream o = x.getResponseBody()) {
                if (p.equals("/live.ts") || p.equals("/short.ts")) {
                    // Length 0 sends a chunked body of unknown length, like a live stream.
                    x.sendResponseHeaders(200, 0);
                    // /short.ts sends 5000 zero bytes, then blocks on hold; returning afterwards
                    // ends the body.
                    if (p.equals("/short.ts")) { o.write(new byte[5000]); o.flush(); hold.await(10, TimeUnit.SECONDS); return; }
                    // /live.ts sends 400 chunks of 4096 bytes, 50 ms apart, about 20 s in all,
                    // unless the client stops reading first.
                    for (int i = 0; i < 400; i++) { o.write(new byte[4096]); o.flush(); Thread.sleep(50); }
                } else if (p.equals("/m.m3u8")) {
                    // Master playlist with a 500000 and a 2000000 bandwidth variant;
                    // hlsEtVodAvecReprise expects only the hi variant to be fetched.
                    ok(x, "#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=500000\nlow/v.m3u8\n#EXT-X-STREAM-INF:BANDWIDTH=2000000\nhi/v.m3u8\n");
                } else if (p.endsWith("/v.m3u8")) { // direct glissant : 3 lectures, la dernière finie
                    // k is how many times this exact playlist path has been requested, this
                    // request included. Fetches 1, 2 and 3 list s1+s2, s2+s3 and s3+s4, so the
                    // recorder must skip segments it already has.
                    long k = hits.stream().filter(p::equals).count();
                    // ENDLIST appears only on the third fetch and never under /sans-fin, which
                    // stays live until the recorder stops it.
                    ok(x, "#EXTM3U\n#EXT-X-TARGETDURATION:1\n#EXTINF:1,\ns" + k + ".ts\n#EXTINF:1,\ns" + (k + 1) + ".ts\n" + (k == 3 && !p.startsWith("/sans-fin") ? "#EXT-X-ENDLIST\n" : ""));
                } else if (p.matches(".*/s\\d\\.ts")) {
                    // A segment's body is its own path, so the recorded file spells out which
                    // segments were written, in order.
                    ok(x, p);
                } else if (p.equals("/film.mkv") || p.equals("/nores.mp4")) { // nores : sans reprise (200 entier)
                    // True only for the first request to this path, because the count already
                    // includes the current entry.
                    boolean first = hits.stream().filter(h -> h.startsWith(p)).count() == 1;
                    // Takes the digits of the Range header as the offset, so "bytes=40000-" gives
                    // 40000; /nores ignores Range and always starts at 0.
                    int from = rg == null || p.startsWith("/nores") ? 0 : Integer.parseInt(rg.replaceAll("\\D", ""));
                    if (from > 0) x.getResponseHeaders().add("Content-Range", "bytes " + from + "-99999/100000");
                    // On resume it answers 206 for the rest; otherwise 200 with the full 100 000
                    // bytes announced.
                    x.sendResponseHeaders(from > 0 ? 206 : 200, FILM.length - from);
                    o.write(FILM, from, first ? 40_000 : FILM.length - from); o.flush();
                    if (first) throw new RuntimeException("coupure"); // connexion coupée à 40 000 octets
                } else x.sendResponseHeaders(404, -1);
            } catch (InterruptedException e) { }
        });
        srv.start();
        base = "http://127.0.0.1:" + srv.getAddress().getPort();
        // Default of 4000 MB free, enough for recordings to start; tests lower it to trigger the
        // disk checks.
        space(4000);
    }

    /**
     * Sends s as a 200 with its exact byte length; the caller's try-with-resources closes the
     * body.
     */
    static void ok(com.sun.net.httpserver.HttpExchange x, String s) throws java.io.IOException {
        byte[] d = s.getBytes(); x.sendResponseHeaders(200, d.length); x.getResponseBody().write(d);
    }

    /** Espace libre annoncé par StatFs, en Mo. */
    static void space(int mb) { ShadowStatFs.registerStats("/", mb * 256, mb * 256, mb * 256); }

    /**
     * Starts MainActivity and fetches its Bridge. nettoyageAuDemarrage calls it only after
     * creating files and config, so the clean run at startup sees them.
     */
    void go() { a = Harness.start().get(); b = Harness.bridge(a); }

    /**
     * Order matters: stop recordings, release a held /short.ts, and wait up to 10 s for RECS to
     * empty. Only then is the server stopped, so no recorder thread is still reading from it.
     */
    @After public void down() throws Exception {
        Recorder.stopAll(); hold.countDown();
        Harness.until(Recorder.RECS::isEmpty, 10000);
        srv.stop(0);
    }

    /**
     * True if any captured JS string contains all the given fragments; used to wait for events
     * such as "rec:end" with a given id.
     */
    static boolean js(String... parts) {
        for (String s : JsLog.JS) if (Arrays.stream(parts).allMatch(s::contains)) return true;
        return false;
    }

    /**
     * Sends the description as a JSON string to recStart and parses the reply, which carries ok
     * and either file or reason.
     */
    JSONObject rec(JSONObject m) throws Exception { return new JSONObject(b.recStart(m.toString())); }

    @Test public void enregistrementDirect() throws Exception {
        go();
        JSONObject r = rec(new JSONObject().put("id", "c1").put("url", base + "/live.ts").put("name", "Chaîne 1"));
        assertTrue(r.getBoolean("ok"));
        File f = new File(r.getString("file"));
        // A live recording is named after the channel, followed by a dash-separated date-time
        // stamp of five numeric fields and .ts.
        assertTrue(f.getName().matches("Chaîne 1 \\d{4}-\\d\\d-\\d\\d-\\d\\d-\\d\\d\\.ts"));
        // The first recording starts RecService.
        Intent svc = shadowOf(app).getNextStartedService();
        assertEquals(RecService.class.getName(), svc.getComponent().getClassName());
        assertTrue(rec(new JSONObject().put("id", "c2").put("url", base + "/live.ts").put("name", "Chaîne 2")).getBoolean("ok"));
        Intent s2 = shadowOf(app).getNextStartedService();
        // The second start passes n=2, the number of recordings now running.
        assertEquals(2, s2.getIntExtra("n", 0));
        // Runs the service with that intent; its foreground notification must reflect the count of
        // two.
        Notification no = shadowOf(Robolectric.buildService(RecService.class, s2).create().startCommand(0, 1).get()).getLastForegroundNotification();
        assertEquals("2 enregistrements en cours", no.extras.getString(Notification.EXTRA_TEXT));
        // Waits until more than two 4096-byte chunks have reached the file.
        Harness.until(() -> f.length() > 8000, 5000);
        JSONObject lib = new JSONArray(b.recLibrary()).getJSONObject(0);
        assertTrue(lib.getBoolean("live"));
        assertFalse(b.recRemove(f.getName())); // en cours : jamais supprimé
        b.recStop("c1");
        Harness.until(() -> !Recorder.RECS.containsKey("c1"), 5000);
        // Stopping one id also emits rec:end for it, while c2 keeps running.
        Harness.until(() -> js("\"rec:end\"", "\"id\":\"c1\""), 2000);
        JSONArray l = new JSONArray(b.recList());
        assertEquals(1, l.length()); assertEquals("c2", l.getJSONObject(0).getString("id"));
        b.recStopAll();
        Harness.until(() -> js("\"rec:end\"", "\"id\":\"c2\""), 5000);
        // Once the last recording ends, the service is stopped.
        assertNotNull(shadowOf(app).getNextStoppedService());
        assertEquals(2, new JSONArray(b.recLibrary()).length());
        JSONObject sp = new JSONObject(b.recSpace());
        assertEquals(f.getParent(), sp.getString("dir"));
        // space(4000) from up(), reported in bytes.
        assertEquals(4000L << 20, sp.getLong("free"));

        b.playRec(f.getName());
        // nativePlayer is private, so it is read by reflection to inspect the item ExoPlayer was
        // given.
        java.lang.reflect.Field np = MainActivity.class.getDeclaredField("nativePlayer"); np.setAccessible(true);
        androidx.media3.common.MediaItem mi = ((NativePlayer) np.get(a)).exo().getCurrentMediaItem();
        // A recording is played through the local server's /rec endpoint with the URI-encoded file
        // name.
        assertEquals(LocalServer.get(a).base() + "/rec?f=" + Uri.encode(f.getName()), mi.localConfiguration.uri.toString());

        // Removal succeeds once the file is no longer being recorded.
        assertTrue(b.recRemove(f.getName()));
        assertFalse(f.exists());
        assertEquals(1, new JSONArray(b.recLibrary()).length());
    }

    @Test public void hlsEtVodAvecReprise() throws Exception {
        go();
        File h = new File(rec(new JSONObject().put("id", "h").put("url", base + "/m.m3u8").put("name", "H")).getString("file"));
        Harness.until(() -> js("\"rec:end\"", "\"id\":\"h\""), 8000);
        // Four segments from the hi variant, each written once, although three playlist fetches
        // listed six entries.
        assertEquals("/hi/s1.ts/hi/s2.ts/hi/s3.ts/hi/s4.ts", new String(Files.readAllBytes(h.toPath())));
        assertFalse(hits.contains("/low/v.m3u8"));

        // VOD recordings keep the name plus the URL's extension, with no timestamp.
        File v = new File(rec(new JSONObject().put("id", "v").put("url", base + "/film.mkv").put("name", "Film").put("vod", true)).getString("file"));
        File n = new File(rec(new JSONObject().put("id", "n").put("url", base + "/nores.mp4").put("name", "N").put("vod", true)).getString("file"));
        assertEquals("Film.mkv", v.getName());
        // Both downloads must finish with done:true despite the cut at 40 000 bytes.
        Harness.until(() -> js("\"rec:end\"", "\"id\":\"v\"", "\"done\":true") && js("\"rec:end\"", "\"id\":\"n\"", "\"done\":true"), 10000);
        // The resume asks for the bytes already on disk, starting at 40000.
        assertTrue(hits.contains("/film.mkv bytes=40000-"));
        assertTrue(hits.contains("/nores.mp4 bytes=40000-"));
        assertArrayEquals(FILM, Files.readAllBytes(v.toPath()));
        // /nores.mp4 answers the resume with a full 200, so the file must be rewritten from zero
        // rather than appended to.
        assertArrayEquals(FILM, Files.readAllBytes(n.toPath())); // 200 à la reprise : repart de zéro
    }

    @Test public void gardeFouDisque() throws Exception {
        go();
        // At 800 MB free a new recording is refused with reason "disk" and never registered.
        space(800);
        JSONObject r = rec(new JSONObject().put("id", "d").put("url", base + "/live.ts"));
        assertFalse(r.getBoolean("ok")); assertEquals("disk", r.getString("reason"));
        assertTrue(Recorder.RECS.isEmpty());
        // pendant l'enregistrement : moins de 300 Mo → arrêt propre et rec:warn
        space(4000);
        // /short.ts writes exactly 5000 bytes, then stalls on hold.
        File f = new File(rec(new JSONObject().put("id", "w").put("url", base + "/short.ts")).getString("file"));
        Harness.until(() -> f.length() == 5000, 5000);
        // Free space drops below the limit before the stream is released, so the recorder must
        // stop on the disk check and warn.
        space(200); hold.countDown();
        Harness.until(() -> js("\"rec:end\"", "\"id\":\"w\""), 5000);
        assertTrue(js("\"rec:warn\"", "Disque presque plein"));
        // The partial file is kept as it was when stopped.
        assertEquals(5000, f.length());
        // HLS en direct : la surveillance tourne aussi dans la lecture de la liste
        space(4000);
        // /sans-fin never sends ENDLIST, so only the disk check can end this recording.
        File h = new File(rec(new JSONObject().put("id", "l").put("url", base + "/sans-fin/v.m3u8").put("name", "L")).getString("file"));
        Harness.until(() -> h.length() > 0, 5000);
        space(200);
        Harness.until(() -> js("\"rec:end\"", "\"id\":\"l\""), 5000);
    }

    @Test public void nomsDeFichiersEtConfinement() throws Exception {
        go();
        // Each case gives a name, a URL path and the expected file name. Characters such as : / *
        // ? are dropped; the extension comes from the path without the query, lowercased. A blank
        // name gives "Enregistrement", an .avi source is stored as .mkv, and a path without
        // extension gives .mp4.
        String[][] cases = {
                {"Film: Le/Retour*?", "/x/film.MKV?t=1", "Film LeRetour.mkv"},
                {"  ", "/x/a.avi", "Enregistrement.mkv"},
                {"Sans extension", "/x/play?id=3", "Sans extension.mp4"}};
        int i = 0;
        for (String[] c : cases) {
            JSONObject r = rec(new JSONObject().put("id", "n" + i++).put("url", base + c[1]).put("name", c[0]).put("vod", true));
            assertEquals(c[2], new File(r.getString("file")).getName());
        }
        // 100 'x' characters.
        String longName = new String(new char[100]).replace('\0', 'x');
        String live = new File(rec(new JSONObject().put("id", "n9").put("url", base + "/live.ts").put("name", longName)).getString("file")).getName();
        // The name is cut to 80 characters before the 16-character timestamp and .ts.
        assertTrue(live.matches("x{80} [-\\d]{16}\\.ts"));
        // A second recording with an id already in use is refused.
        assertFalse(rec(new JSONObject().put("id", "n9").put("url", base + "/live.ts")).getBoolean("ok")); // même id
        // Non-http addresses are refused.
        assertFalse(rec(new JSONObject().put("id", "n8").put("url", "ftp://h/x.ts")).getBoolean("ok"));
        File dir = Recorder.recDir(a);
        b.recStopAll();
        Harness.until(Recorder.RECS::isEmpty, 10000);
        // A VOD download stopped before it finishes is deleted, while the live recording stays.
        assertFalse(new File(dir, "Film LeRetour.mkv").exists()); // VOD annulé : effacé
        assertTrue(new File(dir, live).exists());

        // inRec keeps only the final name component, so "../../x.ts" resolves inside the recording
        // folder. Names with other extensions and null give null.
        assertEquals(new File(dir, "x.ts"), Recorder.inRec(a, "../../x.ts"));
        assertNull(Recorder.inRec(a, "notes.txt"));
        assertNull(Recorder.inRec(a, null));
        new File(a.getFilesDir(), "cfg.json").createNewFile();
        // recRemove with a traversal path must not delete files outside the recording folder.
        assertFalse(b.recRemove("../../files/cfg.json"));
        assertTrue(new File(a.getFilesDir(), "cfg.json").exists());
    }

    /**
     * Creates a file of len bytes without writing content, then backdates its modification time by
     * ageMs.
     */
    static File file(File d, String n, long len, long ageMs) throws Exception {
        File f = new File(d, n);
        try (RandomAccessFile r = new RandomAccessFile(f, "rw")) { r.setLength(len); }
        f.setLastModified(System.currentTimeMillis() - ageMs);
        return f;
    }

    @Test public void nettoyageAuDemarrage() throws Exception {
        // Files are placed in Movies/DNS-IPTV under the app's external files folder, where the
        // clean pass is expected to look.
        File d = new File(app.getExternalFilesDir(Environment.DIRECTORY_MOVIES), "DNS-IPTV"); d.mkdirs();
        long H = 3600_000L;
        // vieux.mkv is 72 h old; a.ts and b.webm are 600 000 000 bytes each, 2 h and 1 h old.
        File old = file(d, "vieux.mkv", 10, 72 * H), a1 = file(d, "a.ts", 600_000_000L, 2 * H), b1 = file(d, "b.webm", 600_000_000L, H);
        // Written before go() so the clean at startup reads it: keep 2 days and at most 1 GB.
        Files.write(new File(app.getFilesDir(), "cfg.json").toPath(), "{\"recKeepDays\":2,\"recMaxGB\":1}".getBytes());
        go();
        // Startup clean: vieux.mkv goes on age (72 h exceeds 48 h). The two large files total 1.2
        // GB, over 1 GB, so the oldest, a.ts, goes and b.webm stays.
        Harness.until(() -> !a1.exists(), 5000);
        assertFalse(old.exists());
        assertTrue(b1.exists());
        // un fichier en cours d'enregistrement n'est jamais nettoyé
        File busy = file(d, "busy.ts", 10, 72 * H);
        // A Rec entry whose file is busy.ts marks it as being recorded; the finally removes the
        // entry even if clean throws.
        Recorder.Rec rc = new Recorder.Rec(); rc.id = "busy"; rc.file = busy.getAbsolutePath();
        Recorder.RECS.put("busy", rc);
        try { Recorder.clean(a); } finally { Recorder.RECS.remove("busy"); }
        assertTrue(busy.exists());
        // Without the entry, the same 72-hour-old file is removed.
        Recorder.clean(a);
        assertFalse(busy.exists());
    }

    /**
     * Builds a schedule entry for channel cid from start s to end e, with an optional repeat rule,
     * and returns schedAdd's reply.
     */
    JSONObject sched(String cid, long s, long e, String rep) throws Exception {
        JSONObject m = new JSONObject().put("cid", cid).put("url", base + "/live.ts").put("name", "Ch").put("title", "Film").put("s", s).put("e", e);
        if (rep != null) m.put("rep", rep);
        return new JSONObject(b.schedAdd(m.toString()));
    }

    @Test public void programmation() throws Exception {
        go();
        ShadowAlarmManager am = shadowOf((AlarmManager) a.getSystemService(Context.ALARM_SERVICE));
        long now = System.currentTimeMillis(), H = 3600_000L, s = now + H, e = s + H / 2;
        JSONObject r = sched("c9", s, e, null);
        String id = r.getString("id");
        // Adding a future entry arms one alarm at its start, and the alarm's intent carries the
        // entry id.
        assertEquals(s, am.getScheduledAlarms().get(0).triggerAtTime);
        assertEquals(id, shadowOf(am.getScheduledAlarms().get(0).operation).getSavedIntent().getStringExtra("id"));
        assertEquals(id, new JSONArray(b.schedList()).getJSONObject(0).getString("id"));
        // Same channel 40 s later with the same end counts as a duplicate: dup is set, no id is
        // returned and nothing is added.
        r = sched("c9", s + 40_000, e, null);
        assertTrue(r.getBoolean("dup")); assertFalse(r.has("id"));
        assertEquals(1, new JSONArray(b.schedList()).length());
        assertTrue(b.schedRemove(id));
        // A second removal of the same id returns false; the alarm was cancelled by the first.
        assertFalse(b.schedRemove(id));
        assertTrue(am.getScheduledAlarms().isEmpty());
        assertEquals(0, new JSONArray(b.schedList()).length());

        // déjà commencé : enregistrement immédiat pour le temps restant
        sched("c7", now - 600_000, now + 600_000, null);
        Recorder.Rec rc = Recorder.RECS.get("c7");
        // Started 10 minutes ago and ending in 10 minutes, the recording starts at once for the
        // remaining 600 000 ms, within 5 s.
        assertEquals(600_000, rc.until - rc.start, 5000);
        assertTrue(new File(rc.file).getName().startsWith("Ch - Film "));
        Harness.until(() -> js("\"rec:sched\"", "\"ok\":true"), 2000);
        // An entry started immediately is reported with rec:sched ok and not kept in the list.
        assertEquals(0, new JSONArray(b.schedList()).length());

        // alarme reçue : enregistrement du temps restant, occurrence suivante (jour) armée
        id = sched("c8", s, e, "day").getString("id");
        // The alarm broadcast is delivered directly: it records until e and, for "day", stores the
        // next occurrence.
        new RecSched().onReceive(app, new Intent(RecSched.ACT).putExtra("id", id));
        rc = Recorder.RECS.get("c8");
        assertEquals(e - System.currentTimeMillis(), rc.until - rc.start, 5000);
        JSONObject nx = new JSONArray(b.schedList()).getJSONObject(0);
        // The next occurrence's id ends with "r".
        assertTrue(nx.getString("id").endsWith("r"));
        // Expected start is one calendar day later, so a daylight-saving change would not shift
        // the hour.
        Calendar c = Calendar.getInstance(); c.setTimeInMillis(s); c.add(Calendar.DAY_OF_YEAR, 1);
        assertEquals(c.getTimeInMillis(), nx.getLong("s"));
        assertEquals(c.getTimeInMillis(), am.getScheduledAlarms().get(am.getScheduledAlarms().size() - 1).triggerAtTime);

        // redémarrage : les finies purgées, les autres réarmées
        JSONObject gone = new JSONObject().put("id", "old").put("cid", "z").put("s", now - 2 * H).put("e", now - H);
        // Copies of an entry that ended an hour ago: without repeat it must be purged; with "week"
        // it moves to its next weekly occurrence.
        JSONObject wk = new JSONObject(gone.toString()).put("id", "wk").put("rep", "week");   // manquée : semaine suivante
        Cfg.put("recSched", new JSONArray().put(gone).put(nx).put(wk));
        // Stores the three entries and cancels every alarm, so the boot broadcast alone must
        // rebuild the list and alarms.
        for (ShadowAlarmManager.ScheduledAlarm x : am.getScheduledAlarms()) ((AlarmManager) a.getSystemService(Context.ALARM_SERVICE)).cancel(x.operation);
        new RecSched().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        JSONArray l = new JSONArray(b.schedList());
        assertEquals(2, l.length()); assertEquals(nx.getString("id"), l.getJSONObject(0).getString("id"));
        // The weekly entry must equal RecSched.next for its original times.
        assertArrayEquals(RecSched.next(now - 2 * H, now - H, "week"), new long[]{l.getJSONObject(1).getLong("s"), l.getJSONObject(1).getLong("e")});
        // Two alarms, one per kept entry, the first at nx's start.
        assertEquals(2, am.getScheduledAlarms().size());
        assertEquals(nx.getLong("s"), am.getScheduledAlarms().get(0).triggerAtTime);
    }

    @Test public void regleDesRepetitionsEtControles() throws Exception {
        go();
        // Fixed Friday 4 January 2030 at 20:00, so the weekday rule is predictable.
        Calendar c = Calendar.getInstance(); c.clear(); c.set(2030, Calendar.JANUARY, 4, 20, 0);
        assertEquals(Calendar.FRIDAY, c.get(Calendar.DAY_OF_WEEK));
        long s = c.getTimeInMillis(), e = s + 3600_000L;
        // Next start after a Friday: "day" adds 1 day, "wd" adds 3 (skipping to Monday), "week"
        // adds 7. The one-hour length is kept.
        for (Object[] k : new Object[][]{{"day", 1}, {"wd", 3}, {"week", 7}}) {
            Calendar w = (Calendar) c.clone(); w.add(Calendar.DAY_OF_YEAR, (Integer) k[1]);
            assertArrayEquals((String) k[0], new long[]{w.getTimeInMillis(), w.getTimeInMillis() + 3600_000L}, RecSched.next(s, e, (String) k[0]));
        }
        // occurrences passées sautées : la première qui n'est pas finie
        long now = System.currentTimeMillis();
        for (String rep : new String[]{"day", "week"}) {
            // An entry 20 days old, 10 minutes long: next must return the first occurrence not yet
            // ended.
            Calendar p = Calendar.getInstance(); p.add(Calendar.DAY_OF_YEAR, -20);
            long[] n = RecSched.next(p.getTimeInMillis(), p.getTimeInMillis() + 600_000, rep);
            Calendar q = Calendar.getInstance(); q.setTimeInMillis(n[0]);
            assertTrue(n[1] > now);
            q.add(Calendar.DAY_OF_YEAR, rep.equals("day") ? -1 : -7);
            // One step earlier, the occurrence must already have ended, so no unfinished one is
            // skipped.
            assertTrue(q.getTimeInMillis() + 600_000 <= now);
            if (rep.equals("week")) assertEquals(p.get(Calendar.DAY_OF_WEEK), q.get(Calendar.DAY_OF_WEEK));
        }
        // contrôles d'ajout : fin passée, fin avant début, adresse non http
        now = System.currentTimeMillis();
        // All three refusals give reason "dates": end already past, end before start, and a
        // non-http address.
        for (JSONObject r : new JSONObject[]{sched("a", now - 7200_000, now - 3600_000, null),
                sched("a", now + 7200_000, now + 3600_000, null),
                new JSONObject(b.schedAdd(new JSONObject().put("cid", "a").put("url", "rtsp://h/x").put("s", now + 1000_000).put("e", now + 2000_000).toString()))}) {
            assertFalse(r.getBoolean("ok")); assertEquals("dates", r.getString("reason"));
        }
        assertEquals(0, new JSONArray(b.schedList()).length());
        // même chaîne à plus d'une minute : pas un doublon
        assertFalse(sched("a", now + 3600_000, now + 7200_000, null).has("dup"));
        // The first entry for "a" is already stored; this one starts 61 s later, over a minute, so
        // it is not a duplicate.
        assertFalse(sched("a", now + 3661_000, now + 7200_000, null).has("dup"));
        // A different channel at the same times is not a duplicate either.
        assertFalse(sched("b", now + 3600_000, now + 7200_000, null).has("dup"));
        assertEquals(3, new JSONArray(b.schedList()).length());
    }
}
