/*
 * Builds a black full-screen overlay on root holding one to four live stream tiles, plus a close
 * button. Each tile is an ExoPlayer inside a PlayerView with a name label. The index sel is shared
 * state: it decides which tile has the highlighted border and which player is audible, and both
 * clicks and remote keys go through select. Opening a tile full screen and quitting are handed to
 * the Host. close releases every player and clears the parallel lists, and open calls it first so
 * an earlier mosaic never stays behind.
 */
package local.dnsiptv;

import android.app.Activity;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.datasource.DefaultDataSource;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector;
import androidx.media3.extractor.DefaultExtractorsFactory;
import androidx.media3.extractor.ts.DefaultTsPayloadReaderFactory;
import androidx.media3.ui.AspectRatioFrameLayout;
import androidx.media3.ui.PlayerView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Multi-écran : mosaïque modale au-dessus de l'interface,
 * cases cliquables et sélectionnables à la télécommande, son suivant la sélection,
 * et Entrée sur une case → lecteur plein écran.
 */
final class MultiView {

    /**
     * Callbacks to the owner: full receives the stream object of the chosen tile, and closed fires
     * only when close(true) removes a mosaic that is on screen.
     */
    interface Host {
        void full(JSONObject s);

        void closed();
    }

    private final Activity act;
    private final FrameLayout root;
    private final Host host;
    /**
     * pls, cells and items are appended together in the same loop pass, so a tile's player, view
     * and stream object share one index across the three lists.
     */
    private final List<ExoPlayer> pls = new ArrayList<>();
    private final List<FrameLayout> cells = new ArrayList<>();
    private final List<JSONObject> items = new ArrayList<>();
    /**
     * Non-null exactly while the mosaic is attached to root; visible() and close() test it.
     */
    private FrameLayout box;
    /**
     * Index of the selected tile, kept within the cell list by select.
     */
    private int sel = 0;
    /**
     * Time of the previous click on any tile, used for the 400 ms double-click test.
     */
    private long lastTap = 0;

    MultiView(Activity a, FrameLayout root, Host h) {
        act = a;
        this.root = root;
        host = h;
    }

    boolean visible() {
        return box != null;
    }

    /**
     * Converts dp to pixels with the screen density, rounding; at density 2.0, dp(3) gives 6.
     */
    private int dp(int v) {
        return Math.round(v * act.getResources().getDisplayMetrics().density);
    }

    /** Ouvre count cases (2→bande centrée, 3/4→grille). */
    void open(JSONArray all, int count) {
        close(false);
        // Clamps the tile count to 1..4 and to the number of streams: count 5 with 3 streams gives
        // 3, and with an empty array the upper bound is 0, so nothing opens.
        count = Math.min(Math.max(1, count), Math.min(4, all.length()));
        if (count < 1) return;
        box = new FrameLayout(act);
        box.setBackgroundColor(0xFF000000);
        root.addView(box, new FrameLayout.LayoutParams(-1, -1));
        // One tile fills the screen and two sit side by side in one row. Three or four use a 2×2
        // grid, where three leaves the bottom-right slot empty.
        int cols = count == 1 ? 1 : 2, rows = count <= 2 ? 1 : 2;
        // Falls back to the display size while root has not been laid out yet and reports 0.
        int sw = root.getWidth() > 0 ? root.getWidth() : act.getResources().getDisplayMetrics().widthPixels;
        int sh = root.getHeight() > 0 ? root.getHeight() : act.getResources().getDisplayMetrics().heightPixels;
        int cw = sw / cols, ch = sh / rows;
        // Two tiles get a 16:9 height from their width plus a small margin: on 1920×1080, cw is
        // 960 and ch becomes 540 + dp(4), and topOffset centres that band vertically.
        if (count == 2) ch = Math.min(sh, cw * 9 / 16 + dp(4)); // bande 2 cases centrée
        int topOffset = count == 2 ? (sh - ch) / 2 : 0;
        for (int i = 0; i < count; i++) {
            final JSONObject s = all.optJSONObject(i);
            if (s == null) continue;
            items.add(s);
            FrameLayout cellRoot = new FrameLayout(act);
            cellRoot.setPadding(dp(3), dp(3), dp(3), dp(3));
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(cw, ch);
            // Position comes from the index: column i % cols and row i / cols, so with two columns
            // index 2 lands at left 0, top ch.
            lp.leftMargin = (i % cols) * cw;
            lp.topMargin = (i / cols) * ch + topOffset;
            box.addView(cellRoot, lp);
            PlayerView pv = new PlayerView(act);
            pv.setUseController(false);
            pv.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIT);
            pv.setShutterBackgroundColor(0xFF000000);
            cellRoot.addView(pv, new FrameLayout.LayoutParams(-1, -1));
            TextView lab = new TextView(act);
            lab.setText(s.optString("name"));
            lab.setTextColor(0xFFFFFFFF);
            lab.setTypeface(Typeface.DEFAULT_BOLD);
            lab.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            lab.setShadowLayer(6, 0, 0, 0xFF000000);
            lab.setPadding(dp(10), dp(6), dp(10), dp(6));
            cellRoot.addView(lab, new FrameLayout.LayoutParams(-2, -2, Gravity.START | Gravity.TOP));
            final int idx = items.size() - 1; // indice dans les listes, pas dans le tableau
            // Clic : sélectionne la case ; double clic sur la case sélectionnée → plein écran.
            cellRoot.setOnClickListener(v -> {
                long now = System.currentTimeMillis();
                // A first tap on another tile only selects it; a second tap on the already
                // selected tile within 400 ms opens it full screen. lastTap is updated on every
                // tap.
                if (sel == idx && now - lastTap < 400) host.full(items.get(idx));
                else select(idx);
                lastTap = now;
            });
            cells.add(cellRoot);
            // Only the first tile starts with sound; select(0) at the end of open applies the same
            // volumes again.
            ExoPlayer pl = player(i == 0);
            pv.setPlayer(pl);
            pl.setMediaItem(MediaItem.fromUri(s.optString("url")));
            pl.setPlayWhenReady(true);
            pl.prepare();
            String alt = s.optString("alt", "");
            pl.addListener(new Player.Listener() {
                // The flag belongs to this tile's own listener, so each tile switches to its own
                // alt address at most once, independently of the others.
                private boolean tried;

                @Override
                public void onPlayerError(PlaybackException e) {
                    // Une seule tentative sur l'adresse de secours, sinon relance de la source actuelle.
                    if (!tried && !alt.isEmpty()) {
                        tried = true;
                        pl.setMediaItem(MediaItem.fromUri(alt));
                        pl.prepare();
                        pl.play();
                    } else {
                        pl.prepare();
                        pl.play();
                    }
                }
            });
            pls.add(pl);
        }
        // Bouton quitter
        TextView x = new TextView(act);
        x.setText("");
        // If the close icon cannot be loaded the exception is ignored, and the button keeps its
        // padding and click handler.
        try {
            Drawable ix = act.getResources()
                .getDrawable(R.drawable.ic_pl_close, null).mutate();
            ix.setTint(0xFFFFFFFF);
            // setCompoundDrawables draws with the drawable's own bounds, so they are set to a 28
            // dp square first.
            int s = dp(28); ix.setBounds(0, 0, s, s);
            x.setCompoundDrawables(ix, null, null, null);
        } catch (Exception ignore) { }
        x.setContentDescription("Quitter le multi-écran");
        x.setTextColor(0xFFFFFFFF);
        x.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
        x.setPadding(dp(16), dp(10), dp(16), dp(10));
        x.setOnClickListener(v -> close(true));
        box.addView(x, new FrameLayout.LayoutParams(-2, -2, Gravity.END | Gravity.TOP));
        // Resets the selection to the first tile, which gives it the highlight and the sound.
        sel = 0;
        select(0);
        box.setKeepScreenOn(true);
    }

    /**
     * Each tile gets its own player, data source, extractor factory and track selector; nothing
     * here is shared between tiles.
     */
    private ExoPlayer player(boolean audible) {
        // Requests carry the user agent from Net.ua(), may follow redirects that switch between
        // http and https, and time out after 15 s connecting or 20 s reading.
        DefaultHttpDataSource.Factory http = new DefaultHttpDataSource.Factory()
            .setUserAgent(Net.ua())
            .setAllowCrossProtocolRedirects(true)
            .setConnectTimeoutMs(15000).setReadTimeoutMs(20000);
        DefaultExtractorsFactory exts = new DefaultExtractorsFactory()
            .setTsExtractorFlags(DefaultTsPayloadReaderFactory.FLAG_ALLOW_NON_IDR_KEYFRAMES
                | DefaultTsPayloadReaderFactory.FLAG_DETECT_ACCESS_UNITS);
        DefaultTrackSelector tsel = new DefaultTrackSelector(act);
        // Each player takes the lowest available bitrate and is capped at 1280×720, which limits
        // the load of several streams decoding at once.
        tsel.setParameters(tsel.buildUponParameters().setForceLowestBitrate(true).setMaxVideoSize(1280, 720));
        ExoPlayer pl = new ExoPlayer.Builder(act,
                new DefaultRenderersFactory(act).setEnableDecoderFallback(true)
                    .setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_ON))
            .setMediaSourceFactory(new DefaultMediaSourceFactory(
                new DefaultDataSource.Factory(act, http), exts))
            .setLoadControl(new DefaultLoadControl.Builder()
                .setBufferDurationsMs(6000, 15000, 800, 2000)
                .setTargetBufferBytes(8 * 1024 * 1024).build())
            .setTrackSelector(tsel)
            .build();
        // Sound is switched by volume alone: 1 for the audible tile, 0 for the others.
        pl.setVolume(audible ? 1f : 0f);
        return pl;
    }

    /**
     * Clamps i to the tile range, so moving past either end stays on the first or last tile. It
     * then redraws every border, giving the selected tile a 3 dp orange stroke and the others a 1
     * dp faint one, and unmutes only that tile's player.
     */
    private void select(int i) {
        // With no tiles there is nothing to highlight, and sel is left as it was.
        if (cells.isEmpty()) return;
        sel = Math.max(0, Math.min(cells.size() - 1, i));
        for (int k = 0; k < cells.size(); k++) {
            GradientDrawable g = new GradientDrawable();
            g.setColor(0xFF000000);
            g.setStroke(dp(k == sel ? 3 : 1),
                k == sel ? 0xFFFF8A3D : 0x33FFFFFF);
            cells.get(k).setBackground(g);
            pls.get(k).setVolume(k == sel ? 1f : 0f);
        }
    }

    /** Télécommande : sélection entre cases, Entrée/OK → plein écran, Retour/Échap → quitter. */
    boolean onKey(KeyEvent e) {
        // While the mosaic is closed, keys go back to the caller untouched.
        if (!visible()) return false;
        // Events other than a key press, such as the matching key-up, are still consumed so they
        // don't reach the screen underneath.
        if (e.getAction() != KeyEvent.ACTION_DOWN) return true;
        int n = cells.size();
        // Vertical moves jump by the column count, so in a 2×2 grid DOWN from tile 0 reaches tile
        // 2. With three tiles, DOWN from tile 1 asks for 3 and select clamps it to 2.
        int step = n == 1 ? 1 : 2;
        switch (e.getKeyCode()) {
            case KeyEvent.KEYCODE_DPAD_LEFT: select(sel - 1); return true;
            case KeyEvent.KEYCODE_DPAD_RIGHT: select(sel + 1); return true;
            case KeyEvent.KEYCODE_DPAD_UP: select(sel - step); return true;
            case KeyEvent.KEYCODE_DPAD_DOWN: select(sel + step); return true;
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_NUMPAD_ENTER:
                if (sel < items.size()) host.full(items.get(sel));
                return true;
            case KeyEvent.KEYCODE_BACK:
            case KeyEvent.KEYCODE_ESCAPE:
                close(true);
                return true;
            default:
                // Les touches de volume restent au système ; les autres sont absorbées.
                return !(e.getKeyCode() == KeyEvent.KEYCODE_VOLUME_DOWN || e.getKeyCode() == KeyEvent.KEYCODE_VOLUME_UP || e.getKeyCode() == KeyEvent.KEYCODE_VOLUME_MUTE);
        }
    }

    void pause() {
        // Acts on every tile together; selection and volumes are left as they are.
        for (ExoPlayer pl : pls) pl.pause();
    }

    void resume() {
        for (ExoPlayer pl : pls) pl.play();
    }

    /** @param quit true = l'hôte est prévenu de la fermeture, false = fermeture silencieuse. */
    void close(boolean quit) {
        // Release failures are ignored, so one failing player can't stop the others from being
        // released or the overlay from being removed.
        for (ExoPlayer pl : pls) {
            try {
                pl.release();
            } catch (Exception ignore) { }
        }
        pls.clear();
        cells.clear();
        items.clear();
        // When nothing is open this only clears lists that are already empty, and the host is not
        // told.
        if (box != null) {
            root.removeView(box);
            box = null;
            if (quit) host.closed();
        }
    }
}
