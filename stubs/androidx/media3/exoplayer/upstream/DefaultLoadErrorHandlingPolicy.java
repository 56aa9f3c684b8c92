// Stand-in for androidx.media3 (no renderer).
package androidx.media3.exoplayer.upstream;

public class DefaultLoadErrorHandlingPolicy {
    public DefaultLoadErrorHandlingPolicy(int minimumLoadableRetryCount) {}
}
