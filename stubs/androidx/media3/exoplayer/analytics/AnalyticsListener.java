// Stand-in for androidx.media3 (no renderer).
package androidx.media3.exoplayer.analytics;

public interface AnalyticsListener {
    /**
     * Empty here; media3's EventTime carries timing fields.
     */
    final class EventTime {}

    default void onVideoDecoderInitialized(EventTime t, String decoderName, long initializedTimestampMs, long initializationDurationMs) {}
    default void onDroppedVideoFrames(EventTime t, int droppedFrames, long elapsedMs) {}
}
