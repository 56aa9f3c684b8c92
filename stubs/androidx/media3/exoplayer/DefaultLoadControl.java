// Stand-in for androidx.media3 (no renderer).
package androidx.media3.exoplayer;

public final class DefaultLoadControl {
    public static final class Builder {
        public Builder setBufferDurationsMs(int minBufferMs, int maxBufferMs, int bufferForPlaybackMs, int bufferForPlaybackAfterRebufferMs) { return this; }
        public Builder setTargetBufferBytes(int bytes) { return this; }
        public Builder setPrioritizeTimeOverSizeThresholds(boolean b) { return this; }
        public DefaultLoadControl build() { return new DefaultLoadControl(); }
    }
}
