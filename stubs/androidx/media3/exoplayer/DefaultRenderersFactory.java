// Stand-in for androidx.media3 (no renderer).
package androidx.media3.exoplayer;

import android.content.Context;

import androidx.media3.exoplayer.mediacodec.MediaCodecSelector;

public class DefaultRenderersFactory {
    public static final int EXTENSION_RENDERER_MODE_ON = 1;

    public DefaultRenderersFactory(Context c) {}

    /**
     * Setters ignore their arguments; media3 applies them when building renderers.
     */
    public DefaultRenderersFactory setExtensionRendererMode(int mode) { return this; }
    public DefaultRenderersFactory setEnableDecoderFallback(boolean b) { return this; }
    public DefaultRenderersFactory setMediaCodecSelector(MediaCodecSelector s) { return this; }
}
