// Stand-in for androidx.media3 (no renderer).
package androidx.media3.ui;

import android.graphics.Typeface;

/**
 * Lacks media3's DEFAULT and createFromCaptionStyle.
 */
public final class CaptionStyleCompat {
    public static final int EDGE_TYPE_DROP_SHADOW = 2;
    public final int foregroundColor, backgroundColor, windowColor, edgeType, edgeColor;
    public final Typeface typeface;

    public CaptionStyleCompat(int foregroundColor, int backgroundColor, int windowColor, int edgeType, int edgeColor, Typeface typeface) {
        this.foregroundColor = foregroundColor; this.backgroundColor = backgroundColor; this.windowColor = windowColor;
        this.edgeType = edgeType; this.edgeColor = edgeColor; this.typeface = typeface;
    }
}
