// Stand-in for androidx.media3 (no renderer).
package androidx.media3.common;

/**
 * Equality is object identity here, unlike media3's value equality.
 */
public final class TrackGroup {
    public final int type, length;
    private final Format[] formats;

    public TrackGroup(int type, Format... formats) { this.type = type; this.formats = formats; length = formats.length; }

    public Format getFormat(int i) { return formats[i]; }
}
