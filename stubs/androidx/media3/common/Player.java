// Stand-in for androidx.media3 (no renderer).
package androidx.media3.common;

import java.util.HashSet;
import java.util.Set;

public interface Player {
    int STATE_IDLE = 1, STATE_BUFFERING = 2, STATE_READY = 3, STATE_ENDED = 4;
    int DISCONTINUITY_REASON_SEEK = 1;
    int COMMAND_PLAY_PAUSE = 1, COMMAND_SEEK_TO_PREVIOUS_MEDIA_ITEM = 6, COMMAND_SEEK_TO_PREVIOUS = 7,
            COMMAND_SEEK_TO_NEXT_MEDIA_ITEM = 8, COMMAND_SEEK_TO_NEXT = 9, COMMAND_SEEK_BACK = 11, COMMAND_SEEK_FORWARD = 12;

    boolean isCommandAvailable(int command);
    Commands getAvailableCommands();
    void play();
    void pause();
    void setPlayWhenReady(boolean playWhenReady);
    boolean getPlayWhenReady();
    void seekBack();
    void seekForward();
    void seekToNext();
    void seekToPrevious();
    void seekToNextMediaItem();
    void seekToPreviousMediaItem();

    interface Listener {
        default void onPlaybackStateChanged(int state) {}
        default void onIsPlayingChanged(boolean isPlaying) {}
        default void onPlayerError(PlaybackException error) {}
        default void onRenderedFirstFrame() {}
        default void onTracksChanged(Tracks tracks) {}
        default void onPositionDiscontinuity(PositionInfo oldPosition, PositionInfo newPosition, int reason) {}
        default void onAudioSessionIdChanged(int audioSessionId) {}
        default void onTrackSelectionParametersChanged(TrackSelectionParameters parameters) {}
    }

    /**
     * Carries no position data in this stub, unlike media3.
     */
    final class PositionInfo {}

    final class Commands {
        private final Set<Integer> set;
        private Commands(Set<Integer> s) { set = s; }
        public boolean contains(int c) { return set.contains(c); }
        public Builder buildUpon() { Builder b = new Builder(); b.set.addAll(set); return b; }

        public static final class Builder {
            private final Set<Integer> set = new HashSet<>();
            public Builder add(int c) { set.add(c); return this; }
            public Commands build() { return new Commands(new HashSet<>(set)); }
        }
    }
}
