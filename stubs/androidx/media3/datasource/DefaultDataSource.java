// Stand-in for androidx.media3 (no renderer).
package androidx.media3.datasource;

import android.content.Context;
import android.net.Uri;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class DefaultDataSource implements DataSource {
    private final DataSource up;
    private DataSource d;
    private InputStream in;
    private Uri uri;

    private DefaultDataSource(DataSource up) { this.up = up; }

    // http(s) par la source réseau configurée ; le reste est un fichier local.
    @Override public long open(DataSpec s) throws IOException {
        uri = s.uri;
        // Any other scheme is opened as a file path with unknown length; media3 also handles
        // asset, content, data and raw resource URIs.
        if (String.valueOf(uri.getScheme()).toLowerCase().startsWith("http")) return (d = up).open(s);
        in = new FileInputStream(uri.getPath());
        return -1;
    }

    @Override public int read(byte[] b, int off, int len) throws IOException { return d != null ? d.read(b, off, len) : in.read(b, off, len); }

    @Override public Uri getUri() { return d != null ? d.getUri() : uri; }

    @Override public void close() throws IOException { if (d != null) d.close(); if (in != null) in.close(); }

    public static final class Factory implements DataSource.Factory {
        private final DataSource.Factory up;
        public Factory(Context c, DataSource.Factory upstream) { up = upstream; }
        @Override public DefaultDataSource createDataSource() { return new DefaultDataSource(up.createDataSource()); }
    }
}
