// Stand-in for androidx.media3 (no renderer).
package androidx.media3.common;

import java.util.Collections;
import java.util.List;

/**
 * Equality is object identity here, unlike media3's value equality.
 */
public final class TrackSelectionOverride {
    public final TrackGroup mediaTrackGroup;
    public final List<Integer> trackIndices;

    public TrackSelectionOverride(TrackGroup g, int trackIndex) { mediaTrackGroup = g; trackIndices = Collections.singletonList(trackIndex); }

    public int getType() { return mediaTrackGroup.type; }
}
