// Stand-in for androidx.media3 (no renderer).
package androidx.media3.exoplayer.mediacodec;

public final class MediaCodecInfo {
    public boolean softwareOnly;
}
