// Stand-in for androidx.media3 (no renderer).
package androidx.media3.datasource;

import android.net.Uri;

import java.io.IOException;

/**
 * Unlike media3, declares no addTransferListener method.
 */
public interface DataSource {
    long open(DataSpec dataSpec) throws IOException;
    int read(byte[] buffer, int offset, int length) throws IOException;
    Uri getUri();
    void close() throws IOException;

    interface Factory { DataSource createDataSource(); }
}
