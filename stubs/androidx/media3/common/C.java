// Stand-in for androidx.media3 (no renderer).
package androidx.media3.common;

/**
 * Only some library constants, each at its library value.
 */
public final class C {
    public static final long TIME_UNSET = Long.MIN_VALUE + 1;
    public static final float RATE_UNSET = -Float.MAX_VALUE;
    public static final int USAGE_MEDIA = 1, AUDIO_CONTENT_TYPE_MOVIE = 3, AUDIO_SESSION_ID_UNSET = 0;
    public static final int TRACK_TYPE_AUDIO = 1, TRACK_TYPE_VIDEO = 2, TRACK_TYPE_TEXT = 3;
    public static final int SELECTION_FLAG_DEFAULT = 1, SELECTION_FLAG_FORCED = 2, ROLE_FLAG_DESCRIBES_VIDEO = 1 << 9;
    public static final int COLOR_TRANSFER_SDR = 3;
}
