// Stand-in for androidx.media3 (no renderer).
package androidx.media3.ui;

import android.content.Context;
import android.widget.FrameLayout;

public final class SubtitleView extends FrameLayout {
    public static final float DEFAULT_TEXT_SIZE_FRACTION = 0.0533f;
    private boolean embeddedStyles = true;
    private CaptionStyleCompat style;
    private float textSize;

    public SubtitleView(Context c) { super(c); }

    public void setApplyEmbeddedStyles(boolean b) { embeddedStyles = b; }
    public void setStyle(CaptionStyleCompat s) { style = s; }
    /**
     * Only stored; this stub draws no cues.
     */
    public void setFractionalTextSize(float f) { textSize = f; }
}
