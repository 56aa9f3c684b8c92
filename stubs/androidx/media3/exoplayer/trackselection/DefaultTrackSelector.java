// Stand-in for androidx.media3 (no renderer).
package androidx.media3.exoplayer.trackselection;

import android.content.Context;

import androidx.media3.common.TrackSelectionParameters;

public final class DefaultTrackSelector {
    private TrackSelectionParameters p = TrackSelectionParameters.DEFAULT;

    /**
     * Context is ignored; media3 sizes the default viewport from it.
     */
    public DefaultTrackSelector(Context c) {}

    public TrackSelectionParameters getParameters() { return p; }
    public TrackSelectionParameters.Builder buildUponParameters() { return p.buildUpon(); }
    public void setParameters(TrackSelectionParameters.Builder b) { p = b.build(); }
    public void setParameters(TrackSelectionParameters q) { p = q; }
}
