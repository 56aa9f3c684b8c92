// Stands in for DNS of the https hosts that Drive.java and OpenSubs.java call: sends them to local http stand-in servers, in this JVM only.
package standin;

import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

/**
 * install sets (once per JVM) a URLStreamHandlerFactory whose "https" handler opens
 * http://127.0.0.1:&lt;port&gt;&lt;path?query&gt; for a mapped host, and the JDK's own https handler for any
 * other host. The map lives in system properties "standin.host.&lt;host&gt;", so it is shared by every
 * class loader (Robolectric's sandbox included). No JVM flag is needed.
 */
public final class HostMap {
    private HostMap() {}

    /** Installs the handler if needed and maps the Google hosts to drivePort, OpenSubtitles' to subsPort (0: leave as is). */
    public static synchronized void install(int drivePort, int subsPort) throws Exception {
        if (System.getProperty("standin.hostmap") == null) {
            URL jdk = new URL("https://localhost/");   // garde le gestionnaire https du JDK
            URL.setURLStreamHandlerFactory(p -> !"https".equals(p) ? null : new URLStreamHandler() {
                @Override protected URLConnection openConnection(URL u) throws java.io.IOException { return openConnection(u, null); }
                @Override protected URLConnection openConnection(URL u, Proxy px) throws java.io.IOException {
                    String port = System.getProperty("standin.host." + u.getHost());
                    if (port != null) return new URL("http", "127.0.0.1", Integer.parseInt(port), u.getFile()).openConnection(Proxy.NO_PROXY);
                    URL d = new URL(jdk, u.toString());     // même protocole : hérite du gestionnaire de jdk
                    return px == null ? d.openConnection() : d.openConnection(px);
                }
                @Override protected int getDefaultPort() { return 443; }
            });
            System.setProperty("standin.hostmap", "1");
        }
        if (drivePort > 0) for (String h : new String[]{"www.googleapis.com", "oauth2.googleapis.com", "openidconnect.googleapis.com"}) map(h, drivePort);
        if (subsPort > 0) map("api.opensubtitles.com", subsPort);
    }

    /** Sends https://host/... to http://127.0.0.1:port/...; port 0 removes the mapping. */
    public static void map(String host, int port) {
        if (port > 0) System.setProperty("standin.host." + host, String.valueOf(port));
        else System.clearProperty("standin.host." + host);
    }
}
