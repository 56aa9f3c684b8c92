// Stand-in for androidx.media3 (no renderer).
package androidx.media3.exoplayer;

public final class DefaultLoadControl {
    final int maxBufferMs;   // avance de lecture au plus, que suit ExoPlayer

    private DefaultLoadControl(int max) { maxBufferMs = max; }

    public static final class Builder {
        private int max = 50000;
        /**
         * Keeps only maxBufferMs; media3 also applies the other three thresholds.
         */
        public Builder setBufferDurationsMs(int minBufferMs, int maxBufferMs, int bufferForPlaybackMs, int bufferForPlaybackAfterRebufferMs) { max = maxBufferMs; return this; }
        public Builder setTargetBufferBytes(int bytes) { return this; }
        public Builder setPrioritizeTimeOverSizeThresholds(boolean b) { return this; }
        public DefaultLoadControl build() { return new DefaultLoadControl(max); }
    }
}
