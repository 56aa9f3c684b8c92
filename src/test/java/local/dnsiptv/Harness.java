package local.dnsiptv;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Outils des tests et du démarrage : l'activité, sa WebView, son objet DNSAndroid, HTTP brut. */
final class Harness {
    private Harness() {}

    /** Nouvelle application : réglages et serveur local repartent de zéro (les statiques survivent d'un test à l'autre). */
    static ActivityController<MainActivity> start() {
        JsLog.JS.clear(); JsLog.KEYS.clear(); JsLog.ASK.clear();
        try {
            for (String[] f : new String[][]{{"Cfg", "cfg"}, {"LocalServer", "inst"}}) {
                java.lang.reflect.Field x = Class.forName("local.dnsiptv." + f[0]).getDeclaredField(f[1]);
                x.setAccessible(true); x.set(null, null);
            }
        } catch (Exception e) { throw new RuntimeException(e); }
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    static WebView web(View v) {
        if (v instanceof WebView) return (WebView) v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            WebView w = web(((ViewGroup) v).getChildAt(i));
            if (w != null) return w;
        }
        return null;
    }

    /** L'objet que MainActivity a donné à la WebView sous le nom « DNSAndroid ». */
    static Bridge bridge(MainActivity a) {
        return (Bridge) shadowOf(web(a.getWindow().getDecorView())).getJavascriptInterface("DNSAndroid");
    }

    /** Fait tourner la boucle principale (horloge simulée) pendant ms, en temps réel aussi. */
    static void turn(long ms) throws Exception {
        for (long t = 0; t < ms; t += 20) { Thread.sleep(20); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)); }
    }

    /** Fait tourner la boucle jusqu'à ce que la condition tienne (ms au plus), puis la vérifie. */
    static void until(BooleanSupplier c, long ms) throws Exception {
        for (long t = 0; t < ms && !c.getAsBoolean(); t += 20) turn(20);
        assertTrue(c.getAsBoolean());
    }

    static void until(BooleanSupplier c) throws Exception { until(c, 12000); }

    static <T> FutureTask<T> bg(Callable<T> j) { FutureTask<T> t = new FutureTask<>(j); new Thread(t).start(); return t; }

    /** Appel qui attend le fil principal : fait hors de lui, la boucle tourne pendant ce temps. */
    static <T> T off(Callable<T> j) throws Exception {
        FutureTask<T> t = bg(j);
        while (!t.isDone()) turn(20);
        return t.get();
    }

    /** Requête HTTP brute ; rend la réponse entière (en-têtes et corps). */
    static String http(int port, String req) throws Exception {
        try (Socket s = new Socket("127.0.0.1", port)) {
            s.setSoTimeout(20000);
            OutputStream o = s.getOutputStream();
            o.write(req.getBytes(StandardCharsets.UTF_8)); o.flush();
            InputStream in = s.getInputStream();
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            byte[] buf = new byte[8192]; int n;
            while ((n = in.read(buf)) > 0) b.write(buf, 0, n);
            return b.toString("UTF-8");
        }
    }

    static String get(int port, String path) throws Exception {
        return http(port, "GET " + path + " HTTP/1.1\r\nHost: 127.0.0.1\r\n\r\n");
    }
}
