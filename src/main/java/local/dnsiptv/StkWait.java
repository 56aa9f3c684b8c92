package local.dnsiptv;

import android.app.Activity;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.json.JSONTokener;

/** Références de portail (« stk:… ») : la page fournit le vrai lien, à chaque demande. */
final class StkWait {
    private static final Map<String, CountDownLatch> WAIT = new ConcurrentHashMap<>();
    private static final Map<String, String> LINKS = new ConcurrentHashMap<>();

    private StkWait() {}

    static boolean isRef(String u) { return u != null && u.startsWith("stk:"); }

    /** Hors du fil principal : demande le lien à la page, attend 20 s au plus ; null sans réponse. */
    static String ask(Activity a, NativePlayer.Host host, String ref) {
        CountDownLatch l = new CountDownLatch(1);
        LINKS.remove(ref);
        WAIT.put(ref, l);
        a.runOnUiThread(() -> host.call("window.__stkLink(" + JSONObject.quote(ref) + ")", v -> {
            try {
                Object o = v == null ? null : new JSONTokener(v).nextValue();
                if (o instanceof String && Util.isHttp((String) o)) link(ref, (String) o);
            } catch (Exception ignored) {}
        }));
        try { l.await(20, TimeUnit.SECONDS); } catch (InterruptedException ignored) {}
        WAIT.remove(ref, l);                     // seulement la sienne : une demande plus récente attend peut-être
        return LINKS.remove(ref);
    }

    /** Lien remis par la page (Bridge.stkLink). */
    static void link(String ref, String url) {
        if (url != null && !url.isEmpty()) LINKS.put(ref, url);
        CountDownLatch l = WAIT.get(ref);
        if (l != null) l.countDown();
    }
}
