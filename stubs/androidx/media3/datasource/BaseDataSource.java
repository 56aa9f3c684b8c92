// Stand-in for androidx.media3 (no renderer).
package androidx.media3.datasource;

public abstract class BaseDataSource implements DataSource {
    protected BaseDataSource(boolean isNetwork) {}

    /**
     * Empty here; media3 notifies added transfer listeners.
     */
    protected final void transferInitializing(DataSpec dataSpec) {}
    protected final void transferStarted(DataSpec dataSpec) {}
    protected final void bytesTransferred(int bytes) {}
    protected final void transferEnded() {}
}
