// Stand-in for androidx.media3 (no renderer).
package androidx.media3.exoplayer.source;

import androidx.media3.common.MediaItem;
import androidx.media3.datasource.DataSource;
import androidx.media3.exoplayer.upstream.DefaultLoadErrorHandlingPolicy;
import androidx.media3.extractor.DefaultExtractorsFactory;

public final class DefaultMediaSourceFactory {
    private final ProgressiveMediaSource.Factory f;

    public DefaultMediaSourceFactory(DataSource.Factory d, DefaultExtractorsFactory e) { f = new ProgressiveMediaSource.Factory(d, e); }

    public DefaultMediaSourceFactory setLoadErrorHandlingPolicy(DefaultLoadErrorHandlingPolicy p) { return this; }

    /**
     * Always progressive; media3 picks HLS, DASH or SmoothStreaming sources by type.
     */
    public ProgressiveMediaSource createMediaSource(MediaItem m) { return f.createMediaSource(m); }
}
