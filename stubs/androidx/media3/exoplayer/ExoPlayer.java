// Stand-in for androidx.media3 (no renderer).
package androidx.media3.exoplayer;

import android.content.Context;
import android.net.Uri;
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
import androidx.media3.common.TrackGroup;
import androidx.media3.common.TrackSelectionOverride;
import androidx.media3.common.TrackSelectionParameters;
import androidx.media3.common.Tracks;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DataSpec;
import androidx.media3.datasource.HttpDataSource;
import androidx.media3.exoplayer.analytics.AnalyticsListener;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.exoplayer.source.ProgressiveMediaSource;
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

// Lit le média par la source configurée dans un fil à part, sans le décoder ; les rappels
// passent par le fil principal. La position avance à l'horloge tant que la lecture a lieu, sans
// dépasser ce qui est lu. Une liste HLS (#EXTM3U) est suivie : variantes de la liste maîtresse
// comme pistes vidéo, segments lus au rythme de la lecture, liste rechargée en direct ; un MP4
// donne sa durée par son en-tête mvhd. Le reste est un flux continu.
public class ExoPlayer implements Player {
    private final Handler main = new Handler(Looper.getMainLooper());
    private final List<Player.Listener> listeners = new ArrayList<>();
    private final DefaultMediaSourceFactory msf;
    private final DefaultTrackSelector sel;
    private final long ahead;   // avance de lecture au plus (ms)
    private ProgressiveMediaSource src;
    private volatile DataSource ds;
    private volatile int gen;
    private volatile int state = STATE_IDLE;
    private boolean pwr, shown;
    private float volume = 1, speed = 1;
    private long base, since;
    private PlaybackException error;
    private volatile Rd rd = new Rd();
    private volatile long at;   // position, pour le fil de lecture

    // Ce qu'a lu une ouverture du média, tenu par son fil : octets, durée lue (ms, -1 inconnue),
    // durée totale, instant (temps réel) des dernières données, fin, variantes HLS et celle qui est lue.
    private static final class Rd {
        volatile long got, have = -1, dur = C.TIME_UNSET, last;
        volatile boolean done;
        volatile TrackGroup grp;
        volatile int vi;
    }

    private ExoPlayer(Builder b) { msf = b.msf; sel = b.sel; ahead = b.lc == null ? 50000 : b.lc.maxBufferMs; }

    public void addListener(Player.Listener l) { listeners.add(l); }
    public void removeListener(Player.Listener l) { listeners.remove(l); }
    public void addAnalyticsListener(AnalyticsListener l) {}

    private void post(Consumer<Player.Listener> e) { main.post(() -> { for (Player.Listener l : new ArrayList<>(listeners)) e.accept(l); }); }

    public void setMediaItem(MediaItem m) { setMediaItem(m, 0); }
    public void setMediaItem(MediaItem m, long startMs) { open(msf.createMediaSource(m), startMs == C.TIME_UNSET ? 0 : startMs); }
    public void setMediaSource(ProgressiveMediaSource s) { open(s, 0); }
    public MediaItem getCurrentMediaItem() { return src == null ? null : src.getMediaItem(); }
    public void clearMediaItems() { kill(); src = null; if (state != STATE_IDLE) set(STATE_ENDED); }

    private void open(ProgressiveMediaSource s, long ms) { src = s; mark(); base = ms; if (state != STATE_IDLE) load(); }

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
        final DataSource.Factory f = src.dataSourceFactory;
        final DataSource d = ds = f.createDataSource();
        final DataSpec spec = new DataSpec(src.getMediaItem().localConfiguration.uri);
        final Rd r = rd = new Rd();
        shown = false; at = base;
        set(STATE_BUFFERING);
        tick(g);
        Thread t = new Thread(() -> {
            try {
                long len = d.open(spec);
                byte[] b = new byte[65536];
                int n = 0;
                for (int k; n < 7 && (k = d.read(b, n, b.length - n)) >= 0; ) n += k;
                if (new String(b, 0, n, StandardCharsets.ISO_8859_1).startsWith("#EXTM3U")) {
                    ByteArrayOutputStream o = new ByteArrayOutputStream();
                    o.write(b, 0, n); rest(g, r, d, o);
                    hls(g, r, f, o.toString("UTF-8"), String.valueOf(d.getUri()));
                    return;
                }
                // Flux continu : durée par mvhd (premier Mio d'un MP4) ; durée lue d'après le débit
                // moyen (longueur / durée) quand les deux sont connues.
                boolean mp4 = n >= 8 && new String(b, 4, 4, StandardCharsets.ISO_8859_1).equals("ftyp");
                ByteArrayOutputStream head = new ByteArrayOutputStream();
                for (int k = n; k >= 0 && g == gen; k = d.read(b, 0, b.length)) {
                    r.got += k; r.last = System.nanoTime();
                    if (mp4 && r.dur == C.TIME_UNSET && head.size() < 1 << 20) { head.write(b, 0, k); r.dur = mvhd(head.toByteArray()); }
                    if (r.dur != C.TIME_UNSET && len > 0) r.have = r.got * r.dur / len;
                    if (state != STATE_READY) on(g, this::check);
                }
                if (r.dur != C.TIME_UNSET) r.have = r.dur;
                r.done = true;
                on(g, this::check);
            } catch (Exception e) {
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

    // Lit la source jusqu'au bout ; garde les octets si o est donné.
    private void rest(int g, Rd r, DataSource d, ByteArrayOutputStream o) throws IOException {
        byte[] b = new byte[65536];
        for (int n; g == gen && (n = d.read(b, 0, b.length)) >= 0; ) { r.last = System.nanoTime(); if (o != null) o.write(b, 0, n); }
    }

    private String fetch(int g, Rd r, DataSource.Factory f, String u, boolean keep) throws IOException {
        DataSource d = f.createDataSource();
        if (g == gen) ds = d;
        try {
            d.open(new DataSpec(Uri.parse(u)));
            ByteArrayOutputStream o = new ByteArrayOutputStream();
            rest(g, r, d, keep ? o : null);
            return o.toString("UTF-8");
        } finally { d.close(); }
    }

    // Suit une liste HLS : la variante choisie (pick) est lue segment après segment, au plus
    // « ahead » ms en avance sur la position ; sans #EXT-X-ENDLIST la liste est rechargée (direct),
    // avec, la durée est la somme des #EXTINF.
    private void hls(int g, Rd r, DataSource.Factory f, String text, String url) throws Exception {
        Pl m = new Pl(text, url), p = m;
        TrackGroup tg = m.fmts.isEmpty() ? null : new TrackGroup(C.TRACK_TYPE_VIDEO, m.fmts.toArray(new Format[0]));
        int v = -1;
        long next = -1, reload = System.currentTimeMillis() + p.target / 2;
        while (g == gen) {
            int w = tg == null ? 0 : pick(tg);
            if (w != v && tg != null) {
                p = new Pl(fetch(g, r, f, url = m.uris.get(w), true), url); reload = System.currentTimeMillis() + p.target / 2;
                r.grp = tg; r.vi = v = w;
                on(g, () -> post(l -> l.onTracksChanged(getCurrentTracks())));
            }
            if (p.end) r.dur = p.total;
            if (next < 0) {   // VOD : le segment de la position de départ ; direct : 3 segments avant la fin
                int i = p.end ? 0 : Math.max(0, p.uris.size() - 3);
                long s = 0;
                while (p.end && i < p.uris.size() - 1 && s + p.ms.get(i) <= at) s += p.ms.get(i++);
                r.have = p.end ? s : at; next = p.seq + i;
            }
            int i = (int) Math.max(0, next - p.seq);
            if (i < p.uris.size()) {
                if (r.have - at >= ahead) { Thread.sleep(100); continue; }
                fetch(g, r, f, p.uris.get(i), false);
                next = p.seq + i + 1; r.have += p.ms.get(i);
                if (state != STATE_READY) on(g, this::check);
            } else if (p.end) { r.done = true; on(g, this::check); return; }
            else if (System.currentTimeMillis() < reload) Thread.sleep(100);
            else { p = new Pl(fetch(g, r, f, url, true), url); reload = System.currentTimeMillis() + p.target / 2; }
        }
    }

    private static final Pattern BW = Pattern.compile("[:,]BANDWIDTH=(\\d+)"), RES = Pattern.compile("[:,]RESOLUTION=(\\d+)x(\\d+)");

    // Liste HLS : variantes d'une liste maîtresse (#EXT-X-STREAM-INF), ou segments (#EXTINF) d'une
    // liste de médias.
    private static final class Pl {
        final List<String> uris = new ArrayList<>();
        final List<Long> ms = new ArrayList<>();
        final List<Format> fmts = new ArrayList<>();
        long seq, target = 6000, total;
        boolean end;

        Pl(String text, String base) {
            long d = 0;
            Format f = null;
            for (String l : text.split("\n")) {
                l = l.trim();
                if (l.startsWith("#EXTINF:")) d = (long) (Double.parseDouble(l.substring(8).split(",")[0]) * 1000);
                else if (l.startsWith("#EXT-X-TARGETDURATION:")) target = Long.parseLong(l.substring(22)) * 1000;
                else if (l.startsWith("#EXT-X-MEDIA-SEQUENCE:")) seq = Long.parseLong(l.substring(22));
                else if (l.equals("#EXT-X-ENDLIST")) end = true;
                else if (l.startsWith("#EXT-X-STREAM-INF:")) {
                    f = new Format();
                    Matcher x = BW.matcher(l);
                    if (x.find()) f.bitrate = Integer.parseInt(x.group(1));
                    if ((x = RES.matcher(l)).find()) { f.width = Integer.parseInt(x.group(1)); f.height = Integer.parseInt(x.group(2)); }
                } else if (!l.isEmpty() && !l.startsWith("#")) {
                    uris.add(URI.create(base).resolve(l).toString());
                    if (f != null) { fmts.add(f); f = null; } else { ms.add(d); total += d; }
                }
            }
        }
    }

    // Variante lue : celle d'un TrackSelectionOverride, sinon la plus forte qui tient dans la taille
    // maximale, ou la plus faible (forceLowestBitrate).
    private int pick(TrackGroup tg) {
        TrackSelectionParameters p = sel.getParameters();
        TrackSelectionOverride o = p.overrides.get(tg);
        if (o != null) return o.trackIndices.get(0);
        int lo = 0, hi = -1;
        for (int i = 0; i < tg.length; i++) {
            Format f = tg.getFormat(i);
            if (f.bitrate < tg.getFormat(lo).bitrate) lo = i;
            if (f.width <= p.maxVideoWidth && f.height <= p.maxVideoHeight && (hi < 0 || f.bitrate > tg.getFormat(hi).bitrate)) hi = i;
        }
        return p.forceLowestBitrate || hi < 0 ? lo : hi;
    }

    // Durée (ms) de l'en-tête mvhd d'un MP4 (dans moov), TIME_UNSET s'il n'est pas dans h.
    static long mvhd(byte[] h) {
        ByteBuffer b = ByteBuffer.wrap(h);
        for (int p = 0; p + 8 <= h.length; ) {
            long size = b.getInt(p) & 0xffffffffL;
            String type = new String(h, p + 4, 4, StandardCharsets.ISO_8859_1);
            int hd = 8;
            if (size == 1 && p + 16 <= h.length) { size = b.getLong(p + 8); hd = 16; }
            if (type.equals("moov")) { p += hd; continue; }
            if (type.equals("mvhd")) {
                int q = p + hd;
                if (q + 32 > h.length) break;
                boolean v1 = h[q] == 1;
                long scale = b.getInt(q + (v1 ? 20 : 12)) & 0xffffffffL, d = v1 ? b.getLong(q + 24) : b.getInt(q + 16) & 0xffffffffL;
                return scale > 0 ? d * 1000 / scale : C.TIME_UNSET;
            }
            if (size < hd || p + size > Integer.MAX_VALUE) break;
            p += (int) size;
        }
        return C.TIME_UNSET;
    }

    // État d'après ce qui est lu : prêt tant que la durée lue dépasse la position, ou, quand elle
    // est inconnue, tant que le flux envoie (3 s sans données en lecture : attente) ; fin quand tout
    // est lu et la position au bout.
    private void check() {
        if (state != STATE_BUFFERING && state != STATE_READY) return;
        Rd r = rd;
        long pos = at = getCurrentPosition(), h = r.have;
        if (r.done && (h < 0 || pos >= h)) { set(STATE_ENDED); return; }
        boolean ok = h >= 0 ? h > pos : r.got > 0 && (!pwr || System.nanoTime() - r.last < 3_000_000_000L);
        if (ok == (state == STATE_READY)) return;
        set(ok ? STATE_READY : STATE_BUFFERING);
        if (ok && !shown) { shown = true; post(Player.Listener::onRenderedFirstFrame); }
    }

    // Revoit l'état toutes les 200 ms tant que ce média se lit.
    private void tick(int g) { main.postDelayed(() -> { if (g == gen && (state == STATE_BUFFERING || state == STATE_READY)) { check(); tick(g); } }, 200); }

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

    public long getCurrentPosition() {
        if (!isPlaying()) return base;
        long p = base + (long) ((SystemClock.elapsedRealtime() - since) * speed), h = rd.have;
        return h >= 0 ? Math.min(p, Math.max(base, h)) : p;
    }
    public long getDuration() { return rd.dur; }
    public long getTotalBufferedDuration() { long h = rd.have; return h >= 0 ? Math.max(0, h - getCurrentPosition()) : 0; }
    public long getCurrentLiveOffset() { return C.TIME_UNSET; }
    public void seekTo(long ms) {
        mark(); base = at = Math.max(0, ms);
        post(l -> l.onPositionDiscontinuity(new PositionInfo(), new PositionInfo(), DISCONTINUITY_REASON_SEEK));
        check();
    }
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

    // Pistes : les variantes d'une liste HLS maîtresse ; un flux continu n'est pas analysé.
    public Tracks getCurrentTracks() {
        Rd r = rd;
        TrackGroup g = r.grp;
        if (g == null) return Tracks.EMPTY;
        boolean[] ok = new boolean[g.length], on = new boolean[g.length];
        Arrays.fill(ok, true); on[r.vi] = true;
        return new Tracks(Collections.singletonList(new Tracks.Group(g, ok, on)));
    }
    public Format getVideoFormat() { Rd r = rd; return r.grp == null ? null : r.grp.getFormat(r.vi); }
    public Format getAudioFormat() { return null; }
    public TrackSelectionParameters getTrackSelectionParameters() { return sel.getParameters(); }
    public void setTrackSelectionParameters(TrackSelectionParameters p) { sel.setParameters(p); post(l -> l.onTrackSelectionParametersChanged(p)); }

    public static final class Builder {
        private DefaultMediaSourceFactory msf;
        private DefaultTrackSelector sel;
        private DefaultLoadControl lc;
        public Builder(Context c, DefaultRenderersFactory r) {}
        public Builder setMediaSourceFactory(DefaultMediaSourceFactory f) { msf = f; return this; }
        public Builder setLoadControl(DefaultLoadControl l) { lc = l; return this; }
        public Builder setTrackSelector(DefaultTrackSelector s) { sel = s; return this; }
        public Builder setHandleAudioBecomingNoisy(boolean b) { return this; }
        public ExoPlayer build() { return new ExoPlayer(this); }
    }
}
