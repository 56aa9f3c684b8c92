// Stand-in for androidx.media3 (no renderer).
package androidx.media3.common;

public final class MimeTypes {
    public static final String APPLICATION_M3U8 = "application/x-mpegURL", VIDEO_MP2T = "video/mp2t",
            TEXT_VTT = "text/vtt", TEXT_SSA = "text/x-ssa", APPLICATION_SUBRIP = "application/x-subrip";
}
