// Stand-in for androidx.media3 (no renderer).
package androidx.media3.extractor.ts;

public final class DefaultTsPayloadReaderFactory {
    public static final int FLAG_ALLOW_NON_IDR_KEYFRAMES = 1, FLAG_DETECT_ACCESS_UNITS = 1 << 3;
}
