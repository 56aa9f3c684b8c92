/*
 * Runs a small HTTP server that lets another device on the network send commands to the app.
 * restart closes any running socket, creates a random token the first time, and starts an accept
 * loop that hands each connection to its own thread. url builds the address to share, including
 * that token. handle rejects requests without the token, serves the remote.html asset at the root,
 * and passes one query value or the POST body to the matching static Fn callback. Those callbacks
 * are assigned from outside this class.
 */
package local.dnsiptv;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Collections;

/**
 * Télécommande à distance : petit serveur HTTP sur toutes les interfaces (réglages remote et
 * remotePort), réservé aux requêtes qui portent le jeton (?t=).
 */
final class RemoteServer {
    interface Fn { void on(String v); }
    /**
     * One callback per path. If a callback is null, its path still answers ok but does nothing.
     */
    static Fn cmd, src, open, search, imp, sub;

    /**
     * The live socket; null or closed means the server is off. restart and url are synchronized on
     * the class, so they read and replace it together.
     */
    private static ServerSocket ss;
    private static Context ctx;

    private RemoteServer() {}

    /** Arrête le serveur en cours puis le relance si le réglage « remote » est actif. */
    static synchronized void restart(Context c) {
        // The application context is kept rather than the given context, so handle can open assets
        // from its own threads.
        ctx = c.getApplicationContext();
        try { if (ss != null) ss.close(); } catch (Exception ignored) {}
        ss = null;
        if (!Cfg.bool("remote")) return;
        if (Cfg.str("remoteToken").isEmpty()) {
            // The 12 random bytes become a 24-character hex token. It is saved in the settings, so
            // it survives later restarts.
            byte[] b = new byte[12];
            new SecureRandom().nextBytes(b);
            StringBuilder sb = new StringBuilder();
            for (byte x : b) sb.append(String.format("%02x", x));
            Cfg.put("remoteToken", sb.toString());
            Cfg.save();
        }
        try {
            // The port comes from remotePort, 47832 by default, with a backlog of 16 pending
            // connections. No bind address is given, so the socket listens on all interfaces.
            final ServerSocket s = new ServerSocket(Cfg.num("remotePort", 47832), 16);
            ss = s;
            Thread t = new Thread(() -> {
                // The loop checks the local socket s, not the field. When a later restart closes
                // it, accept throws, the exception is ignored, and isClosed ends this thread.
                while (!s.isClosed()) {
                    try { Socket k = s.accept(); new Thread(() -> handle(k)).start(); } catch (Exception ignored) {}
                }
            }, "dns-remote");
            t.setDaemon(true);
            t.start();
        } catch (Exception e) { Cfg.log("télécommande impossible : " + e); }
    }

    /** Adresse à ouvrir depuis un autre appareil du réseau, "" si la télécommande est arrêtée. */
    static synchronized String url(Context c) {
        if (ss == null || ss.isClosed()) return "";
        String ip = "127.0.0.1";
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces()))
                for (InetAddress a : Collections.list(ni.getInetAddresses()))
                    if (a instanceof Inet4Address && !a.isLoopbackAddress()) ip = a.getHostAddress();
        } catch (Exception ignored) {}
        return "http://" + ip + ":" + ss.getLocalPort() + "/?t=" + Cfg.str("remoteToken");
    }

    private static void handle(Socket s) {
        try (Socket k = s) {
            // With a 30 s read timeout, a client that sends nothing makes its read fail, and the
            // thread ends.
            k.setSoTimeout(30000);
            BufferedInputStream in = new BufferedInputStream(k.getInputStream());
            OutputStream out = k.getOutputStream();
            LocalServer.Req r = LocalServer.parse(in);
            if (r == null) return;
            // The t query value must equal the stored token exactly; otherwise the reply is an
            // empty 403.
            if (!Cfg.str("remoteToken").equals(r.q("t"))) { LocalServer.send(out, 403, "text/plain", new byte[0], null); return; }
            String body = null;
            if ("POST".equals(r.method)) {
                // The body length comes from content-length, or 0 when that header is missing.
                // readFully then waits for exactly that many bytes.
                byte[] b = new byte[Integer.parseInt(r.h.getOrDefault("content-length", "0"))];
                new DataInputStream(in).readFully(b);
                body = new String(b, StandardCharsets.UTF_8);
            }
            Fn f = null; String v = null;
            switch (r.path) {
                case "/":
                    LocalServer.send(out, 200, Util.mime("remote.html"), Util.readAll(ctx.getAssets().open("web/remote.html"), 0), null);
                    return;
                case "/cmd": f = cmd; v = r.q("c"); break;
                case "/src": f = src; v = r.q("u"); break;
                case "/open": f = open; v = r.q("id"); break;
                case "/search": f = search; v = r.q("q"); break;
                case "/import": f = imp; v = body; break;
                case "/sub": f = sub; v = body; break;
            }
            // v stays null for an unknown path or a missing query value, which gives a 404. A
            // known path with no callback set still answers ok.
            if (v == null) { LocalServer.send(out, 404, "text/plain", new byte[0], null); return; }
            if (f != null) f.on(v);
            LocalServer.send(out, 200, "text/plain", "ok".getBytes(StandardCharsets.UTF_8), null);
        } catch (Exception ignored) {}
    }
}
