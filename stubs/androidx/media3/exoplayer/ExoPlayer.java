// Stand-in for androidx.media3 (no renderer).
package androidx.media3.exoplayer;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.PlaybackParameters;
import androidx.media3.common.Player;
import androidx.media3.common.TrackSelectionParameters;
import androidx.media3.common.Tracks;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DataSpec;
import androidx.media3.datasource.HttpDataSource;
import androidx.media3.exoplayer.analytics.AnalyticsListener;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.exoplayer.source.ProgressiveMediaSource;
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

// Lit le média par la source configurée dans un fil à part, sans le décoder ; les rappels
// passent par le fil principal. La position avance à l'horloge tant que la lecture a lieu.
public class ExoPlayer implements Player {
    private final Handler main = new Handler(Looper.getMainLooper());
    private final List<Player.Listener> listeners = new ArrayList<>();
    private final DefaultMediaSourceFactory msf;
    private final DefaultTrackSelector sel;
    private ProgressiveMediaSource src;
    private DataSource ds;
    private volatile int gen;
    private int state = STATE_IDLE;
    private boolean pwr;
    private float volume = 1, speed = 1;
    private long base, since;
    private PlaybackException error;

    private ExoPlayer(Builder b) { msf = b.msf; sel = b.sel; }

    public void addListener(Player.Listener l) { listeners.add(l); }
    public void removeListener(Player.Listener l) { listeners.remove(l); }
    public void addAnalyticsListener(AnalyticsListener l) {}

    private void post(Consumer<Player.Listener> e) { main.post(() -> { for (Player.Listener l : new ArrayList<>(listeners)) e.accept(l); }); }

    public void setMediaItem(MediaItem m) { setMediaItem(m, 0); }
    public void setMediaItem(MediaItem m, long startMs) { open(msf.createMediaSource(m), startMs == C.TIME_UNSET ? 0 : startMs); }
    public void setMediaSource(ProgressiveMediaSource s) { open(s, 0); }
    public MediaItem getCurrentMediaItem() { return src == null ? null : src.getMediaItem(); }
    public void clearMediaItems() { kill(); src = null; if (state != STATE_IDLE) set(STATE_ENDED); }

    private void open(ProgressiveMediaSource s, long at) { src = s; mark(); base = at; if (state != STATE_IDLE) load(); }

    public void prepare() { if (state == STATE_IDLE && src != null) { error = null; load(); } }
    public void stop() { kill(); error = null; set(STATE_IDLE); }
    public void release() { kill(); listeners.clear(); state = STATE_IDLE; }

    private void kill() {
        gen++;
        try { if (ds != null) ds.close(); } catch (IOException ignored) {}
        ds = null;
    }

    private void load() {
        kill();
        final int g = gen;
        final DataSource d = ds = src.dataSourceFactory.createDataSource();
        final DataSpec spec = new DataSpec(src.getMediaItem().localConfiguration.uri);
        set(STATE_BUFFERING);
        Thread t = new Thread(() -> {
            byte[] b = new byte[65536];
            boolean got = false;
            try {
                d.open(spec);
                for (int n; (n = d.read(b, 0, b.length)) >= 0 && g == gen; )
                    if (n > 0 && !got) { got = true; on(g, () -> { set(STATE_READY); post(Player.Listener::onRenderedFirstFrame); }); }
                on(g, () -> set(STATE_ENDED));
            } catch (IOException e) {
                on(g, () -> {
                    PlaybackException pe = error = new PlaybackException("Source error", e, e instanceof HttpDataSource.InvalidResponseCodeException
                            ? PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS : PlaybackException.ERROR_CODE_IO_UNSPECIFIED);
                    set(STATE_IDLE);
                    post(l -> l.onPlayerError(pe));
                });
            } finally {
                try { d.close(); } catch (IOException ignored) {}
            }
        }, "lecteur");
        t.setDaemon(true);
        t.start();
    }

    // Résultat du fil de lecture, ignoré si le lecteur a changé de média ou s'est arrêté depuis.
    private void on(int g, Runnable r) { main.post(() -> { if (g == gen) r.run(); }); }

    private boolean mark() { boolean was = isPlaying(); base = getCurrentPosition(); since = SystemClock.elapsedRealtime(); return was; }

    private void set(int st) {
        boolean was = mark();
        if (state != st) post(l -> l.onPlaybackStateChanged(st));
        state = st;
        playing(was);
    }

    private void playing(boolean was) { boolean now = isPlaying(); if (now != was) post(l -> l.onIsPlayingChanged(now)); }

    public int getPlaybackState() { return state; }
    public PlaybackException getPlayerError() { return error; }
    public boolean isPlaying() { return state == STATE_READY && pwr; }
    @Override public boolean getPlayWhenReady() { return pwr; }
    @Override public void setPlayWhenReady(boolean b) { boolean was = mark(); pwr = b; playing(was); }
    @Override public void play() { setPlayWhenReady(true); }
    @Override public void pause() { setPlayWhenReady(false); }

    public long getCurrentPosition() { return isPlaying() ? base + (long) ((SystemClock.elapsedRealtime() - since) * speed) : base; }
    public long getDuration() { return C.TIME_UNSET; }
    public long getTotalBufferedDuration() { return 0; }
    public long getCurrentLiveOffset() { return C.TIME_UNSET; }
    public void seekTo(long ms) { mark(); base = Math.max(0, ms); }
    public void seekToDefaultPosition() { seekTo(0); }
    @Override public void seekBack() { seekTo(getCurrentPosition() - 5000); }
    @Override public void seekForward() { seekTo(getCurrentPosition() + 15000); }
    @Override public void seekToPrevious() { seekTo(0); }
    @Override public void seekToNext() {}
    @Override public void seekToNextMediaItem() {}
    @Override public void seekToPreviousMediaItem() {}

    @Override public Commands getAvailableCommands() {
        return new Commands.Builder().add(COMMAND_PLAY_PAUSE).add(COMMAND_SEEK_BACK).add(COMMAND_SEEK_FORWARD).add(COMMAND_SEEK_TO_PREVIOUS).build();
    }
    @Override public boolean isCommandAvailable(int c) { return getAvailableCommands().contains(c); }

    public void setPlaybackParameters(PlaybackParameters p) { mark(); speed = p.speed; }
    public void setVolume(float v) { volume = v; }
    public float getVolume() { return volume; }
    public int getAudioSessionId() { return C.AUDIO_SESSION_ID_UNSET; }
    public void setAudioAttributes(AudioAttributes a, boolean handleAudioFocus) {}
    public void setHandleAudioBecomingNoisy(boolean b) {}

    // Aucune piste détectée : le média n'est pas analysé.
    public Tracks getCurrentTracks() { return Tracks.EMPTY; }
    public Format getVideoFormat() { return null; }
    public Format getAudioFormat() { return null; }
    public TrackSelectionParameters getTrackSelectionParameters() { return sel.getParameters(); }
    public void setTrackSelectionParameters(TrackSelectionParameters p) { sel.setParameters(p); post(l -> l.onTrackSelectionParametersChanged(p)); }

    public static final class Builder {
        private DefaultMediaSourceFactory msf;
        private DefaultTrackSelector sel;
        public Builder(Context c, DefaultRenderersFactory r) {}
        public Builder setMediaSourceFactory(DefaultMediaSourceFactory f) { msf = f; return this; }
        public Builder setLoadControl(DefaultLoadControl l) { return this; }
        public Builder setTrackSelector(DefaultTrackSelector s) { sel = s; return this; }
        public Builder setHandleAudioBecomingNoisy(boolean b) { return this; }
        public ExoPlayer build() { return new ExoPlayer(this); }
    }
}
