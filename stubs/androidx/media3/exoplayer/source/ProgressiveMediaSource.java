// Stand-in for androidx.media3 (no renderer).
package androidx.media3.exoplayer.source;

import androidx.media3.common.MediaItem;
import androidx.media3.datasource.DataSource;
import androidx.media3.extractor.DefaultExtractorsFactory;

public final class ProgressiveMediaSource {
    public final DataSource.Factory dataSourceFactory;
    private final MediaItem item;

    private ProgressiveMediaSource(DataSource.Factory f, MediaItem m) { dataSourceFactory = f; item = m; }

    public MediaItem getMediaItem() { return item; }

    public static final class Factory {
        private final DataSource.Factory f;
        /**
         * The extractors factory is ignored; media3 uses it to parse the stream.
         */
        public Factory(DataSource.Factory f, DefaultExtractorsFactory e) { this.f = f; }
        public ProgressiveMediaSource createMediaSource(MediaItem m) { return new ProgressiveMediaSource(f, m); }
    }
}
