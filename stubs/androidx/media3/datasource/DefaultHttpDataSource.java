// Stand-in for androidx.media3 (no renderer).
package androidx.media3.datasource;

import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public final class DefaultHttpDataSource implements HttpDataSource {
    private final Factory f;
    private volatile HttpURLConnection conn;
    private InputStream in;
    private Uri uri;

    private DefaultHttpDataSource(Factory f) { this.f = f; }

    @Override public long open(DataSpec s) throws IOException {
        // The DataSpec position is ignored and no Range header is sent, unlike media3.
        URL u = new URL(s.uri.toString());
        for (int i = 0; ; i++) {
            HttpURLConnection c = conn = (HttpURLConnection) u.openConnection();
            c.setConnectTimeout(f.connectMs); c.setReadTimeout(f.readMs);
            if (f.ua != null) c.setRequestProperty("User-Agent", f.ua);
            int code = c.getResponseCode();
            String to = c.getHeaderField("Location");
            // HttpURLConnection suit seul les redirections de même protocole ; les autres ici.
            if (f.cross && code >= 300 && code < 400 && to != null && i < 20) { c.disconnect(); u = new URL(u, to); continue; }
            // Only codes 400 and up fail here; media3 rejects any code outside 200 to 299, so an
            // unfollowed 3xx passes as success in this stub.
            if (code >= 400) { c.disconnect(); throw new InvalidResponseCodeException(code); }
            uri = Uri.parse(u.toString());
            in = c.getInputStream();
            return c.getContentLengthLong();
        }
    }

    @Override public int read(byte[] b, int off, int len) throws IOException { return in.read(b, off, len); }

    @Override public Uri getUri() { return uri; }

    @Override public void close() { HttpURLConnection c = conn; conn = null; if (c != null) c.disconnect(); }

    public static final class Factory implements DataSource.Factory {
        private String ua;
        private boolean cross;
        private int connectMs = 8000, readMs = 8000;
        public Factory setUserAgent(String s) { ua = s; return this; }
        public Factory setAllowCrossProtocolRedirects(boolean b) { cross = b; return this; }
        public Factory setConnectTimeoutMs(int ms) { connectMs = ms; return this; }
        public Factory setReadTimeoutMs(int ms) { readMs = ms; return this; }
        @Override public DefaultHttpDataSource createDataSource() { return new DefaultHttpDataSource(this); }
    }
}
