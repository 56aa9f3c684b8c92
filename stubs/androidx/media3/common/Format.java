// Stand-in for androidx.media3 (no renderer).
package androidx.media3.common;

/**
 * Fields are public and mutable here, while media3 uses Format.Builder.
 */
public final class Format {
    public static final int NO_VALUE = -1;
    public String sampleMimeType, codecs, language;
    public int width = NO_VALUE, height = NO_VALUE, bitrate = NO_VALUE, channelCount = NO_VALUE, sampleRate = NO_VALUE;
    public float frameRate = NO_VALUE;
    public ColorInfo colorInfo;
}
