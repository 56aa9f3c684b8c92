// Stand-in for androidx.media3 (no renderer).
package androidx.media3.common;

import java.util.Collections;
import java.util.List;

public final class Tracks {
    public static final Tracks EMPTY = new Tracks(Collections.emptyList());
    private final List<Group> groups;

    public Tracks(List<Group> groups) { this.groups = groups; }

    public List<Group> getGroups() { return groups; }

    public static final class Group {
        public final int length;
        private final TrackGroup group;
        private final boolean[] supported, selected;

        /**
         * Array lengths go unchecked here, unlike media3, which checks them against the group's
         * length.
         */
        public Group(TrackGroup g, boolean[] supported, boolean[] selected) { group = g; length = g.length; this.supported = supported; this.selected = selected; }

        public int getType() { return group.type; }
        public TrackGroup getMediaTrackGroup() { return group; }
        public Format getTrackFormat(int i) { return group.getFormat(i); }
        public boolean isTrackSupported(int i) { return supported[i]; }
        public boolean isTrackSelected(int i) { return selected[i]; }
    }
}
