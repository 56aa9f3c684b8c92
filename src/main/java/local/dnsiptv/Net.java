/*
 * Holds the app's HTTP identity. ua() turns the "ua" setting into a user-agent string.
 * applyProxy() installs a process-wide ProxySelector from the proxy settings. open() and get()
 * send that user agent on every request hop. The selector becomes the JVM default, so it affects
 * every later URL connection in the process, and settings only take effect when applyProxy runs
 * again.
 */
package local.dnsiptv;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/**
 * Identité réseau commune : user-agent réglable, proxy et ouverture HTTP
 * avec redirections suivies à la main.
 */
final class Net {

    private Net() {
    }

    /**
     * Default user agent, returned when the setting is empty or names no recognised profile.
     */
    static final String UA_CHROME =
        "Mozilla/5.0 (Linux; Android 12; TV) AppleWebKit/537.36 "
            + "(KHTML, like Gecko) Chrome/126.0 Safari/537.36";
    // User-Agent d'un navigateur desktop Windows.
    static final String UA_WEB =
        "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 "
            + "(KHTML, like Gecko) Chrome/130.0 Safari/537.36";

    /**
     * A "custom" choice with a blank custom string falls through the other checks to UA_CHROME.
     */
    static String ua() {
        String s = Cfg.str("ua");
        if ("custom".equals(s) && Cfg.str("uaCustom").trim().length() > 0) {
            return Cfg.str("uaCustom").trim();
        }
        if ("vlc".equals(s)) return "VLC/3.0.20 LibVLC/3.0.20";
        if ("kodi".equals(s)) return "Kodi/21.0 (Linux; Android 12) App_Bitness/64 Version/21.0";
        if ("smarters".equals(s)) return "IPTVSmartersPro";
        if ("okhttp".equals(s)) return "okhttp/4.12.0";
        return UA_CHROME;
    }

    // Proxy : "direct"/"none" = aucun proxy, "custom"/"manual" = hôte configuré,
    //         sinon proxy du système.
    private static java.net.ProxySelector sysSel;

    static synchronized void applyProxy() {
        try {
            // The selector found on the first call is remembered, so system mode can restore it
            // after this method has replaced the default.
            if (sysSel == null) sysSel = java.net.ProxySelector.getDefault();
            String mode = Cfg.str("proxyMode");
            String host = Cfg.str("proxyHost").trim();
            // A custom or manual mode with a blank host matches neither branch and ends up
            // restoring the system selector.
            if (("custom".equals(mode) || "manual".equals(mode)) && host.length() > 0) {
                // A host without a scheme is treated as HTTP; a scheme starting with "socks"
                // selects a SOCKS proxy, and a missing port becomes 8080, so a bare host name
                // gives an HTTP proxy on port 8080.
                final java.net.URI uri = new java.net.URI(host.contains("://") ? host : "http://" + host);
                final java.net.Proxy px = new java.net.Proxy(
                    (uri.getScheme() != null && uri.getScheme().startsWith("socks"))
                        ? java.net.Proxy.Type.SOCKS : java.net.Proxy.Type.HTTP,
                    new java.net.InetSocketAddress(uri.getHost(), uri.getPort() > 0 ? uri.getPort() : 8080));
                // Exclut localhost : les adresses locales restent en accès direct.
                java.net.ProxySelector.setDefault(new java.net.ProxySelector() {
                    @Override public java.util.List<java.net.Proxy> select(java.net.URI u) {
                        String h = u.getHost();
                        if (h == null || "127.0.0.1".equals(h) || "localhost".equals(h))
                            return java.util.Collections.singletonList(java.net.Proxy.NO_PROXY);
                        return java.util.Collections.singletonList(px);
                    }
                    @Override public void connectFailed(java.net.URI u, java.net.SocketAddress a, java.io.IOException e) { }
                });
            } else if ("direct".equals(mode) || "none".equals(mode)) {
                java.net.ProxySelector.setDefault(new java.net.ProxySelector() {
                    @Override public java.util.List<java.net.Proxy> select(java.net.URI u) {
                        return java.util.Collections.singletonList(java.net.Proxy.NO_PROXY);
                    }
                    @Override public void connectFailed(java.net.URI u, java.net.SocketAddress a, java.io.IOException e) { }
                });
            } else {
                java.net.ProxySelector.setDefault(sysSel); // proxy du système (défaut)
            }
        } catch (Exception e) {
            // On a malformed host the error is only logged, and whichever selector was installed
            // before stays in effect.
            Cfg.log("proxy : " + e);
        }
    }

    /** true si l'utilisateur a choisi un profil de lecteur (au lieu de Chrome). */
    static boolean customUa() {
        String s = Cfg.str("ua");
        // Any non-empty value other than "chrome" counts, including profile names that ua()
        // doesn't recognise.
        return s.length() > 0 && !"chrome".equals(s);
    }

    /**
     * Ouvre une connexion HTTP : redirections suivies à la main (6 au plus),
     * en-têtes Host, Accept-Encoding et Origin de l'appelant ignorés,
     * encodage identité.
     */
    static HttpURLConnection open(String spec, Map<String, String> headers,
        int connMs, int readMs) throws Exception {
        String url = spec;
        // Each pass makes one request, so up to five redirects can be followed; a sixth redirect
        // response ends in the exception below.
        for (int hops = 0; hops < 6; hops++) {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            // Redirects are followed here so the user agent and caller headers go out again on
            // every hop, including http↔https switches that HttpURLConnection won't follow itself.
            c.setInstanceFollowRedirects(false);
            c.setConnectTimeout(connMs);
            c.setReadTimeout(readMs);
            c.setRequestProperty("User-Agent", ua());
            c.setRequestProperty("Accept-Encoding", "identity");
            if (headers != null) {
                for (Map.Entry<String, String> e : headers.entrySet()) {
                    String k = e.getKey();
                    if (k == null) continue;
                    if (k.equalsIgnoreCase("Host")
                        || k.equalsIgnoreCase("Accept-Encoding")
                        || k.equalsIgnoreCase("Origin")) continue; // ignorés
                    c.setRequestProperty(k, e.getValue());
                }
            }
            int code = c.getResponseCode();
            // A 304 is returned like any other response; other 3xx codes need a Location, which
            // may be relative and is resolved against the current URL.
            if (code >= 300 && code < 400 && code != 304) {
                String loc = c.getHeaderField("Location");
                c.disconnect();
                if (loc == null) throw new Exception("redirection sans adresse");
                url = new URL(new URL(url), loc).toString();
                continue;
            }
            // The status has already been read and any code, errors included, is returned; the
            // caller owns the connection and must disconnect it.
            return c;
        }
        throw new Exception("trop de redirections");
    }

    /** GET via {@link #open}, corps lu dans la limite de maxBytes. */
    static byte[] get(String spec, Map<String, String> headers, int maxBytes) throws Exception {
        HttpURLConnection c = open(spec, headers, 12000, 15000);
        try {
            int code = c.getResponseCode();
            // Statuses of 400 and above become an exception, and the finally block disconnects in
            // every case.
            if (code >= 400) throw new Exception("HTTP " + code);
            return Util.readAll(c.getInputStream(), maxBytes);
        } finally {
            c.disconnect();
        }
    }
}
