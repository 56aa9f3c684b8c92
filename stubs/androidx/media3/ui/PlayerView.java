// Stand-in for androidx.media3 (no renderer).
package androidx.media3.ui;

import android.content.Context;
import android.widget.FrameLayout;

import androidx.media3.common.Player;

public class PlayerView extends FrameLayout {
    public static final int SHOW_BUFFERING_ALWAYS = 2;

    public interface ControllerVisibilityListener { void onVisibilityChanged(int visibility); }

    private final SubtitleView subtitles;
    private Player player;
    private ControllerVisibilityListener visListener;
    private boolean useController = true, shown, autoShow = true, keepContent, subtitleButton, next = true, previous = true, fastForward = true, rewind = true;
    private int resizeMode, shutterColor, showBuffering, timeoutMs = 5000;

    public PlayerView(Context c) { super(c); addView(subtitles = new SubtitleView(c)); }

    /**
     * Only keeps the player, and the setters below only store their values, whereas media3 renders
     * video and applies them to its views.
     */
    public void setPlayer(Player p) { player = p; }
    public SubtitleView getSubtitleView() { return subtitles; }
    public void setResizeMode(int m) { resizeMode = m; }
    public void setShutterBackgroundColor(int c) { shutterColor = c; }
    public void setShowBuffering(int m) { showBuffering = m; }
    public void setKeepContentOnPlayerReset(boolean b) { keepContent = b; }
    public void setControllerShowTimeoutMs(int ms) { timeoutMs = ms; }
    public void setControllerAutoShow(boolean b) { autoShow = b; }
    public void setShowSubtitleButton(boolean b) { subtitleButton = b; }
    public void setShowNextButton(boolean b) { next = b; }
    public void setShowPreviousButton(boolean b) { previous = b; }
    public void setShowFastForwardButton(boolean b) { fastForward = b; }
    public void setShowRewindButton(boolean b) { rewind = b; }
    public void setControllerVisibilityListener(ControllerVisibilityListener l) { visListener = l; }
    public void setUseController(boolean b) { useController = b; if (!b) hideController(); }
    public void showController() { controller(useController); }
    public void hideController() { controller(false); }
    public boolean isControllerFullyVisible() { return shown; }

    private final Runnable autoHide = this::hideController;

    // Commandes affichées : cachées d'elles-mêmes après le délai (relancé à chaque affichage).
    private void controller(boolean v) {
        // No controls are drawn; only the shown flag and the visibility listener change.
        removeCallbacks(autoHide);
        if (v && timeoutMs > 0) postDelayed(autoHide, timeoutMs);
        if (v == shown) return;
        shown = v;
        if (visListener != null) visListener.onVisibilityChanged(v ? VISIBLE : GONE);
    }
}
