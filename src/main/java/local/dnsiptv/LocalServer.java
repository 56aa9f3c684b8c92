/*
 * Runs a loopback-only HTTP/1.1 server as a singleton started on the first get(): an accept thread
 * hands each socket to a cached thread pool, handle() parses the request, rejects foreign Host
 * headers and routes by path. Web assets come from the APK's web folder with an in-memory cache,
 * /img fetches remote images through Net under a six-permit semaphore with optional width
 * reduction and a disk cache pruned in the background, and /rec streams recordings with byte
 * ranges. Each response closes its connection.
 */
package local.dnsiptv;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;

/**
 * Mini-serveur HTTP local (127.0.0.1) : sert les assets de la page web, un
 * proxy d'images (/img) avec réduction optionnelle en WebP et cache disque,
 * et les enregistrements (/rec) avec prise en charge de Range.
 *   - téléchargements d'images bornés à 6 en parallèle ;
 *   - cache disque réglable depuis la page (imgCache / imgMaxMB).
 */
final class LocalServer {
    private final Context ctx;
    private final AssetManager am;
    private ServerSocket ss;
    private int port;
    /**
     * Each accepted connection runs on this pool; imgPrune is queued here too.
     */
    private final ExecutorService pool = Executors.newCachedThreadPool();
    /**
     * Asset bytes keyed by request path, filled lazily by asset() and never evicted; assets of
     * 3,000,000 bytes or more are not stored and are reread on every request.
     */
    private final Map<String, byte[]> assetCache = new ConcurrentHashMap<>();
    /**
     * Caps concurrent remote image downloads at six; further /img requests block in acquire until
     * a permit frees.
     */
    private final Semaphore imgSlots = new Semaphore(6);
    /**
     * Maps a failing image URL to the time until which it is answered with 404 without refetching.
     */
    private final Map<String, Long> imgBad = new ConcurrentHashMap<>();
    /**
     * Counts disk cache writes so that every 150th stored image triggers a prune.
     */
    private final java.util.concurrent.atomic.AtomicInteger imgWrites = new java.util.concurrent.atomic.AtomicInteger();

    private static LocalServer inst;
    /** Port stable préférentiel ; à défaut, port éphémère. */
    static final int PREF_PORT = 47831;

    /**
     * The first caller creates and starts the server; later callers get the same instance even if
     * start failed, in which case port stays 0.
     */
    static synchronized LocalServer get(Context c) {
        if (inst == null) {
            inst = new LocalServer(c);
            inst.start();
        }
        return inst;
    }

    private LocalServer(Context c) {
        this.ctx = c.getApplicationContext();
        this.am = ctx.getAssets();
    }

    int port() {
        return port;
    }

    String base() {
        return "http://127.0.0.1:" + port;
    }

    private void start() {
        try { ss = new ServerSocket(PREF_PORT, 64, InetAddress.getByName("127.0.0.1")); } catch (Exception e) {
            try { ss = new ServerSocket(0, 64, InetAddress.getByName("127.0.0.1")); }
            catch (Exception e2) { Cfg.log("serveur local impossible " + e2); return; }
        }
        port = ss.getLocalPort();
        // Errors from accept are swallowed and the loop continues until the socket is closed; the
        // thread is a daemon so it does not keep the process alive.
        Thread t = new Thread(() -> {
            while (!ss.isClosed()) {
                try {
                    Socket s = ss.accept();
                    pool.execute(() -> handle(s));
                } catch (Exception ignored) {
                }
            }
        }, "dns-local");
        t.setDaemon(true);
        t.start();
    }

    // ---- cache d'images : réglages + purge ----------------------------------

    static File imgDir(Context c) {
        // The image cache lives under the app cache directory, which the system may clear on its
        // own.
        return new File(c.getCacheDir(), "imgcache");
    }

    // taille maximale d'une image téléchargée
    static final int IMG_LIMIT = 6000000;

    // ---- HTTP plomberie -----------------------------------------------------

    static final class Req {
        /**
         * raw is the request target as sent, path its percent-decoded part before the first '?',
         * and query the undecoded remainder.
         */
        String method, path, query, raw;
        final Map<String, String> h = new HashMap<>();
        String q(String k) {
            // Prefixing a dummy scheme and host lets Uri parse the raw target; an absent parameter
            // gives null.
            return Uri.parse("http://x" + raw).getQueryParameter(k);
        }
    }

    /**
     * Reads byte by byte up to the blank line ending the headers, leaving the stream at the body.
     * Returns null when the stream ends before any line or the request line has fewer than two
     * space-separated parts.
     */
    static Req parse(InputStream in) throws Exception {
        StringBuilder sb = new StringBuilder();
        Req r = new Req();
        String req = null;
        int lines = 0;
        while (true) {
            int c = in.read();
            if (c == -1) break;
            // Carriage returns are dropped so both CRLF and bare LF line endings work.
            if (c == '\n') {
                String line = sb.toString().replace("\r", "");
                sb.setLength(0);
                if (req == null) req = line;
                else if (line.isEmpty()) break;
                else {
                    int i = line.indexOf(':');
                    // Header names are lower-cased for lookup; lines with no colon or starting
                    // with one are ignored, and a repeated header keeps its last value.
                    if (i > 0) r.h.put(line.substring(0, i).trim().toLowerCase(Locale.ROOT), line.substring(i + 1).trim());
                }
                // Stopping after 100 lines, and throwing when one line passes 16384 chars, bounds
                // memory per request.
                if (++lines > 100) break;
            } else {
                sb.append((char) c);
                if (sb.length() > 16384) throw new Exception("ligne trop longue");
            }
        }
        if (req == null) return null;
        String[] p = req.split(" ");
        if (p.length < 2) return null;
        r.method = p[0];
        r.raw = p[1];
        int q = p[1].indexOf('?');
        r.path = Uri.decode(q >= 0 ? p[1].substring(0, q) : p[1]);
        r.query = q >= 0 ? p[1].substring(q + 1) : "";
        return r;
    }

    /**
     * Writes the status line and headers only; a negative len omits Content-Length. Connection:
     * close is always sent because handle() closes the socket after one response.
     */
    static void head(OutputStream out, int code, String mime, long len, Map<String, String> extra) throws Exception {
        StringBuilder h = new StringBuilder();
        h.append("HTTP/1.1 ").append(code).append(' ').append(reason(code)).append("\r\n");
        if (mime != null) h.append("Content-Type: ").append(mime).append("\r\n");
        if (len >= 0) h.append("Content-Length: ").append(len).append("\r\n");
        h.append("Connection: close\r\n");
        if (extra != null)
            for (Map.Entry<String, String> e : extra.entrySet())
                h.append(e.getKey()).append(": ").append(e.getValue()).append("\r\n");
        h.append("\r\n");
        out.write(h.toString().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Unlisted codes still produce a valid status line with the generic phrase.
     */
    static String reason(int c) {
        switch (c) {
            case 200: return "OK";
            case 206: return "Partial Content";
            case 302: return "Found";
            case 400: return "Bad Request";
            case 403: return "Forbidden";
            case 404: return "Not Found";
            case 429: return "Too Many Requests";
            case 416: return "Range Not Satisfiable";
            case 503: return "Service Unavailable";
            default: return "Status";
        }
    }

    /**
     * A null body is sent as an empty response with Content-Length 0.
     */
    static void send(OutputStream out, int code, String mime, byte[] body, Map<String, String> extra) throws Exception {
        head(out, code, mime, body == null ? 0 : body.length, extra);
        if (body != null) out.write(body);
        out.flush();
    }

    // ---- routage ------------------------------------------------------------

    private void handle(Socket s) {
        try {
            // A 30 s read timeout keeps a silent client from holding a pool thread indefinitely.
            s.setSoTimeout(30000);
            BufferedInputStream in = new BufferedInputStream(s.getInputStream());
            OutputStream out = s.getOutputStream();
            Req r = parse(in);
            if (r == null) return;
            // anti DNS-rebinding : l'hôte doit être localhost
            String host = r.h.get("host");
            if (host != null && !host.replaceFirst(":\\d*$", "").matches("127\\.0\\.0\\.1|localhost")) {
                send(out, 403, "text/plain", new byte[0], null);
                return;
            }
            // Routing compares the decoded path exactly, so query strings do not affect it; every
            // unmatched path falls through to the asset lookup.
            switch (r.path) {
                case "/img":
                    img(r, out);
                    return;
                case "/rec":
                    recFile(r, out);
                    return;
                case "/tx":
                    // pas de moteur ffmpeg sur Android
                    send(out, 503, "text/plain; charset=utf-8",
                            "moteur ffmpeg indisponible sur Android".getBytes(StandardCharsets.UTF_8), null);
                    return;
                case "/sub": case "/thumb":
                    send(out, 404, "text/plain", new byte[0], null);
                    return;
                default:
                    asset(r, out);
            }
        } catch (Exception e) {
            // connexion coupée : normal
        } finally {
            // Closing here ends every exchange, including after errors or an unparsable request.
            try {
                s.close();
            } catch (Exception ignored) {
            }
        }
    }

    // ---- fichiers assets ------------------------------------------------------

    private void asset(Req r, OutputStream out) throws Exception {
        // The root maps to index.html; any path containing '..' is refused before it reaches the
        // asset folder.
        String p = r.path.equals("/") ? "/index.html" : r.path;
        if (p.contains("..")) {
            send(out, 403, "text/plain", new byte[0], null);
            return;
        }
        byte[] body = assetCache.get(p);
        if (body == null) {
            try {
                // An open failure leaves body null, which leads to the fallbacks below.
                body = Util.readAll(am.open("web" + p), 0);
                if (body.length < 3000000) assetCache.put(p, body);
            } catch (Exception e) {
                body = null;
            }
        }
        if (body == null) {
            // bibliothèques absentes des assets : redirection vers le CDN
            if (p.equals("/vendor/hls.js")) {
                redirect(out, "https://cdn.jsdelivr.net/npm/hls.js@1.5.13/dist/hls.min.js");
                return;
            }
            if (p.equals("/vendor/mpegts.js")) {
                redirect(out, "https://cdn.jsdelivr.net/npm/mpegts.js@1.7.3/dist/mpegts.js");
                return;
            }
            send(out, 404, "text/plain; charset=utf-8", "Introuvable".getBytes(StandardCharsets.UTF_8), null);
            return;
        }
        Map<String, String> extra = new HashMap<>();
        // HTML is revalidated on each load while other assets may be cached for a year; nosniff
        // makes the browser keep the declared type.
        extra.put("Cache-Control", p.endsWith(".html") ? "no-cache" : "max-age=31536000");
        extra.put("X-Content-Type-Options", "nosniff");
        // HEAD gets the same headers and length with no body.
        if ("HEAD".equals(r.method)) { head(out, 200, Util.mime(p), body.length, extra); return; }
        send(out, 200, Util.mime(p), body, extra);
    }

    private static void redirect(OutputStream out, String location) throws Exception {
        Map<String, String> h = new HashMap<>();
        h.put("Location", location);
        send(out, 302, "text/plain", new byte[0], h);
    }

    // ---- /img : proxy d'images --------------------------------------------

    private void img(Req r, OutputStream out) throws Exception {
        String u = r.q("u");
        // Only URLs that pass Util.isHttp and fail Util.isLocal are fetched; anything else is a
        // 400.
        if (!Util.isHttp(u) || Util.isLocal(u)) {
            send(out, 400, "text/plain", new byte[0], null);
            return;
        }
        Map<String, String> extraH = new HashMap<>();
        extraH.put("Cache-Control", "max-age=604800");
        File cache = imgDir(ctx);
        int w = 0;
        try {
            // Width is clamped to 0..1280, and a missing or non-numeric w leaves 0, meaning no
            // resizing: w=2000 becomes 1280, w=-5 becomes 0.
            w = Math.max(0, Math.min(1280, Integer.parseInt(r.q("w"))));
        } catch (Exception ignored) {
        }
        // la largeur demandée fait partie de la clé de cache
        String k = Util.sha1(w > 0 ? u + "|" + w : u);
        // The cache file name hashes the URL together with the width, so the same URL at w=320 and
        // unresized gives two separate files.
        File f = new File(cache, k);
        // Caching is on when the config has no imgCache entry, or when Cfg.bool reports it true.
        boolean cacheOn = !Cfg.get().has("imgCache") || Cfg.bool("imgCache");
        // A cached file is served only while younger than 30 days (30 × 86,400,000 ms); older
        // files are refetched and overwritten.
        if (cacheOn && f.exists() && System.currentTimeMillis() - f.lastModified() < 30L * 86400000L) {
            byte[] b = Util.readAll(new FileInputStream(f), 0);
            send(out, 200, Util.sniff(b), b, extraH);
            return;
        }
        // mémo négative 10 min pour les URL en échec
        Long bad = imgBad.get(u);
        // A URL that failed within the last ten minutes gets an immediate 404.
        if (bad != null && bad > System.currentTimeMillis()) {
            send(out, 404, "text/plain", new byte[0], null);
            return;
        }
        byte[] body;
        // The permit covers only the download; shrinking and disk writes happen after release, so
        // slow decoding does not hold back other fetches.
        imgSlots.acquire();
        try {
            Map<String, String> h = new HashMap<>();
            h.put("Accept", "image/*,*/*;q=0.5");
            body = Net.get(u, h, IMG_LIMIT);
            // Bodies under 20 bytes or over IMG_LIMIT count as failures.
            if (body.length < 20 || body.length > IMG_LIMIT) throw new Exception("taille");
        } catch (Exception e) {
            // A failure records now plus 600000 ms; once the map holds over 3000 entries it is
            // emptied entirely rather than trimmed.
            imgBad.put(u, System.currentTimeMillis() + 600000L);
            if (imgBad.size() > 3000) imgBad.clear();
            send(out, 404, "text/plain", new byte[0], null);
            return;
        } finally {
            imgSlots.release();
        }
        // la version réduite est celle qui est mise en cache
        if (w > 0) body = shrink(body, w);
        if (cacheOn) {
            try {
                cache.mkdirs();
                try (FileOutputStream fo = new FileOutputStream(f)) { fo.write(body); }
                // Every 150th write queues a prune on the pool, so the size limit is checked
                // periodically rather than on each write; write errors only skip caching.
                if (imgWrites.incrementAndGet() % 150 == 0) pool.execute(this::imgPrune);
            } catch (Exception ignored) {
            }
        }
        // The type is sniffed from the bytes because shrink may have turned the image into WebP.
        send(out, 200, Util.sniff(body), body, extraH);
    }

    /**
     * Réduit une image à la largeur demandée : lecture des dimensions, puis
     * échantillonnage en puissance de 2 et mise à l'échelle fine. Le résultat
     * réencodé en WebP n'est retenu que s'il est plus petit que la source.
     */
    static byte[] shrink(byte[] src, int w) {
        try {
            BitmapFactory.Options probe = new BitmapFactory.Options();
            probe.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(src, 0, src.length, probe);
            // The bounds-only decode reads dimensions without allocating pixels; images of unknown
            // width or at most 1.25 times the target are returned untouched, so w=400 leaves a
            // 500-wide image alone.
            if (probe.outWidth <= 0 || probe.outWidth <= w * 1.25) return src;
            // sample becomes the largest power of two keeping the decoded width at or above w: for
            // width 3000 and w=400, 3000/2=1500, 3000/4=750, 3000/8=375 is below 400, so sample is
            // 4 and decoding yields about 750 wide.
            int sample = 1;
            while (probe.outWidth / (sample * 2) >= w) sample *= 2;
            BitmapFactory.Options dec = new BitmapFactory.Options();
            dec.inSampleSize = sample;
            Bitmap b = BitmapFactory.decodeByteArray(src, 0, src.length, dec);
            if (b == null) return src;
            // échantillonnage en puissances de 2 d'abord, puis mise à l'échelle
            // fine jusqu'à la largeur attendue.
            if (b.getWidth() > w) {
                float sc = w / (float) b.getWidth();
                // Height scales by the same factor with a floor of 1 pixel: 750×500 to w=400 gives
                // sc ≈ 0.533 and height 267.
                Bitmap s = Bitmap.createScaledBitmap(b, w, Math.max(1, Math.round(b.getHeight() * sc)), true);
                // The original is recycled only when createScaledBitmap returned a different
                // bitmap.
                if (s != b) b.recycle();
                b = s;
            }
            ByteArrayOutputStream o = new ByteArrayOutputStream();
            b.compress(Bitmap.CompressFormat.WEBP, 82, o);
            b.recycle();
            byte[] out = o.toByteArray();
            // The WebP output at quality 82 is kept only if over 20 bytes and smaller than the
            // source; otherwise the original bytes are returned.
            return out.length > 20 && out.length < src.length ? out : src;
        } catch (Throwable t) {
            return src; // échec de décodage : source telle quelle
        }
    }

    /** Ramène le cache sous son plafond (réglage imgMaxMB, défaut 300) en
     *  supprimant les fichiers les plus anciennement modifiés. Thread d'arrière-plan. */
    private void imgPrune() {
        try {
            File[] fs = imgDir(ctx).listFiles();
            if (fs == null) return;
            long size = 0;
            for (File f : fs) size += f.length();
            // The limit comes from imgMaxMB in bytes, default 300; pruning proceeds only when the
            // total exceeds it.
            long limit = Cfg.num("imgMaxMB", 300) * 1024L * 1024;
            if (size <= limit) return;
            // Oldest-modified files go first, until the total falls to 80% of the limit, leaving
            // headroom before the next prune; with 300 MB that is 240 MB.
            Arrays.sort(fs, (a, b) -> Long.compare(a.lastModified(), b.lastModified()));
            for (File f : fs) {
                if (size <= limit * 0.8) break;
                size -= f.length();
                f.delete();
            }
        } catch (Exception ignored) {
        }
    }

    /** /rec?f=nom : sert un enregistrement avec Range (seek dans la vidéo). */
    private void recFile(Req r, OutputStream out) throws Exception {
        // Recorder.inRec turns the f parameter into a file; null or a non-regular file gives 404.
        File f = Recorder.inRec(ctx, r.q("f"));
        if (f == null || !f.isFile()) {
            send(out, 404, "text/plain", new byte[0], null);
            return;
        }
        // The defaults cover the whole file with status 200; end is inclusive.
        long len = f.length(), start = 0, end = len - 1;
        int code = 200;
        String rg = r.h.get("range");
        if (rg != null && rg.startsWith("bytes=")) {
            // A split limit of -1 keeps the empty trailing part, so 500- yields 500 and an empty
            // string.
            String[] ab = rg.substring(6).split("-", -1);
            // Handles a-b with b capped at the last byte, a- to the end, and -N for the last N
            // bytes: length 1000 with -200 gives 800 to 999. A parse error leaves the full file at
            // 200.
            try {
                if (ab[0].length() > 0) start = Long.parseLong(ab[0].trim());
                if (ab.length > 1 && ab[1].trim().length() > 0) {
                    long e = Long.parseLong(ab[1].trim());
                    if (ab[0].length() == 0) start = Math.max(0, len - e); // suffixe "-N"
                    else end = Math.min(e, end);
                }
                // Any parsable bytes= header makes the reply 206 with Content-Range, even when it
                // spans the whole file.
                code = 206;
            } catch (Exception ignored) {
            }
        }
        // An empty file, where end is -1, or a start past the end gives 416 with the total size.
        if (start > end || start >= len) {
            Map<String, String> h = new HashMap<>();
            h.put("Content-Range", "bytes */" + len);
            send(out, 416, "text/plain", new byte[0], h);
            return;
        }
        Map<String, String> extra = new HashMap<>();
        extra.put("Accept-Ranges", "bytes");
        extra.put("Cache-Control", "no-store");
        if (code == 206) extra.put("Content-Range", "bytes " + start + "-" + end + "/" + len);
        // Byte count of the inclusive range: 800 to 999 is 200 bytes.
        long n = end - start + 1;
        head(out, code, Util.mime(f.getName()), n, extra);
        if ("HEAD".equals(r.method)) return;
        RandomAccessFile raf = new RandomAccessFile(f, "r");
        try {
            raf.seek(start);
            byte[] buf = new byte[65536];
            while (n > 0) {
                // Reads in 64 KiB chunks never past n; a short read at end of file ends the loop
                // early.
                int rd = raf.read(buf, 0, (int) Math.min(buf.length, n));
                if (rd <= 0) break;
                out.write(buf, 0, rd);
                n -= rd;
            }
            out.flush();
        } finally {
            raf.close();
        }
    }
}
