// Stand-in for androidx.media3 (no renderer).
package androidx.media3.common;

import android.net.Uri;

import java.util.Collections;
import java.util.List;

public final class MediaItem {
    public final LocalConfiguration localConfiguration;
    public final LiveConfiguration liveConfiguration;
    public final MediaMetadata mediaMetadata;

    /**
     * Unlike media3, localConfiguration is built even when no URI was set, and an unset live
     * configuration or metadata stays null instead of the library's UNSET and EMPTY defaults.
     */
    private MediaItem(Builder b) {
        localConfiguration = new LocalConfiguration(b.uri, b.mime, b.subs);
        liveConfiguration = b.live; mediaMetadata = b.meta;
    }

    public static MediaItem fromUri(String u) { return new Builder().setUri(u).build(); }
    public static MediaItem fromUri(Uri u) { return new Builder().setUri(u).build(); }

    public Builder buildUpon() {
        Builder b = new Builder();
        b.uri = localConfiguration.uri; b.mime = localConfiguration.mimeType; b.subs = localConfiguration.subtitleConfigurations;
        b.live = liveConfiguration; b.meta = mediaMetadata;
        return b;
    }

    public static final class LocalConfiguration {
        public final Uri uri;
        public final String mimeType;
        public final List<SubtitleConfiguration> subtitleConfigurations;
        LocalConfiguration(Uri u, String m, List<SubtitleConfiguration> s) { uri = u; mimeType = m; subtitleConfigurations = s; }
    }

    public static final class Builder {
        private Uri uri;
        private String mime;
        private List<SubtitleConfiguration> subs = Collections.emptyList();
        private LiveConfiguration live;
        private MediaMetadata meta;
        public Builder setUri(String u) { return setUri(Uri.parse(u)); }
        public Builder setUri(Uri u) { uri = u; return this; }
        public Builder setMimeType(String m) { mime = m; return this; }
        public Builder setLiveConfiguration(LiveConfiguration l) { live = l; return this; }
        public Builder setMediaMetadata(MediaMetadata m) { meta = m; return this; }
        public Builder setSubtitleConfigurations(List<SubtitleConfiguration> s) { subs = s; return this; }
        public MediaItem build() { return new MediaItem(this); }
    }

    public static final class LiveConfiguration {
        public long targetOffsetMs = C.TIME_UNSET;
        public float maxPlaybackSpeed = C.RATE_UNSET;

        public static final class Builder {
            private final LiveConfiguration c = new LiveConfiguration();
            public Builder setTargetOffsetMs(long ms) { c.targetOffsetMs = ms; return this; }
            public Builder setMaxPlaybackSpeed(float s) { c.maxPlaybackSpeed = s; return this; }
            /**
             * Returns the same mutable instance on each call, unlike media3.
             */
            public LiveConfiguration build() { return c; }
        }
    }

    public static final class SubtitleConfiguration {
        public Uri uri;
        public String mimeType, language, label;
        public int selectionFlags;

        public static final class Builder {
            private final SubtitleConfiguration c = new SubtitleConfiguration();
            public Builder(Uri u) { c.uri = u; }
            public Builder setMimeType(String m) { c.mimeType = m; return this; }
            public Builder setLanguage(String l) { c.language = l; return this; }
            public Builder setLabel(String l) { c.label = l; return this; }
            public Builder setSelectionFlags(int f) { c.selectionFlags = f; return this; }
            /**
             * Returns the same mutable instance on each call, unlike media3.
             */
            public SubtitleConfiguration build() { return c; }
        }
    }
}
