// Shared HTTP plumbing (JDK com.sun.net.httpserver on 127.0.0.1) of the stand-in servers DriveServer, OpenSubsServer and PortalServer.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

abstract class Srv {
    File dir;
    private HttpServer srv;

    /** Serves dir (created if needed) on a free port of 127.0.0.1; returns the port. */
    public synchronized int start(File dir) throws Exception {
        dir.mkdirs();
        this.dir = dir;
        srv = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        srv.createContext("/", x -> {
            try { handle(x, x.getRequestURI().getPath(), query(x)); }
            catch (Exception e) { send(x, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8)); }
            finally { x.close(); }
        });
        srv.start();
        return srv.getAddress().getPort();
    }

    public synchronized void stop() { if (srv != null) srv.stop(0); srv = null; }

    abstract void handle(HttpExchange x, String path, Map<String, String> q) throws Exception;

    static Map<String, String> query(HttpExchange x) throws Exception {
        Map<String, String> m = new HashMap<>();
        String s = x.getRequestURI().getRawQuery();
        if (s != null) for (String kv : s.split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) m.put(URLDecoder.decode(kv.substring(0, i), "UTF-8"), URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
        }
        return m;
    }

    static void send(HttpExchange x, int code, String type, byte[] b) throws java.io.IOException {
        if (type != null) x.getResponseHeaders().set("Content-Type", type);
        x.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
        if (b.length > 0) x.getResponseBody().write(b);
    }

    static void json(HttpExchange x, int code, Object o) throws java.io.IOException {
        send(x, code, "application/json; charset=UTF-8", o.toString().getBytes(StandardCharsets.UTF_8));
    }
}
