package local.dnsiptv;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.SearchManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.XmlResourceParser;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.ValueCallback;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.xmlpull.v1.XmlPullParser;

/** Widget, liens dnstv://, raccourcis, recherche, rappels, références de portail, rangées Google TV. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = JsLog.class)
public class AppLinksTest {
    final Application app = RuntimeEnvironment.getApplication();

    /**
     * Advances the main looper's virtual clock by ms and runs the tasks that fall due, so delays
     * can be checked to the millisecond.
     */
    static void idle(long ms) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)); }

    /**
     * Counts the logged script lines that contain s. The tests use it to check that an event was
     * sent exactly a given number of times.
     */
    static long n(String s) { return JsLog.JS.stream().filter(x -> x.contains(s)).count(); }

    /**
     * Builds the __andEmit call text that the page should receive for event e with value v, both
     * JSON-quoted.
     */
    static String ev(String e, String v) { return "__andEmit(" + JSONObject.quote(e) + "," + JSONObject.quote(v) + ")"; }

    @Test public void widget() throws Exception {
        Bridge b = Harness.bridge(Harness.start().get());
        ShadowAppWidgetManager sm = shadowOf(AppWidgetManager.getInstance(app));
        int id = sm.createWidget(Widget.class, R.layout.widget);
        View v = sm.getViewFor(id);
        // Before any widget call, the second line shows the default text.
        assertEquals("DNS TV", ((TextView) v.findViewById(R.id.w_t2)).getText().toString());
        int[] ids = {R.id.w_resume, R.id.w_fav, R.id.w_search, R.id.w_guide};
        String[] to = {"resume", "fav", "search", "guide"};
        for (int i = 0; i < 4; i++) {
            v.findViewById(ids[i]).performClick();
            Intent it = shadowOf(app).getNextStartedActivity();
            assertEquals("dnstv://go?to=" + to[i], it.getDataString());
            assertEquals(MainActivity.class.getName(), it.getComponent().getClassName());
        }
        b.widget("Mes chaînes", "Ce soir");
        v = sm.getViewFor(id);
        assertEquals("Mes chaînes", ((TextView) v.findViewById(R.id.w_t1)).getText().toString());
        assertEquals("Ce soir", ((TextView) v.findViewById(R.id.w_t2)).getText().toString());
        // Bridge.widget also saves the subtitle in the settings.
        assertEquals("Ce soir", Cfg.str("wSub"));
    }

    @Test public void liensEtIntents() throws Exception {
        ActivityController<MainActivity> c = Harness.start();
        // Lets start-up settle and clears the log, so only events caused by the new intent are
        // counted.
        idle(5000); JsLog.JS.clear();
        c.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("dnstv://go?to=fav")));
        // Checks the delay exactly: nothing at 899 ms, and the event at 900 ms.
        idle(899);
        assertEquals(0, n(ev("open:go", "fav")));
        idle(1);
        assertEquals(1, n(ev("open:go", "fav")));
        idle(2600);
        assertEquals(2, n(ev("open:go", "fav"))); // redit pour une page encore en chargement
        // Each case holds an intent, the expected event, and the delay in ms at which that event
        // first appears. One millisecond earlier, it must be absent.
        Object[][] cases = {
                {new Intent(Intent.ACTION_VIEW, Uri.parse("dnstv://info?id=42")), ev("open:info", "42"), 1200},
                {new Intent(Intent.ACTION_VIEW, Uri.parse("dnstv://open?id=7")), ev("open:item", "7"), 1200},
                {new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "météo"), ev("open:search", "météo"), 1200},
                {new Intent().putExtra("notifyTag", "t1"), ev("notify:click", "t1"), 1500}};
        for (Object[] k : cases) {
            JsLog.JS.clear();
            c.newIntent((Intent) k[0]);
            idle((Integer) k[2] - 1);
            assertEquals(0, n((String) k[1]));
            idle(1);
            assertEquals(1, n((String) k[1]));
        }
        idle(5000);
        // After 5 more seconds the count is still one, so the notify:click event is not repeated
        // the way the go link was.
        assertEquals(1, n(ev("notify:click", "t1"))); // une seule fois
        // raccourcis du lanceur : chacun un lien dnstv://go?to=…
        List<String> seen = new ArrayList<>();
        // Reads the launcher shortcuts XML and builds an intent from each intent tag's attributes.
        // Each intent must resolve and must reach the page as a go event after 900 ms.
        XmlResourceParser p = c.get().getResources().getXml(R.xml.shortcuts);
        String A = "http://schemas.android.com/apk/res/android";
        for (int t; (t = p.next()) != XmlPullParser.END_DOCUMENT; ) {
            if (t != XmlPullParser.START_TAG || !"intent".equals(p.getName())) continue;
            Intent it = new Intent(p.getAttributeValue(A, "action"), Uri.parse(p.getAttributeValue(A, "data")))
                    .setClassName(p.getAttributeValue(A, "targetPackage"), p.getAttributeValue(A, "targetClass"));
            // resolveActivity must find a target, which confirms the shortcut's package and class.
            assertNotNull(app.getPackageManager().resolveActivity(it, 0));
            String to = it.getData().getQueryParameter("to");
            seen.add(to);
            JsLog.JS.clear();
            c.newIntent(it);
            idle(900);
            assertEquals(1, n(ev("open:go", to)));
        }
        // Both the order and the content of the shortcuts are fixed.
        assertEquals(List.of("resume", "fav", "search", "guide"), seen);
    }

    @Test public void rappels() throws Exception {
        ActivityController<MainActivity> c = Harness.start();
        Bridge b = Harness.bridge(c.get());
        ShadowAlarmManager am = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // The alarm is one hour ahead, so neither reminder comes due during the test.
        long at = System.currentTimeMillis() + 3600_000;
        assertTrue(b.remind("r1", "Journal", "À 20:00 sur Ch 1", at));
        assertTrue(b.remind("r2", "Météo", "", at + 60_000));
        b.unremind("r2");
        // r2 was cancelled by its tag, which leaves only r1.
        assertEquals(1, am.getScheduledAlarms().size());
        ShadowAlarmManager.ScheduledAlarm al = am.getScheduledAlarms().get(0);
        assertEquals(at, al.triggerAtTime);
        // Delivers the alarm's saved intent straight to a new receiver, without letting time pass.
        new Reminder().onReceive(app, shadowOf(al.operation).getSavedIntent());
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification no = shadowOf(nm).getNotification("r1", 1);
        assertEquals("rappels", no.getChannelId());
        assertNotNull(nm.getNotificationChannel("rappels"));
        assertEquals("Journal", no.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("À 20:00 sur Ch 1", no.extras.getString(Notification.EXTRA_TEXT));
        // The tap intent targets MainActivity. Sending it yields a notify:click event with the tag
        // after 1500 ms.
        Intent open = shadowOf(no.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        JsLog.JS.clear();
        c.newIntent(open);
        idle(1500);
        assertEquals(1, n(ev("notify:click", "r1")));
    }

    @Test public void referencesDePortail() throws Exception {
        List<String> hits = new CopyOnWriteArrayList<>();
        // Port 0 picks a free port. Each request path is recorded, and then 100 chunks of 1000
        // bytes are sent 100 ms apart, about 10 s in all, so the player stays connected.
        HttpServer srv = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        srv.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        srv.createContext("/", x -> { hits.add(x.getRequestURI().getPath()); x.sendResponseHeaders(200, 0);
            try { for (int i = 0; i < 100; i++) { x.getResponseBody().write(new byte[1000]); x.getResponseBody().flush(); Thread.sleep(100); } } catch (Exception e) { } x.close(); });
        srv.start();
        String base = "http://127.0.0.1:" + srv.getAddress().getPort();
        try {
            MainActivity a = Harness.start().get();
            Bridge b = Harness.bridge(a);
            NativePlayer np = player(a);
            // 1) la page répond par le lien ; 2) elle ne répond pas, puis le remet par stkLink
            for (int i = 1; i <= 2; i++) {
                // ask is the script the app must run to request the link for this reference.
                String ref = "stk:ch/" + i, ask = "window.__stkLink(" + JSONObject.quote(ref) + ")";
                play(b, ref);
                Harness.until(() -> n(ask) > 0, 8000);
                // Takes the callback attached to that script and answers it: case 1 with a quoted
                // URL, and case 2 with null.
                ValueCallback<String> cb = JsLog.ASK.entrySet().stream().filter(e -> e.getKey().contains(ask)).findFirst().get().getValue();
                cb.onReceiveValue(i == 1 ? JSONObject.quote(base + "/real1.ts") : "null");
                // After the null answer, no fetch may happen within 300 ms. The late stkLink then
                // hands over the link and wakes the waiting thread.
                if (i == 2) { Harness.turn(300); assertFalse(hits.contains("/real2.ts")); b.stkLink(ref, base + "/real2.ts"); }
                String p = "/real" + i + ".ts";
                Harness.until(() -> hits.contains(p), 8000);
                // The player's current item must use the resolved link, not the stk: reference.
                assertEquals(base + "/real" + i + ".ts", np.exo().getCurrentMediaItem().localConfiguration.uri.toString());
            }
            // 3) rien en 20 s (attente écourtée) : chemin d'erreur du lecteur, qui redemande le lien
            String ask = "window.__stkLink(" + JSONObject.quote("stk:ch/3") + ")";
            play(b, "stk:ch/3");
            Harness.turn(500);
            assertEquals(1, n(ask));
            // Interrupting the thread named portail cuts its wait short, as if the 20 s had run
            // out.
            portail().interrupt();
            Harness.until(() -> n(ask) == 2, 8000);
            // The player still holds the link from case 2, so the request that got no answer did
            // not replace it.
            assertEquals(base + "/real2.ts", np.exo().getCurrentMediaItem().localConfiguration.uri.toString());
            b.stop(); portail().interrupt();
            // 4) même référence demandée deux fois : la fin de la première attente laisse la seconde
            Harness.until(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().equals("portail")));
            play(b, "stk:ch/4"); Harness.turn(300); Thread t1 = portail();
            // The first waiting thread is interrupted only after the second request has
            // registered. StkWait.ask removes only its own latch, so the second wait still
            // receives the link.
            play(b, "stk:ch/4"); Harness.turn(300); t1.interrupt(); Harness.turn(300);
            b.stkLink("stk:ch/4", base + "/real4.ts");
            Harness.until(() -> hits.contains("/real4.ts"), 3000);
            b.stop();
        } finally { srv.stop(0); }
    }

    /**
     * Plays a one-item live list whose id and URL are both the given reference.
     */
    static void play(Bridge b, String url) throws Exception {
        JSONObject it = new JSONObject().put("id", url).put("name", "Portail").put("url", url).put("live", true);
        b.play(new JSONObject().put("item", it).put("list", new JSONArray().put(it)).toString());
    }

    /**
     * Returns a live thread named portail, and throws if there is none.
     */
    static Thread portail() {
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().equals("portail")).findFirst().orElseThrow();
    }

    static NativePlayer player(MainActivity a) throws Exception {
        // Reflection reads the private nativePlayer field so the test can reach np.exo().
        java.lang.reflect.Field f = MainActivity.class.getDeclaredField("nativePlayer"); f.setAccessible(true);
        return (NativePlayer) f.get(a);
    }

    @Test public void rangeesGoogleTv() {
        Bridge b = Harness.bridge(Harness.start().get());
        // Both calls answer with the text false rather than an ok:false error object.
        assertEquals("false", b.favRow("[{\"id\":\"1\",\"name\":\"Ch 1\"}]"));
        assertEquals("false", b.watchNext("[{\"id\":\"f1\",\"pos\":60}]"));
    }
}
