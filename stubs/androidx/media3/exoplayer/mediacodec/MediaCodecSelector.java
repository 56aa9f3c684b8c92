// Stand-in for androidx.media3 (no renderer).
package androidx.media3.exoplayer.mediacodec;

import java.util.List;

public interface MediaCodecSelector {
    /**
     * No DecoderQueryException here, unlike media3.
     */
    List<MediaCodecInfo> getDecoderInfos(String mimeType, boolean requiresSecureDecoder, boolean requiresTunnelingDecoder);
}
