// Stand-in for androidx.media3 (no renderer).
package androidx.media3.common;

public final class MediaMetadata {
    public CharSequence title;

    public static final class Builder {
        private final MediaMetadata m = new MediaMetadata();
        public Builder setTitle(CharSequence t) { m.title = t; return this; }
        /**
         * Returns one shared mutable instance, unlike media3.
         */
        public MediaMetadata build() { return m; }
    }
}
