/*
 * Records an endless single-piece HTTP stream to a cache file on a daemon thread, so playback can
 * pause and jump back while the live feed keeps recording. start() builds the object, which
 * empties the cache folder, then launches run(). run() appends bytes to the file and bumps written
 * under lock, waking any reader. Source is an ExoPlayer data source over the same file: it blocks
 * on lock until bytes exist past its position, and ends only once recording is done. stop() breaks
 * the loop, disconnects, interrupts the thread and deletes the file after a short delay.
 */
package local.dnsiptv;

import android.content.Context;
import android.net.Uri;

import androidx.media3.datasource.BaseDataSource;
import androidx.media3.datasource.DataSpec;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Retour en arrière sur une source DIRECTE. Une source directe est un simple flux HTTP
 * sans fin d'un seul tenant : on enregistre les octets qui arrivent sur le disque, et on peut
 * donc relire en arrière ; le direct continue d'enregistrer derrière.
 */
final class Timeshift {

    /**
     * Both caps are checked after every chunk is written; hitting either one sets stopped and ends
     * recording for good.
     */
    static final long MAX_BYTES = 4L * 1024 * 1024 * 1024; // plafond : 4 Gio
    static final long MAX_MS = 60L * 60L * 1000L;          // plafond : 1 heure, quoi qu'il arrive

    final File file;
    final String url;
    final long startedAt;

    /**
     * The writer updates this under lock so that readers waiting on lock are woken; reads outside
     * the lock rely on volatile.
     */
    private volatile long written;
    private volatile boolean done;
    private volatile boolean stopped;
    private volatile String error = "";
    private final Object lock = new Object();
    private HttpURLConnection conn;
    private Thread th;

    /**
     * Every file already in the tshift folder is deleted, so creating a second instance removes
     * the previous recording's file.
     */
    private Timeshift(Context c, String url) {
        this.url = url;
        File dir = new File(c.getCacheDir(), "tshift");
        dir.mkdirs();
        File[] old = dir.listFiles();
        if (old != null) for (File f : old) f.delete();
        file = new File(dir, "direct-" + System.currentTimeMillis() + ".ts");
        startedAt = System.currentTimeMillis();
    }

    /** Vrai si on peut mettre cette source directe en pause/retour. */
    static boolean supported(String url) {
        if (url == null) return false;
        String u = url.toLowerCase(Locale.ROOT).replaceAll("[?#].*$", "");
        return u.startsWith("http") && !u.endsWith(".m3u8") && !u.endsWith(".m3u") && !u.endsWith(".mpd");
    }

    static Timeshift start(Context c, String url) {
        Timeshift t = new Timeshift(c, url);
        // th is assigned before the thread starts, so stop() can always interrupt it.
        t.th = new Thread(() -> t.run(), "pause-du-direct");
        t.th.setDaemon(true);
        t.th.start();
        return t;
    }

    long written() { return written; }
    boolean finished() { return done; }
    String error() { return error; }

    /** Débit estimé (octets/s), pour savoir quelle durée représente ce qui est enregistré. */
    double bps() {
        // Elapsed time is floored at one second and the rate at 50,000 B/s. Example: 100,000 bytes
        // after 10 s gives 10,000 B/s, raised to 50,000, so keptMs reports 2,000 ms. Above the
        // floor, keptMs simply equals the elapsed time.
        long dt = Math.max(1000, System.currentTimeMillis() - startedAt);
        return Math.max(50_000, written * 1000.0 / dt);
    }

    /** Durée enregistrée sur laquelle on peut remonter en arrière, en ms. */
    long keptMs() { return (long) (written * 1000.0 / bps()); }

    private void run() {
        int attempt = 0;
        try (FileOutputStream out = new FileOutputStream(file)) {
            byte[] buf = new byte[65536];
            // HTTP errors, I/O failures and normal stream ends all count; after the sixth, the
            // loop exits and done is set.
            while (!stopped && attempt < 6) {
                try {
                    conn = (HttpURLConnection) new URL(url).openConnection();
                    conn.setInstanceFollowRedirects(true);
                    conn.setConnectTimeout(15000);
                    conn.setReadTimeout(20000);
                    conn.setRequestProperty("User-Agent", Net.ua());
                    int code = conn.getResponseCode();
                    if (code >= 400) {
                        error = "HTTP " + code;
                        attempt++;
                        // The back-off grows with each try: 1.5 s, then 3 s, and so on. The
                        // finally block still disconnects before continue loops.
                        Thread.sleep(1500L * attempt);
                        continue;
                    }
                    try (InputStream in = conn.getInputStream()) {
                        int n;
                        // A read of 0 or -1 ends this chunk loop, which is then treated as a
                        // finished stream.
                        while (!stopped && (n = in.read(buf)) > 0) {
                            out.write(buf, 0, n);
                            synchronized (lock) {
                                written += n;
                                lock.notifyAll();
                            }
                            if (written > MAX_BYTES || System.currentTimeMillis() - startedAt > MAX_MS) {
                                stopped = true;       // limite atteinte : on libère la connexion
                                Cfg.log("pause du direct : limite atteinte");
                                break;
                            }
                        }
                    }
                    // Flux terminé : on se reconnecte après une courte pause.
                    if (!stopped) {
                        attempt++;
                        Thread.sleep(800L);
                    }
                } catch (InterruptedException e) {
                    // Interruption comes from stop() or from sleeping during shutdown, and it ends
                    // recording.
                    break;
                } catch (IOException e) {
                    // stop() disconnecting the connection makes the read throw; when stopped is
                    // set, the loop exits without storing an error.
                    if (stopped) break;
                    error = String.valueOf(e.getMessage());
                    attempt++;
                    try { Thread.sleep(1000L * attempt); } catch (InterruptedException ie) { break; }
                } finally {
                    try { if (conn != null) conn.disconnect(); } catch (Exception ignored) {}
                }
            }
        } catch (Exception e) {
            error = String.valueOf(e.getMessage());
            Cfg.log("pause du direct : " + e);
        } finally {
            // done is set in finally, so readers blocked in Source.read are released even when
            // recording failed.
            done = true;
            synchronized (lock) { lock.notifyAll(); }
        }
    }

    void stop() {
        stopped = true;
        try { if (conn != null) conn.disconnect(); } catch (Exception ignored) {}
        if (th != null) th.interrupt();
        synchronized (lock) { lock.notifyAll(); }
        // On laisse le flux se fermer, puis on supprime le fichier.
        new Thread(() -> {
            try { Thread.sleep(1500); } catch (InterruptedException ignored) {}
            file.delete();
        }).start();
    }

    /**
     * Source ExoPlayer : lit le fichier tant qu'il s'enrichit. Ne renvoie -1 (fin) que quand
     * l'enregistrement est terminé ET entièrement lu. ExoPlayer croit donc à un long média local ;
     * le seek par octets lui permet de sauter en avant/arrière instantanément.
     */
    final class Source extends BaseDataSource {
        private RandomAccessFile raf;
        private long pos;
        private Uri uri;
        private boolean closed;

        Source() { super(false); }

        @Override public long open(DataSpec spec) throws IOException {
            uri = spec.uri;
            transferInitializing(spec);
            // Each open() takes a fresh read handle; the writer keeps its own stream.
            raf = new RandomAccessFile(file, "r");
            long off = 0;
            // The optional "off" query parameter shifts the start; if it is missing or unparsable,
            // it counts as 0. Example: off=1000 with position 500 gives pos 1500.
            try { off = Long.parseLong(spec.uri.getQueryParameter("off")); } catch (Exception ignored) {}
            pos = Math.max(0, off + spec.position);
            closed = false;
            transferStarted(spec);
            return -1L;   // longueur inconnue : on continue d'enregistrer
        }

        @Override public int read(byte[] buf, int offset, int len) throws IOException {
            if (len == 0) return 0;
            synchronized (lock) {
                // The 250 ms wait slices let the loop re-check its conditions even if a notify is
                // missed. It exits when data exists past pos, when the source is closed, or when
                // recording is done.
                while (!closed && pos >= written && !done) {
                    try { lock.wait(250); } catch (InterruptedException e) { throw new InterruptedIOException(); }
                }
            }
            if (closed) return -1;
            long avail = written - pos;
            // This is only reached with nothing to read once done is set, which means end of
            // input.
            if (avail <= 0) return -1;
            raf.seek(pos);
            int n = raf.read(buf, offset, (int) Math.min(len, avail));
            if (n <= 0) return -1;
            pos += n;
            bytesTransferred(n);
            return n;
        }

        long pos() { return pos; }

        @Override public Uri getUri() { return uri; }

        @Override public void close() throws IOException {
            // closed is set before notifying, so a read blocked on another thread wakes and
            // returns -1.
            closed = true;
            synchronized (lock) { lock.notifyAll(); }
            // Nulling raf makes a repeated close() skip transferEnded().
            if (raf != null) { raf.close(); raf = null; transferEnded(); }
        }
    }
}
