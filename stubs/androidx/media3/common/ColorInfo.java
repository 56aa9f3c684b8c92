// Stand-in for androidx.media3 (no renderer).
package androidx.media3.common;

public final class ColorInfo {
    public int colorTransfer = Format.NO_VALUE;
}
