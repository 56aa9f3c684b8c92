// Stand-in for androidx.media3 (no renderer).
package androidx.media3.common;

/**
 * Forwards only these calls; the library's class forwards every Player method.
 */
public class ForwardingPlayer implements Player {
    private final Player p;

    public ForwardingPlayer(Player p) { this.p = p; }

    @Override public boolean isCommandAvailable(int c) { return p.isCommandAvailable(c); }
    @Override public Commands getAvailableCommands() { return p.getAvailableCommands(); }
    @Override public void play() { p.play(); }
    @Override public void pause() { p.pause(); }
    @Override public void setPlayWhenReady(boolean b) { p.setPlayWhenReady(b); }
    @Override public boolean getPlayWhenReady() { return p.getPlayWhenReady(); }
    @Override public void seekBack() { p.seekBack(); }
    @Override public void seekForward() { p.seekForward(); }
    @Override public void seekToNext() { p.seekToNext(); }
    @Override public void seekToPrevious() { p.seekToPrevious(); }
    @Override public void seekToNextMediaItem() { p.seekToNextMediaItem(); }
    @Override public void seekToPreviousMediaItem() { p.seekToPreviousMediaItem(); }
}
