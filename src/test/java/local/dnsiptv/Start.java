package local.dnsiptv;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.speech.RecognizerIntent;
import android.view.KeyEvent;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import standin.DriveServer;
import standin.HostMap;
import standin.OpenSubsServer;
import standin.PortalServer;

/**
 * Démarrage de l'application (README) : MainActivity sous Robolectric, comme Android la lance,
 * et des commandes lues sur l'entrée standard (page, open, key, result, wait, quit).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = JsLog.class)
public class Start {
    public static void main(String[] args) {
        System.exit(new JUnitCore().run(Start.class).wasSuccessful() ? 0 : 1);
    }

    @Test public void run() throws Exception {
        File dir = new File("target/standin");
        int gp = new DriveServer().start(new File(dir, "drive")), op = new OpenSubsServer().start(new File(dir, "subs")), pp = new PortalServer().start(new File(dir, "portal"));
        HostMap.install(gp, op);
        JsLog.print = true;
        ActivityController<MainActivity> c = Harness.start();
        MainActivity a = c.get();
        Bridge b = Harness.bridge(a);
        System.out.println("page : " + LocalServer.get(a).base() + "/");
        String ru = RemoteServer.url(a);
        System.out.println("télécommande : " + (ru.isEmpty() ? "arrêtée (page setCfg {\"remote\":true})" : ru));
        System.out.println("Drive (stand-in) : 127.0.0.1:" + gp + "  OpenSubtitles (stand-in) : 127.0.0.1:" + op + "  portail (stand-in) : http://127.0.0.1:" + pp + "/");
        LinkedBlockingQueue<String> in = new LinkedBlockingQueue<>();
        Thread rd = new Thread(() -> {
            try (BufferedReader r = new BufferedReader(new InputStreamReader(System.in))) {
                for (String l; (l = r.readLine()) != null; ) in.put(l);
            } catch (Exception ignored) {}
            in.add("quit");
        });
        rd.setDaemon(true); rd.start();
        while (true) {
            String l = in.poll();
            if (l == null) { Harness.turn(40); continue; }
            String[] w = l.trim().split("\\s+", 2);
            String rest = w.length > 1 ? w[1] : null;
            try {
                switch (w[0]) {
                    case "quit": c.pause().stop().destroy(); return;
                    case "wait": Harness.turn((long) (Double.parseDouble(rest) * 1000)); break;
                    case "open": c.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(rest))); break;
                    case "key": {
                        int k = KeyEvent.keyCodeFromString(rest);
                        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, k));
                        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, k));
                        break;
                    }
                    case "result": {
                        String[] p = rest.split("\\s+", 3);
                        boolean ok = "ok".equals(p[1]);
                        Intent data = null;
                        if (ok) {
                            data = new Intent();
                            if (p.length > 2) data.setData(Uri.parse(p[2])).putStringArrayListExtra(
                                    RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(Arrays.asList(p[2])));
                        }
                        a.onActivityResult(Integer.parseInt(p[0]), ok ? Activity.RESULT_OK : Activity.RESULT_CANCELED, data);
                        break;
                    }
                    case "page": page(b, rest); break;
                    case "": break;
                    default: System.out.println("commandes : page <méthode> <args…>, open <uri>, key <KEYCODE_…>, result <code> ok|cancel [texte], wait <s>, quit");
                }
            } catch (Exception e) { System.out.println("erreur : " + e); }
        }
    }

    /** Appel d'une méthode de DNSAndroid hors du fil principal, comme la page ; la boucle tourne pendant l'appel. */
    private static Thread last;

    private static void page(Bridge b, String line) throws Exception {
        String[] w = line.split("\\s+", 2);
        Method m = null;
        for (Method x : Bridge.class.getDeclaredMethods())
            if (x.getName().equals(w[0]) && x.isAnnotationPresent(android.webkit.JavascriptInterface.class)) m = x;
        if (m == null) { System.out.println("méthode inconnue"); return; }
        Class<?>[] t = m.getParameterTypes();
        String[] s = t.length == 0 ? new String[0] : (w.length > 1 ? w[1] : "").split("\\s+", t.length);
        Object[] v = new Object[t.length];
        for (int i = 0; i < t.length; i++) {
            String x = i < s.length ? s[i] : null;
            v[i] = t[i] == boolean.class ? Boolean.parseBoolean(x) : t[i] == long.class ? Long.parseLong(x)
                    : t[i] == int.class ? Integer.parseInt(x) : "null".equals(x) ? null : x;
        }
        final Method mm = m;
        for (int ms = 0; last != null && last.isAlive() && ms < 5000; ms += 20) Harness.turn(20);
        Thread th = last = new Thread(() -> {
            Object r;
            try { r = mm.invoke(b, v); } catch (Exception e) { r = e.getCause(); }
            System.out.println("< " + r);
        });
        th.start();
        // Un appel qui attend une action (consentement, reconnaissance vocale…) répond plus tard
        for (int ms = 0; th.isAlive() && ms < 5000; ms += 20) Harness.turn(20);
    }
}
