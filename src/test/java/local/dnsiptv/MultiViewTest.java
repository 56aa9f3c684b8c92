package local.dnsiptv;

import static local.dnsiptv.NativePlayerTest.*;
import static org.junit.Assert.*;

import android.view.KeyEvent;
import android.widget.FrameLayout;

import androidx.media3.exoplayer.ExoPlayer;

import java.lang.reflect.Field;
import java.util.List;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** Multi-écran : 1 à 4 cases, sélection, son, plein écran, fermeture, adresse de secours. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = JsLog.class)
public class MultiViewTest {
    ActivityController<MainActivity> c;
    MainActivity a;
    NativePlayer np;

    @Before public void up() throws Exception { serve(); c = Harness.start(); a = c.get(); np = (NativePlayer) f(a, "nativePlayer"); }
    @After public void down() { c.pause().stop().destroy(); srv.stop(0); }

    int open(boolean low, int n) throws Exception {
        Field x = MainActivity.class.getDeclaredField("lowMemCache"); x.setAccessible(true); x.set(a, low);
        JSONArray l = new JSONArray();
        for (int k = 1; k <= n; k++) l.put(ch("m" + k, "M" + k, "", u(k == 2 ? "/m2-404.ts" : "/m" + k + ".ts")).put("alt", k == 2 ? u("/m2b.ts") : ""));
        return Harness.bridge(a).mvOpen(l.toString());
    }
    @SuppressWarnings("unchecked") List<ExoPlayer> pls() throws Exception { return (List<ExoPlayer>) f(a.mv, "pls"); }
    @SuppressWarnings("unchecked") List<FrameLayout> cells() throws Exception { return (List<FrameLayout>) f(a.mv, "cells"); }
    /** Volumes des cases, "1000" = seule la première s'entend. */
    String sound() throws Exception { StringBuilder b = new StringBuilder(); for (ExoPlayer p : pls()) b.append((int) p.getVolume()); return b.toString(); }
    void keys(String want, int... k) throws Exception { for (int x : k) key(a, x); assertEquals(want, sound()); }

    @Test public void mosaicSelectSoundFullScreenAndClose() throws Exception {
        assertEquals(4, open(false, 5));
        assertTrue(a.mv.visible());
        assertEquals(4, pls().size());
        until(() -> pls().stream().allMatch(ExoPlayer::isPlaying));
        // la case 2 en erreur passe sur son adresse de secours
        assertEquals(u("/m2b.ts"), pls().get(1).getCurrentMediaItem().localConfiguration.uri.toString());
        assertEquals(1, hits("/m2-404.ts"));
        assertEquals("1000", sound());
        keys("0100", KeyEvent.KEYCODE_DPAD_RIGHT);
        keys("0001", KeyEvent.KEYCODE_DPAD_DOWN);
        keys("0010", KeyEvent.KEYCODE_DPAD_LEFT);
        keys("1000", KeyEvent.KEYCODE_DPAD_UP);
        keys("1000", KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_UP);
        // toucher une case la choisit ; un second toucher rapide la met en plein écran
        cells().get(2).performClick();
        assertEquals("0010", sound());
        cells().get(2).performClick();
        assertFalse(a.mv.visible());
        assertTrue(pls().isEmpty());
        assertTrue(js("__andEmit(\"mv:closed\",true)"));
        until(np::playing);
        assertEquals(u("/m3.ts"), uri(np));
        // rouvrir ferme le lecteur ; OK met la case choisie en plein écran
        assertEquals(4, open(false, 4));
        assertFalse(np.visible());
        keys("0100", KeyEvent.KEYCODE_DPAD_RIGHT);
        key(a, KeyEvent.KEYCODE_ENTER);
        assertTrue(np.visible());
        assertEquals("m2", np.item().optString("id"));
        // Retour ferme la mosaïque et le dit à la page ; mvClose() la ferme sans rien dire
        open(false, 4);
        JsLog.JS.clear();
        key(a, KeyEvent.KEYCODE_BACK);
        assertFalse(a.mv.visible());
        assertTrue(js("__andEmit(\"mv:closed\",false)"));
        open(false, 4);
        JsLog.JS.clear();
        Harness.bridge(a).mvClose();
        assertFalse(a.mv.visible());
        assertFalse(js("mv:closed"));
    }

    @Test public void lowMemoryTwoTilesAndOne() throws Exception {
        assertEquals(2, open(true, 4));
        assertEquals(2, cells().size());
        FrameLayout.LayoutParams p0 = (FrameLayout.LayoutParams) cells().get(0).getLayoutParams(), p1 = (FrameLayout.LayoutParams) cells().get(1).getLayoutParams();
        assertEquals(p0.width, p1.leftMargin);                // côte à côte, en bande 16:9 centrée
        assertEquals(p0.topMargin, p1.topMargin);
        assertTrue(p0.topMargin > 0);
        keys("01", KeyEvent.KEYCODE_DPAD_DOWN);               // 2 cases : bas = +2, borné à la dernière
        assertEquals(1, open(false, 1));
        assertEquals(2 * p0.width, cells().get(0).getLayoutParams().width, 1);
        keys("1", KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_RIGHT);
        assertEquals(0, open(false, 0));
        assertFalse(a.mv.visible());
        // une entrée qui n'est pas un objet ne décale pas les cases : deux touchers ouvrent celle touchée
        Harness.bridge(a).mvOpen(new JSONArray().put("x").put(ch("m1", "M1", "", u("/m1.ts"))).put(ch("m3", "M3", "", u("/m3.ts"))).toString());
        cells().get(0).performClick(); cells().get(0).performClick();
        assertEquals("m1", np.item().optString("id"));
    }
}
