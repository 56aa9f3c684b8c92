// Stand-in for androidx.media3 (no renderer).
package androidx.media3.exoplayer.mediacodec;

import java.util.Collections;
import java.util.List;

public final class MediaCodecUtil {
    // Sans moteur de rendu, aucun décodeur.
    public static List<MediaCodecInfo> getDecoderInfos(String mimeType, boolean secure, boolean tunneling) { return Collections.emptyList(); }
}
