// Stand-in for androidx.media3 (no renderer).
package androidx.media3.datasource;

import android.net.Uri;

public final class DataSpec {
    public final Uri uri;
    public final long position;

    public DataSpec(Uri uri) { this.uri = uri; position = 0; }
}
