// Stand-in for androidx.media3 (no renderer).
package androidx.media3.common;

public final class AudioAttributes {
    public int usage, contentType;

    public static final class Builder {
        private final AudioAttributes a = new AudioAttributes();
        public Builder setUsage(int u) { a.usage = u; return this; }
        public Builder setContentType(int t) { a.contentType = t; return this; }
        /**
         * Returns one shared mutable instance, unlike media3, which builds a new object.
         */
        public AudioAttributes build() { return a; }
    }
}
