// Stand-in for androidx.media3 (no renderer).
package androidx.media3.common;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class TrackSelectionParameters implements Cloneable {
    public static final TrackSelectionParameters DEFAULT = new TrackSelectionParameters();
    /**
     * The map and set are public and mutable here, while media3 exposes immutable collections, so
     * writes through a built object are possible.
     */
    public Map<TrackGroup, TrackSelectionOverride> overrides = new HashMap<>();
    public Set<Integer> disabledTrackTypes = new HashSet<>();
    public String preferredAudioLanguage, preferredTextLanguage;
    public int preferredAudioRoleFlags, maxVideoWidth = Integer.MAX_VALUE, maxVideoHeight = Integer.MAX_VALUE;
    public boolean forceLowestBitrate, selectUndeterminedTextLanguage;

    private TrackSelectionParameters() {}

    private TrackSelectionParameters copy() {
        try {
            TrackSelectionParameters c = (TrackSelectionParameters) clone();
            c.overrides = new HashMap<>(overrides); c.disabledTrackTypes = new HashSet<>(disabledTrackTypes);
            return c;
        } catch (CloneNotSupportedException e) { throw new AssertionError(e); }
    }

    public Builder buildUpon() { return new Builder(copy()); }

    public static class Builder {
        private final TrackSelectionParameters p;
        /**
         * A builder comes only from buildUpon, while media3 also offers public Builder
         * constructors.
         */
        private Builder(TrackSelectionParameters p) { this.p = p; }
        public Builder clearOverrides() { p.overrides.clear(); return this; }
        public Builder clearOverridesOfType(int type) { p.overrides.values().removeIf(o -> o.getType() == type); return this; }
        public Builder setOverrideForType(TrackSelectionOverride o) { clearOverridesOfType(o.getType()); p.overrides.put(o.mediaTrackGroup, o); return this; }
        public Builder setTrackTypeDisabled(int type, boolean off) { if (off) p.disabledTrackTypes.add(type); else p.disabledTrackTypes.remove(type); return this; }
        public Builder setPreferredAudioLanguage(String l) { p.preferredAudioLanguage = l; return this; }
        public Builder setPreferredTextLanguage(String l) { p.preferredTextLanguage = l; return this; }
        public Builder setPreferredAudioRoleFlags(int f) { p.preferredAudioRoleFlags = f; return this; }
        public Builder setSelectUndeterminedTextLanguage(boolean b) { p.selectUndeterminedTextLanguage = b; return this; }
        public Builder setForceLowestBitrate(boolean b) { p.forceLowestBitrate = b; return this; }
        public Builder setMaxVideoSize(int w, int h) { p.maxVideoWidth = w; p.maxVideoHeight = h; return this; }
        public Builder clearVideoSizeConstraints() { return setMaxVideoSize(Integer.MAX_VALUE, Integer.MAX_VALUE); }
        public TrackSelectionParameters build() { return p.copy(); }
    }
}
