// Stand-in for androidx.media3 (no renderer).
package androidx.media3.ui;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * No aspect-ratio sizing, unlike media3.
 */
public final class AspectRatioFrameLayout extends FrameLayout {
    public static final int RESIZE_MODE_FIT = 0, RESIZE_MODE_FILL = 3, RESIZE_MODE_ZOOM = 4;

    public AspectRatioFrameLayout(Context c) { super(c); }
}
