package local.dnsiptv;

import static local.dnsiptv.NativePlayerTest.*;
import static org.junit.Assert.*;

import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;

import androidx.media3.common.Player;
import androidx.media3.datasource.DataSpec;
import androidx.media3.exoplayer.ExoPlayer;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** Pause du direct (Timeshift) et zapping instantané (ZapPre). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = JsLog.class)
public class LiveShiftTest {
    ActivityController<MainActivity> c;
    MainActivity a;
    NativePlayer np;

    @Before public void up() throws Exception { serve(); c = Harness.start(); a = c.get(); np = (NativePlayer) f(a, "nativePlayer"); }
    @After public void down() { c.pause().stop().destroy(); srv.stop(0); }

    void play(JSONObject msg, String id, JSONArray l) throws Exception {
        for (int k = 0; k < l.length(); k++) if (l.getJSONObject(k).getString("id").equals(id)) msg.put("item", l.get(k));
        Harness.bridge(a).play(msg.put("list", l).toString());
        until(np::playing);
    }
    static JSONArray list(String... p) throws Exception {
        JSONArray l = new JSONArray();
        for (int k = 0; k < p.length; k++) l.put(ch("c" + (k + 1), "Ch" + (k + 1), "" + (k + 1), u(p[k])));
        return l;
    }

    @Test public void livePauseKeepsStreamOnDiskThenResumeSeekAndBackToLive() throws Exception {
        play(new JSONObject(), "c1", list("/c1.ts"));
        key(a, KeyEvent.KEYCODE_SPACE);                      // pause : le direct part sur le disque
        assertTrue(np.shifting());
        assertFalse(np.shiftPlaying());
        assertEquals(Player.STATE_IDLE, np.exo().getPlaybackState());
        Timeshift ts = (Timeshift) f(np, "timeshift");
        assertEquals(u("/c1.ts"), ts.url);
        assertEquals(new File(a.getCacheDir(), "tshift"), ts.file.getParentFile());
        assertTrue(txt(np, "shiftPill").startsWith("❚❚ En pause · 0:00 gardées"));
        until(() -> ts.keptMs() >= 3700);                   // un peu plus de 3 s : assez pour un saut dans le tampon
        long wr = ts.written();
        assertTrue(ts.file.length() >= wr);
        assertEquals(2, hits("/c1.ts"));
        key(a, KeyEvent.KEYCODE_SPACE);                      // reprise : depuis le disque, sans reconnexion
        assertTrue(np.shiftPlaying());
        assertEquals("tshift://direct?off=0", uri(np));
        until(np::playing);
        assertTrue(txt(np, "shiftPill"), txt(np, "shiftPill").startsWith("Différé −0:0"));
        assertEquals(2, hits("/c1.ts"));
        Player w = (Player) f(np, "wrapped");
        w.seekBack();                                        // 10 s en arrière depuis le début : reste au début
        assertEquals(0, (long) (Long) f(np, "timeshiftOff"));
        until(np::playing);
        idle(10200);                                         // 10,2 s regardées : −10 s tombe à ~0,2 s dans le tampon
        w.seekBack();
        long off = (Long) f(np, "timeshiftOff");
        assertTrue(off > 0 && off % 188 == 0 && off < ts.written());
        assertEquals("tshift://direct?off=" + off, uri(np));
        until(np::playing);
        assertTrue(np.shiftBehindMs() > 2000);
        w.seekForward();                                     // +10 s dépasse le direct : retour au direct
        assertFalse(np.shifting());
        assertEquals(u("/c1.ts"), uri(np));
        assertEquals("Retour au direct", ShadowToast.getTextOfLatestToast());
        until(() -> !ts.file.exists() && hits("/c1.ts") == 3);
        key(a, KeyEvent.KEYCODE_SPACE);                      // nouvelle pause, puis la pilule « Direct »
        assertTrue(np.shifting());
        v(np, "shiftPill").performClick();
        assertFalse(np.shifting());
        assertEquals(View.GONE, v(np, "shiftPill").getVisibility());
        // pas de pause du direct pour un flux HLS ni sans l'option : pause ordinaire
        for (JSONObject m : new JSONObject[]{new JSONObject(), new JSONObject().put("tshift", false)}) {
            play(m, m.has("tshift") ? "c1" : "c2", list("/c1.ts", "/c2.m3u8"));
            key(a, KeyEvent.KEYCODE_SPACE);
            assertFalse(np.shifting());
            assertFalse(np.exo().getPlayWhenReady());
            assertEquals(Player.STATE_READY, np.exo().getPlaybackState());
        }
        assertFalse(Timeshift.supported(null));
        assertFalse(Timeshift.supported("HTTP://h/x.MPD?t=1"));
        assertFalse(Timeshift.supported("rtmp://h/x.ts"));
        assertTrue(Timeshift.supported("https://h/live/1.ts?m3u8"));
    }

    @Test public void timeshiftReadsWhatIsKeptOnDisk() throws Exception {
        File dir = new File(a.getCacheDir(), "tshift"), old = new File(dir, "ancien.ts");
        dir.mkdirs(); Files.write(old.toPath(), new byte[10]);
        Timeshift ts = Timeshift.start(a, u("/pat.ts"));
        assertFalse(old.exists());                           // un seul enregistrement gardé
        until(() -> ts.written() == 3000);
        assertArrayEquals(pat(0, 3000), Files.readAllBytes(ts.file.toPath()));
        assertEquals(60, ts.keptMs());                        // débit plancher 50 000 o/s
        Timeshift.Source s = ts.new Source();
        assertEquals(-1, s.open(new DataSpec(Uri.parse("tshift://direct?off=1000"))));
        byte[] b = new byte[5000];
        assertEquals(2000, s.read(b, 0, 5000));
        assertArrayEquals(pat(1000, 2000), Arrays.copyOf(b, 2000));
        assertEquals(3000, s.pos());
        // au bout de ce qui est écrit, la lecture attend l'écrivain
        AtomicInteger got = new AtomicInteger(-2);
        Thread t = new Thread(() -> { try { got.set(s.read(b, 0, 5000)); } catch (Exception e) { got.set(-3); } });
        t.start(); t.join(400);
        assertEquals(-2, got.get());
        go.countDown();
        t.join(3000);
        assertTrue(got.get() > 0);
        assertArrayEquals(pat(3000, got.get()), Arrays.copyOf(b, got.get()));
        until(() -> ts.written() == 5000);
        // sans off (ou illisible) : depuis le début
        for (String q : new String[]{"", "?off=x"}) {
            Timeshift.Source s2 = ts.new Source();
            s2.open(new DataSpec(Uri.parse("tshift://direct" + q)));
            assertEquals(10, s2.read(b, 0, 10));
            assertArrayEquals(pat(0, 10), Arrays.copyOf(b, 10));
            s2.close();
        }
        // fermer la source débloque une lecture en attente
        Timeshift.Source s3 = ts.new Source();
        s3.open(new DataSpec(Uri.parse("tshift://direct?off=5000")));
        Thread t3 = new Thread(() -> { try { got.set(s3.read(b, 0, 10)); } catch (Exception e) { got.set(-3); } });
        got.set(-2); t3.start(); t3.join(300);
        assertEquals(-2, got.get());
        s3.close(); t3.join(2000);
        assertEquals(-1, got.get());
        // arrêt : le reste se lit encore, puis fin (-1) au lieu d'attendre ; le fichier s'efface
        Timeshift.Source s4 = ts.new Source();
        s4.open(new DataSpec(Uri.parse("tshift://direct?off=4990")));
        ts.stop();
        until(ts::finished);
        assertEquals(10, s4.read(b, 0, 100));
        assertEquals(-1, s4.read(b, 0, 100));
        // erreur HTTP : notée, et l'arrêt termine l'attente entre deux essais
        Timeshift e = Timeshift.start(a, u("/x500.ts"));
        until(() -> e.error().equals("HTTP 500"));
        assertFalse(e.finished());
        e.stop();
        until(() -> e.finished() && !ts.file.exists());
    }

    @Test public void zapToPreloadedNeighbour() throws Exception {
        JSONArray l = list("/c1.ts", "/c2.ts", "/c3-404.ts");
        play(new JSONObject().put("zapPre", true), "c1", l);
        ZapPre zp = (ZapPre) f(np, "zapPreloader");
        idle(59000);
        assertNull(zp.url());                                // 20 essais (2,5 s puis toutes les 3 s) avant de précharger
        idle(500);
        assertEquals(u("/c2.ts"), zp.url());
        ExoPlayer pre = (ExoPlayer) f(zp, "pre");
        until(() -> pre.getPlaybackState() == Player.STATE_READY && hits("/c2.ts") == 1);
        assertFalse(pre.getPlayWhenReady());
        assertEquals(0, pre.getVolume(), 0);
        JsLog.JS.clear();
        key(a, KeyEvent.KEYCODE_DPAD_DOWN);
        assertSame(pre, np.exo());                           // repris tel quel : pas de reconnexion
        assertTrue(np.playing());
        assertEquals(1, pre.getVolume(), 0);
        assertNull(zp.url());
        assertEquals(1, hits("/c2.ts"));
        assertTrue(js("__andPl({t:'perf',k:'zap',ms:"));
        key(a, KeyEvent.KEYCODE_DPAD_UP);                    // retour à c1 : nouveau lecteur, le voisin suivant est c3 (sens -1, en boucle)
        idle(450);                                           // (appui rapproché : le zap part 450 ms après)
        assertNotSame(pre, np.exo());
        until(np::playing);
        idle(59500);
        assertEquals(u("/c3-404.ts"), zp.url());
        ExoPlayer bad = (ExoPlayer) f(zp, "pre");
        until(() -> bad.getPlayerError() != null);
        key(a, KeyEvent.KEYCODE_DPAD_UP);                    // préchargé en erreur : refusé et libéré
        idle(450);
        assertNotSame(bad, np.exo());
        assertNull(zp.url());
        assertEquals(2, np.idx());
        // sans l'option, la lecture libère le préchargeur
        play(new JSONObject().put("zapPre", true), "c1", l);
        idle(59500);
        assertNotNull(zp.url());
        play(new JSONObject(), "c2", l);
        assertNull(zp.url());
    }
}
