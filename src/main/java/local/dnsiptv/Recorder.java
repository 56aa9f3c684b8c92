/*
 * Records HTTP streams into files in a recording folder, handling raw live streams, HLS playlists
 * and resumable VOD downloads. start() validates the request, checks free space, opens the output
 * file, registers a Rec in the shared RECS map and starts a thread running loop(). loop() calls
 * vod, hls or raw repeatedly until a stop request, the deadline, 40 empty passes, a finished VOD
 * or low disk space. Its finally block closes the file, drops the entry, refreshes the foreground
 * service and emits rec:end through the static events hook. library, remove and clean check RECS,
 * so files still being written are reported as live and are not deleted by remove or clean.
 */
package local.dnsiptv;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/** Enregistrement de flux en fichier (direct et VOD). */
final class Recorder {
    /**
     * Callback for end and warning notices; events is null-checked before each emit, so with no
     * listener set the notices are silently dropped.
     */
    interface Events { void emit(String type, JSONObject data); }
    static Events events;

    /**
     * Keyed by the caller's id; a concurrent map because each worker thread removes its own entry
     * while other calls iterate the values.
     */
    static final Map<String, Rec> RECS = new ConcurrentHashMap<>();

    private Recorder() {}

    /**
     * Per-recording state: stop is written by other threads, bytes is both the written size and
     * the VOD resume offset, until is an absolute deadline in ms, total stays -1 until a content
     * length is known, and seen remembers recent HLS segment URLs.
     */
    static final class Rec {
        String id, url, file;
        Thread th;
        volatile boolean stop;
        FileOutputStream out;
        long bytes, start, until;
        boolean vod, done;
        long total = -1;
        final LinkedHashSet<String> seen = new LinkedHashSet<>();
        /**
         * Appends n bytes and counts them; out must already be open.
         */
        void write(byte[] b, int n) throws Exception { out.write(b, 0, n); bytes += n; }
    }

    /**
     * Case-insensitive match on names ending in one of these video extensions; it filters library
     * and cleanup listings and guards inRec.
     */
    private static final Pattern VID =
            Pattern.compile("(?i).*\\.(ts|mp4|mkv|m4v|mov|webm)$");

    /** Dossier d'enregistrement (réglable, sinon dossier Movies de l'application). */
    static File recDir(Context ctx) {
        // A custom folder is used only if it already exists as a directory and is writable;
        // otherwise the app folder is used.
        String custom = Cfg.str("recDir");
        if (custom.length() > 0) {
            File fc = new File(custom);
            if (fc.isDirectory() && fc.canWrite()) return fc;
        }
        File base = ctx.getExternalFilesDir(Environment.DIRECTORY_MOVIES);
        // getExternalFilesDir can return null when external storage is unavailable, hence the
        // internal fallback.
        if (base == null) base = new File(ctx.getFilesDir(), "Movies");
        return new File(base, "DNS-IPTV");
    }

    /** Octets libres sur le volume (-1 si inconnu). */
    static long free(File d) {
        try { return new StatFs(d.getAbsolutePath()).getAvailableBytes(); }
        catch (Exception e) { return -1; }
    }

    /** Moins de 300 Mo libres près du fichier de l'enregistrement (espace inconnu : non). */
    private static boolean lowSpace(Rec rc) {
        // An unknown amount (-1) counts as enough space, so recording continues rather than
        // stopping on a failed StatFs.
        long fr = free(new File(rc.file).getParentFile());
        return fr >= 0 && fr < 300_000_000L;
    }

    /** Fichier confiné au dossier d'enregistrement (noms simples, extension vidéo). */
    static File inRec(Context ctx, String name) {
        if (name == null) return null;
        // getName keeps only the last path element, so a name like "../x.ts" becomes "x.ts" inside
        // recDir.
        name = new File(name).getName();
        if (!VID.matcher(name).matches()) return null;
        return new File(recDir(ctx), name);
    }

    static JSONObject space(Context ctx) throws Exception {
        // Created first so StatFs is given an existing path.
        File d = recDir(ctx); d.mkdirs();
        return new JSONObject().put("dir", d.getAbsolutePath()).put("free", free(d));
    }

    static JSONObject start(Context ctx, JSONObject m) throws Exception {
        JSONObject r = new JSONObject();
        String id = m.optString("id"), url = m.optString("url");
        String name = m.optString("name", "Enregistrement");
        long ms = m.optLong("ms", 0);
        // A duplicate id or non-HTTP URL is refused; a missing id reads as an empty string, so two
        // requests without an id collide.
        if (RECS.containsKey(id) || !Util.isHttp(url)) {
            return r.put("ok", false);
        }
        File dir = recDir(ctx); dir.mkdirs();
        // Espace libre avant de commencer à écrire (garde-fou ~1 Go)
        long fr = free(dir);
        // About 1 GB is required to start, while 300 MB is enough to continue; unknown space is
        // allowed.
        if (fr >= 0 && fr < 1_000_000_000L) {
            return r.put("ok", false).put("reason", "disk").put("free", fr);
        }
        // Minute timestamp is appended only to live names so repeated recordings of one channel
        // differ; VOD files get no timestamp.
        String ts = new SimpleDateFormat("yyyy-MM-dd-HH-mm",
                Locale.ROOT).format(new Date());
        final Rec rc = new Rec();
        rc.id = id; rc.url = url; rc.start = System.currentTimeMillis();
        // With ms 0 the deadline is six hours: start + 21,600,000 ms.
        rc.until = rc.start + (ms > 0 ? ms : 6L * 3600_000L);
        rc.vod = m.optBoolean("vod", false);
        String ext = "ts";
        if (rc.vod) {
            // Takes the extension before a query string or the end, e.g. ".../film.MKV?tok=1"
            // gives "mkv"; no match gives "mp4" and "avi" is stored as "mkv".
            Matcher me = Pattern.compile(
                "(?i)\\.(mp4|mkv|m4v|mov|webm|avi|ts)(\\?|$)").matcher(url);
            ext = me.find() ? me.group(1).toLowerCase(Locale.ROOT) : "mp4";
            if (ext.equals("avi")) ext = "mkv";
            rc.until = rc.start + 48L * 3600_000L; // garde-fou longue durée (48 h)
        }
        rc.file = new File(dir, Util.safeName(name) + (rc.vod ? "" : " " + ts)
                + "." + ext).getAbsolutePath();
        // Opening the stream truncates any existing file with the same name.
        rc.out = new FileOutputStream(rc.file);
        // Registered before the thread starts so list, library and the thread's final removal all
        // see the entry.
        RECS.put(id, rc);
        rc.th = new Thread(() -> loop(ctx, rc), "rec-" + id);
        rc.th.start();
        // Called after the put so a non-empty RECS starts the foreground service.
        service(ctx);
        return r.put("ok", true).put("file", rc.file);
    }

    /**
     * Only raises the flag; the worker notices it between reads or segments, and the entry stays
     * in RECS until loop finishes.
     */
    static void stop(String id) { Rec rc = RECS.get(id); if (rc != null) rc.stop = true; }

    /** Arrête tous les enregistrements en cours. */
    static void stopAll() {
        for (Rec rc : RECS.values()) rc.stop = true;
    }

    static JSONArray list() throws Exception {
        JSONArray arr = new JSONArray();
        for (Rec rc : RECS.values()) {
            arr.put(new JSONObject().put("id", rc.id).put("file", rc.file)
                    .put("start", rc.start).put("bytes", rc.bytes)
                    .put("vod", rc.vod).put("total", rc.total));
        }
        return arr;
    }

    /** Bibliothèque : fichiers déjà enregistrés dans le dossier d'enregistrement. */
    static JSONArray library(Context ctx) throws Exception {
        // listFiles returns null when the folder is missing or unreadable, giving an empty array.
        File[] files = recDir(ctx).listFiles();
        JSONArray arr = new JSONArray();
        if (files == null) return arr;
        // Newest first.
        Arrays.sort(files,
                (a, b) -> Long.compare(b.lastModified(), a.lastModified()));
        for (File f : files) {
            if (!f.isFile() || !VID.matcher(f.getName()).matches()) continue;
            boolean live = false;
            for (Rec rc : RECS.values()) {
                // Matched by file name, so a file is live when any active recording has the same
                // name.
                if (new File(rc.file).getName().equals(f.getName())) live = true;
            }
            arr.put(new JSONObject().put("name", f.getName())
                    .put("size", f.length()).put("at", f.lastModified())
                    .put("live", live));
        }
        return arr;
    }

    /** Supprime un fichier de la bibliothèque (jamais un enregistrement en cours). */
    static boolean remove(Context ctx, String name) {
        // inRec returns null for a bad name, which yields false; a file matching an active
        // recording is refused.
        File f = inRec(ctx, name);
        for (Rec rc : RECS.values()) {
            if (f != null && f.getAbsolutePath().equals(rc.file)) return false;
        }
        return f != null && f.delete();
    }

    /** Nettoyage selon Réglages : âge (jours) et quota total (Go), plus anciens d'abord. */
    static void clean(Context ctx) {
        // A value of 0 disables that rule; with both at 0 nothing is touched.
        int days = Cfg.num("recKeepDays", 0), maxGB = Cfg.num("recMaxGB", 0);
        if (days <= 0 && maxGB <= 0) return;
        File[] files = recDir(ctx).listFiles();
        if (files == null) return;
        List<File> list = new ArrayList<>();
        for (File f : files) {
            if (!f.isFile() || !VID.matcher(f.getName()).matches()) continue;
            boolean busy = false;
            for (Rec rc : RECS.values()) {
                if (rc.file.equals(f.getAbsolutePath())) busy = true;
            }
            if (!busy) list.add(f);
        }
        // Oldest first so both the age pass and the quota pass remove the oldest files.
        Collections.sort(list, (a, b) -> Long.compare(a.lastModified(), b.lastModified()));
        long now = System.currentTimeMillis();
        List<File> keep = new ArrayList<>();
        for (File f : list) {
            // days * 86400000L is computed in long, e.g. 7 days is 604,800,000 ms.
            if (days > 0 && now - f.lastModified() >= days * 86400000L) f.delete();
            else keep.add(f);
        }
        if (maxGB > 0) {
            // Example: with maxGB 2 the limit is 2,000,000,000 bytes; kept files of 1.5 GB, 1 GB
            // and 0.8 GB total 3.3 GB, and deleting the oldest leaves 1.8 GB, which ends the pass.
            long total = 0; for (File f : keep) total += f.length();
            for (File f : keep) {
                if (total <= maxGB * 1_000_000_000L) break;
                total -= f.length(); f.delete();
            }
        }
    }

    private static void loop(Context ctx, Rec rc) {
        // idle counts consecutive passes that wrote nothing; more than 40 ends the recording.
        int idle = 0; long lastCheck = 0;
        try {
            while (!rc.stop && System.currentTimeMillis() < rc.until) {
                long before = rc.bytes;
                try {
                    if (rc.vod) vod(rc);
                    else if (rc.url.toLowerCase(Locale.ROOT).contains(".m3u8")) hls(rc);
                    else raw(rc);
                } catch (Exception e) { if (rc.stop) break; }
                if (rc.vod && rc.done) break; // téléchargement VOD terminé
                if (rc.bytes > before) idle = 0; else idle++;
                if (rc.stop || idle > 40 || System.currentTimeMillis() >= rc.until) break;
                // Surveillance d'espace : arrêt propre bien avant la saturation
                if (System.currentTimeMillis() - lastCheck > 20000) {
                    lastCheck = System.currentTimeMillis();
                    if (lowSpace(rc)) {
                        warn(rc, "Disque presque plein : enregistrement arrêté proprement");
                        break;
                    }
                }
                // Backoff grows with idle passes: idle 0 waits 1 s, idle 3 waits 4 s, and from
                // idle 7 the wait stays at 8 s.
                Thread.sleep(Math.min(1000L * (idle + 1), 8000));
            }
        } catch (Exception e) {
        } finally {
            try { rc.out.close(); } catch (Exception e) {}
            RECS.remove(rc.id);
            service(ctx);
            try {
                JSONObject d = new JSONObject().put("id", rc.id).put("file", rc.file)
                        .put("bytes", rc.bytes).put("vod", rc.vod).put("done", rc.done);
                // A VOD stopped before completion is deleted; the low-space path in vod sets until
                // to 0 without stop, so that partial file is kept.
                if (rc.vod && !rc.done && rc.stop) new File(rc.file).delete(); // annulé → on efface
                // Emitted after the entry is removed and the service refreshed, so listeners see
                // the recording gone.
                if (events != null) events.emit("rec:end", d);
            } catch (Exception e) {}
        }
    }

    private static void warn(Rec rc, String msg) {
        try {
            JSONObject d = new JSONObject().put("id", rc.id).put("msg", msg);
            if (events != null) events.emit("rec:warn", d);
        } catch (Exception e) {}
    }

    private static void raw(Rec rc) throws Exception {
        HttpURLConnection c = Net.open(rc.url, null, 15000, 25000);
        try {
            // An HTTP error ends this pass; loop counts it as idle and reconnects.
            if (c.getResponseCode() >= 400) throw new Exception("HTTP " + c.getResponseCode());
            InputStream in = c.getInputStream();
            byte[] b = new byte[65536]; int n;
            long lastCheck = System.currentTimeMillis();
            // When the server closes the stream, read stops returning data and the method returns
            // so loop reconnects.
            while (!rc.stop && (n = in.read(b)) > 0) {
                rc.write(b, n);
                // The deadline is also checked per chunk because a live read may never end by
                // itself.
                if (System.currentTimeMillis() >= rc.until) { rc.stop = true; break; }
                if (System.currentTimeMillis() - lastCheck > 20000) {
                    lastCheck = System.currentTimeMillis();
                    if (lowSpace(rc)) {
                        warn(rc, "Disque presque plein : enregistrement arrêté proprement");
                        rc.stop = true;
                    }
                }
            }
        } finally { c.disconnect(); }
    }

    /** Téléchargement fichier VOD avec reprise (en-tête Range). */
    private static void vod(Rec rc) throws Exception {
        Map<String, String> h = new HashMap<>();
        // Resumes from the bytes already written.
        if (rc.bytes > 0) h.put("Range", "bytes=" + rc.bytes + "-");
        HttpURLConnection c = Net.open(rc.url, h, 15000, 30000);
        try {
            int code = c.getResponseCode();
            if (code >= 400) throw new Exception("HTTP " + code);
            // Any status other than 206 means the full body is coming, so the file is truncated
            // and rewound to start over.
            if (rc.bytes > 0 && code != 206) { // serveur sans reprise : repartir à zéro
                rc.out.getChannel().truncate(0); rc.out.getChannel().position(0); rc.bytes = 0;
            }
            long cl = c.getContentLengthLong();
            // Example: resuming at 40,000,000 with Content-Length 60,000,000 gives total
            // 100,000,000.
            if (cl > 0) rc.total = rc.bytes + cl;
            InputStream in = c.getInputStream();
            byte[] b = new byte[131072]; int n;
            long lastCheck = System.currentTimeMillis();
            while (!rc.stop && (n = in.read(b)) > 0) {
                rc.write(b, n);
                if (System.currentTimeMillis() - lastCheck > 20000) {
                    lastCheck = System.currentTimeMillis();
                    if (lowSpace(rc)) {
                        warn(rc, "Espace presque plein : téléchargement arrêté");
                        rc.until = 0; return; // fin sans annulation : le fichier partiel est gardé
                    }
                }
            }
            // Marked done only if not stopped and either the length is unknown or all bytes
            // arrived; a short body leaves done false so loop reconnects with Range.
            if (!rc.stop && (rc.total <= 0 || rc.bytes >= rc.total)) {
                rc.done = true; rc.stop = true;
            }
        } finally { c.disconnect(); }
    }

    /**
     * Waits 600 ms, then 1200 ms and so on after each failure, including the last one, then
     * rethrows the last error.
     */
    private static byte[] fetch(String url, int tries) throws Exception {
        Exception last = null;
        for (int t = 0; t < tries; t++) {
            try { return Net.get(url, null, 0); }
            catch (Exception e) { last = e; Thread.sleep(600L * (t + 1)); }
        }
        throw last == null ? new Exception("abandon") : last;
    }

    private static void hls(Rec rc) throws Exception {
        String playlist = rc.url;
        while (!rc.stop && System.currentTimeMillis() < rc.until) {
            String txt = new String(fetch(playlist, 3), StandardCharsets.UTF_8);
            String[] ln = txt.split("\\r?\\n");
            // Master playlist: picks the highest BANDWIDTH entry, whose URI is on the following
            // line, resolves it against the playlist URL and stores it in rc.url so later passes
            // skip the master.
            if (txt.contains("#EXT-X-STREAM-INF")) { // maître → variante
                long best = -1; String pick = null;
                java.util.regex.Pattern bw = java.util.regex.Pattern.compile("BANDWIDTH=(\\d+)");
                for (int i = 0; i < ln.length - 1; i++) {
                    java.util.regex.Matcher mm = bw.matcher(ln[i]);
                    if (mm.find() && Long.parseLong(mm.group(1)) > best) {
                        best = Long.parseLong(mm.group(1));
                        pick = ln[i + 1].trim();
                    }
                }
                if (pick == null) throw new Exception("liste vide");
                playlist = new URL(new URL(playlist), pick).toString();
                rc.url = playlist; continue;
            }
            // Default target duration of 4 s when the tag is absent.
            int target = 4;
            java.util.regex.Matcher tm = java.util.regex.Pattern
                    .compile("#EXT-X-TARGETDURATION:(\\d+)").matcher(txt);
            if (tm.find()) target = Integer.parseInt(tm.group(1));
            for (String l : ln) {
                String seg = l.trim(); if (seg.isEmpty() || seg.startsWith("#")) continue;
                String full = new URL(new URL(playlist), seg).toString();
                // Each segment URL is fetched once; the set is capped at 600 by evicting the
                // oldest insertion.
                if (rc.seen.contains(full)) continue;
                rc.seen.add(full);
                if (rc.seen.size() > 600) rc.seen.remove(rc.seen.iterator().next());
                byte[] d;
                // A failed segment is skipped for good, since its URL is already in seen.
                try { d = fetch(full, 2); }
                catch (Exception e) { if (rc.stop) return; continue; }
                rc.write(d, d.length); // un échec d'écriture remonte à loop, comme en direct brut
                if (rc.stop) return;
            }
            // An end tag means a finished playlist, so the recording stops after its segments.
            if (txt.contains("#EXT-X-ENDLIST")) { rc.stop = true; return; }
            if (lowSpace(rc)) { // surveillance d'espace à chaque tour de liste
                warn(rc, "Disque presque plein : enregistrement arrêté proprement");
                rc.stop = true; return;
            }
            // Polls at 40% of the target duration, at least 500 ms; a target of 6 gives 2400 ms.
            Thread.sleep(Math.max(500, target * 400L));
        }
    }

    /** Maintient le service de premier plan actif tant qu'il y a des enregistrements. */
    static void service(Context ctx) {
        try {
            Intent i = new Intent(ctx, RecService.class);
            // An empty map stops the service; otherwise the count is passed as "n", and API 26+
            // requires startForegroundService.
            if (RECS.isEmpty()) ctx.stopService(i);
            else {
                i.putExtra("n", RECS.size());
                if (Build.VERSION.SDK_INT >= 26) ctx.startForegroundService(i);
                else ctx.startService(i);
            }
        } catch (Exception e) { Cfg.log("service enregistrement : " + e); }
    }
}
