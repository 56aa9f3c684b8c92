/*
 * Runs MainActivity under Robolectric as an interactive session. It starts three local HTTP
 * servers, passes two of their ports to HostMap, launches the activity, and then dispatches lines
 * read from standard input as commands. Between commands it advances the main looper in 40 ms
 * steps. After each command and each step, watch() plays the system's part: it starts and stops
 * services, delivers started activities, fires due alarms, and prints new notifications, toasts,
 * dialogs, biometric prompts and cast loads. The static controller c, activity a and state st are
 * shared by launch, front, close, watch and the away and screen commands, which keep st matched to
 * the lifecycle calls they make.
 */
package local.dnsiptv;

import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.appwidget.AppWidgetManager;
import android.content.*;
import android.content.pm.PackageManager;
import android.content.res.*;
import android.hardware.biometrics.BiometricPrompt;
import android.net.*;
import android.os.*;
import android.service.notification.StatusBarNotification;
import android.speech.RecognizerIntent;
import android.view.*;
import android.webkit.*;
import android.widget.*;

import androidx.mediarouter.media.MediaRouter;

import com.google.android.gms.cast.*;
import com.google.android.gms.cast.framework.*;

import java.io.*;
import java.lang.reflect.Method;
import java.util.*;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.Test;
import org.junit.runner.*;
import org.robolectric.*;
import org.robolectric.android.controller.*;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;

import standin.DriveServer;
import standin.HostMap;
import standin.OpenSubsServer;
import standin.PortalServer;

/**
 * Démarrage de l'application (README) : MainActivity sous Robolectric, comme Android la lance, et des commandes lues
 * sur l'entrée standard (les gestes de l'utilisateur) ; entre deux, Android fait sa part.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = JsLog.class)
public class Start {
    /**
     * Runs the run() test through JUnit in the same process, with exit status 0 on success and 1
     * otherwise.
     */
    public static void main(String[] args) {
        System.exit(new JUnitCore().run(Start.class).wasSuccessful() ? 0 : 1);
    }

    static ActivityController<MainActivity> c;
    static MainActivity a;
    static Application app;
    static View root;
    /**
     * sid is the start ID for services; it is incremented before each use, so the first is 1. wid
     * stays 0 until the first widget command creates the widget, and is then reused.
     */
    static int st, sid, wid;   // st : 0 à l'écran, 1 image dans l'image, 2 quittée
    /**
     * Service controllers keyed by class name, so repeated starts reach the same instance until a
     * stop destroys it.
     */
    static final Map<String, ServiceController<?>> SVC = new HashMap<>();
    /**
     * Identity-based, so each object is printed once across all watch() calls even if another
     * object equals it.
     */
    static final Set<Object> SEEN = Collections.newSetFromMap(new IdentityHashMap<>());

    @Test public void run() throws Exception {
        File dir = new File("target/standin");
        // Each start returns the port it listens on; only the Drive and subtitle ports go to
        // HostMap.install, and the portal port is only printed.
        int gp = new DriveServer().start(new File(dir, "drive")), op = new OpenSubsServer().start(new File(dir, "subs")), pp = new PortalServer().start(new File(dir, "portal"));
        HostMap.install(gp, op);
        JsLog.print = true;
        app = RuntimeEnvironment.getApplication();
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        // Declared before launch(), so both features already exist when the activity is created.
        pm.setSystemFeature(PackageManager.FEATURE_FINGERPRINT, true);
        pm.setSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE, true);
        launch();
        String ru = RemoteServer.url(a);
        // An empty URL means the remote server is not running; the message names the page call
        // that enables it.
        out("télécommande : " + (ru.isEmpty() ? "arrêtée (page setCfg {\"remote\":true})" : ru));
        System.out.println("Drive (stand-in) : 127.0.0.1:" + gp + "  OpenSubtitles (stand-in) : 127.0.0.1:" + op + "  portail (stand-in) : http://127.0.0.1:" + pp + "/");
        LinkedBlockingQueue<String> in = new LinkedBlockingQueue<>();
        // Blocking reads happen on their own thread so the main loop keeps turning the looper; at
        // end of input or on a read error, "quit" is queued, so closing stdin ends the session
        // through close().
        Thread rd = new Thread(() -> {
            try (BufferedReader r = new BufferedReader(new InputStreamReader(System.in))) {
                for (String l; (l = r.readLine()) != null; ) in.put(l);
            } catch (Exception ignored) {}
            in.add("quit");
        });
        // Daemon, so a reader still blocked in readLine does not keep the JVM alive after run()
        // returns.
        rd.setDaemon(true); rd.start();
        // Shows whatever the activity raised while launching, before the first command.
        watch();
        while (true) {
            String l = in.poll();
            // With no input, 40 ms of looper time still pass, so timers and posted work go on
            // while idle.
            if (l == null) { turn(40); continue; }
            // Splits off the command word, e.g. "page setCfg {\"remote\":true}" gives "page" and
            // "setCfg {\"remote\":true}"; a blank line gives "" and hits the empty case.
            String[] w = l.trim().split("\\s+", 2);
            if (w[0].equals("quit")) { close(); return; }
            // A Bridge is built for each command because restart replaces a; any exception is
            // printed and the loop goes on.
            try { cmd(Harness.bridge(a), w[0], w.length > 1 ? w[1] : null); watch(); } catch (Exception e) { out("erreur : " + e); }
        }
    }

    static void out(Object s) { System.out.println(s); }

    /** Nouvelle activité, au départ et pour `restart` ; affiche l'adresse de la page. */
    static void launch() {
        // A new activity is on screen, so st returns to 0 whatever it was.
        c = Harness.start(); a = c.get(); root = a.getWindow().getDecorView(); st = 0;
        out("page : " + LocalServer.get(a).base() + "/");
    }

    /** Fin de l'activité, qu'elle soit à l'écran, en image dans l'image ou derrière. */
    static void close() { if (st == 0) c.pause(); if (st < 2) c.stop(); c.destroy(); }

    /**
     * The shown dialog is read once here, before the command acts; n collects labels to print when
     * nothing matches.
     */
    static void cmd(Bridge b, String w, String rest) throws Exception {
        WebView web = Harness.web(root);
        WebViewClient wc = shadowOf(web).getWebViewClient();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        AlertDialog d = shown();
        List<String> n = new ArrayList<>();
        switch (w) {
            // Seconds may be fractional; "wait 1.5" asks for 1500 ms, which turn() runs as 38
            // steps of 40 ms, 1520 ms in all.
            case "wait": turn((long) (Double.parseDouble(rest) * 1000)); break;
            case "open": {
                Intent i = new Intent(Intent.ACTION_MAIN).setClass(a, MainActivity.class);
                for (String x : rest == null ? new String[0] : rest.split("\\s+")) {
                    String[] kv = x.split("=", 2);
                    // A token that is not word=value is taken as a URI: it becomes a VIEW intent
                    // that keeps only the extras gathered so far, not the component. Later
                    // key=value tokens are added to it, with true and false stored as boolean
                    // extras.
                    if (!x.matches("\\w+=.*")) i = new Intent(Intent.ACTION_VIEW, Uri.parse(x)).putExtras(i);
                    else if (kv[1].matches("true|false")) i.putExtra(kv[0], Boolean.parseBoolean(kv[1]));
                    else i.putExtra(kv[0], kv[1]);
                }
                front(i);
                break;
            }
            case "key": {
                // keyCodeFromString accepts names such as KEYCODE_BACK; down then up makes one
                // full press.
                int k = KeyEvent.keyCodeFromString(rest);
                a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, k));
                a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, k));
                break;
            }
            case "result": {
                // Form: request code, then "ok" or anything else, then an optional value. For
                // example, "result 3 ok hello" sends RESULT_OK for request 3 with data URI "hello"
                // and EXTRA_RESULTS ["hello"], so both a picked URI and a voice result can be read
                // from the same value.
                String[] p = rest.split("\\s+", 3);
                boolean ok = "ok".equals(p[1]);
                Intent data = !ok ? null : p.length < 3 ? new Intent() : new Intent().setData(Uri.parse(p[2]))
                        .putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(Arrays.asList(p[2])));
                a.onActivityResult(Integer.parseInt(p[0]), ok ? Activity.RESULT_OK : Activity.RESULT_CANCELED, data);
                break;
            }
            case "page": page(b, rest); break;
            case "click": click(root, rest); break;
            case "pick": {
                // Prefers the list of the shown dialog, else the first visible ListView of the
                // activity.
                ListView lv = d != null && d.getListView() != null ? d.getListView() : find(root, ListView.class);
                for (int i = 0; lv != null && i < lv.getCount(); i++) {
                    // Row views come from the adapter rather than from on-screen children, so rows
                    // scrolled out of view can still be matched.
                    View v = lv.getAdapter().getView(i, null, lv);
                    if (label(v).contains(rest)) { lv.performItemClick(v, i, i); return; }
                    n.add(label(v));
                }
                out("éléments : " + n);
                break;
            }
            case "dialog": {
                String t = rest == null ? "" : rest;
                Button bt = d == null ? null : d.getButton(DialogInterface.BUTTON_POSITIVE);
                // k runs over BUTTON_NEUTRAL, BUTTON_NEGATIVE and BUTTON_POSITIVE (-3 to -1). If
                // the text ends with a button's label, that button is used and its label is cut
                // off; otherwise the positive button is used. With a positive button labelled OK,
                // "dialog 1234 OK" types 1234 and presses OK.
                for (int k = -3; d != null && k < 0; k++) {
                    String s = d.getButton(k).getText().toString();
                    if (!s.isEmpty() && t.endsWith(s)) { bt = d.getButton(k); t = t.substring(0, t.length() - s.length()).trim(); }
                }
                // Without a dialog, the text goes to the first visible EditText of the activity.
                EditText et = find(d == null ? root : d.getWindow().getDecorView(), EditText.class);
                if (et != null && !t.isEmpty()) et.setText(t);
                if (bt != null) bt.performClick();
                break;
            }
            case "bio":
                // Any argument but "pin" completes the prompt successfully; "pin" calls the
                // negative button's listener, read by reflection from the prompt's private fields.
                if (!"pin".equals(rest)) ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
                else ((DialogInterface.OnClickListener) ReflectionHelpers.getField(ReflectionHelpers.getField(ShadowBiometricPrompt.getCurrentPrompt(),
                        "mNegativeButtonInfo"), "listener")).onClick(null, DialogInterface.BUTTON_NEGATIVE);
                break;
            // Answers the last key in ASK's iteration order, removing it first; with ASK empty,
            // get(-1) throws and the main loop prints the error.
            case "answer": JsLog.ASK.remove(new ArrayList<>(JsLog.ASK.keySet()).get(JsLog.ASK.size() - 1)).onReceiveValue(rest); break;
            case "away":
                // watch() runs right after the leave hint, so a switch to picture-in-picture is
                // seen and st becomes 1 before the stop decision.
                c.userLeaving();
                watch();
                if (st != 1) { c.pause().stop(); st = 2; }
                // With a duration, the activity comes back to the front once it has passed,
                // without a new intent.
                if (rest != null) { turn((long) (Double.parseDouble(rest) * 1000)); front(null); }
                break;
            // "off" only stops an activity that is on screen; in picture-in-picture or when
            // already stopped, nothing changes.
            case "screen": if ("on".equals(rest)) front(null); else if (st == 0) { c.pause().stop(); st = 2; } break;
            case "restart":   // fermée depuis les applications récentes puis relancée : nouvelle activité, réglages relus
                close(); launch(); break;
            // 15 is ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL.
            case "trim": a.onTrimMemory(15); break;
            case "config": {
                Configuration o = a.getResources().getConfiguration(), cf = new Configuration(o);
                // Orientation 1 (portrait) becomes 2 (landscape) and the reverse, and the width
                // and height in dp are swapped to match.
                cf.orientation = 3 - o.orientation; cf.screenWidthDp = o.screenHeightDp; cf.screenHeightDp = o.screenWidthDp;
                c.configurationChange(cf);
                break;
            }
            case "notify": {
                StatusBarNotification[] all = nm().getActiveNotifications();
                // Scans from the end and sends at most one intent. The content intent is chosen
                // when no text is given or the title contains it, and an action whose title equals
                // the text takes precedence; "notify Pause" presses the Pause action.
                for (int i = all.length - 1; i >= 0; i--) {
                    Notification x = all[i].getNotification();
                    PendingIntent pi = rest == null || ("" + x.extras.get(Notification.EXTRA_TITLE)).contains(rest) ? x.contentIntent : null;
                    for (Notification.Action y : x.actions == null ? new Notification.Action[0] : x.actions) if (("" + y.title).equals(rest)) pi = y.actionIntent;
                    // Opening the content of an auto-cancel notification removes it, as a tap
                    // would.
                    if (pi == x.contentIntent && (x.flags & Notification.FLAG_AUTO_CANCEL) != 0) nm().cancel(all[i].getTag(), all[i].getId());
                    if (pi != null) { pi.send(); break; }
                }
                break;
            }
            // Services that receivers start are picked up by the watch() that follows the command.
            case "boot": app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED)); break;
            case "cast": MediaRouter.getInstance(a).addRoute(rest, rest); break;
            case "fetch": {
                // Prints the intercepted response with its status, MIME type, headers and a UTF-8
                // body; "< null" means the client did not intercept.
                WebResourceResponse r = Harness.off(() -> wc.shouldInterceptRequest(web, rq(rest, false)));
                out(r == null ? "< null" : "< " + r.getStatusCode() + " " + r.getMimeType() + " " + r.getResponseHeaders()
                        + "\n" + new String(Util.readAll(r.getData(), 0), "UTF-8"));
                break;
            }
            // The request is a main-frame request with a gesture; prints whether the client takes
            // over the navigation.
            case "link": out("< " + wc.shouldOverrideUrlLoading(web, rq(rest, true))); break;
            case "search": front(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, rest)); break;
            case "shortcut": {
                XmlResourceParser p = a.getResources().getXml(R.xml.shortcuts);
                java.util.function.Function<String, String> g = k -> p.getAttributeValue("http://schemas.android.com/apk/res/android", k);
                // Walks the shortcuts XML, remembering the last shortcutId seen; an intent element
                // with a data attribute that follows the shortcut named by the argument is
                // launched to the front.
                for (String id = null; p.next() != XmlResourceParser.END_DOCUMENT; )
                    if ("shortcut".equals(p.getName()) && g.apply("shortcutId") != null) id = g.apply("shortcutId");
                    else if ("intent".equals(p.getName()) && rest.equals(id) && g.apply("data") != null)
                        front(new Intent(g.apply("action"), Uri.parse(g.apply("data"))).setClassName(g.apply("targetPackage"), g.apply("targetClass")));
                break;
            }
            case "widget": {
                ShadowAppWidgetManager wm = shadowOf(AppWidgetManager.getInstance(app));
                // Created once per session; later widget commands reuse wid.
                if (wid == 0) wid = wm.createWidget(Widget.class, R.layout.widget);
                for (View v : views(wm.getViewFor(wid), new ArrayList<>())) if (!label(v).isEmpty()) n.add(label(v));
                // Without an argument, lists the labels of the widget's visible views; with one,
                // clicks the matching view.
                if (rest == null) out("widget : " + n); else click(wm.getViewFor(wid), rest);
                break;
            }
            case "net": {
                // Anything other than "on" means off. Both the network info's state and every
                // registered callback are updated, so polling and callback code see the same
                // change.
                Network nw = cm.getActiveNetwork();
                shadowOf(cm.getActiveNetworkInfo()).setConnectionStatus("on".equals(rest));
                for (ConnectivityManager.NetworkCallback cb : shadowOf(cm).getNetworkCallbacks()) if ("on".equals(rest)) cb.onAvailable(nw); else cb.onLost(nw);
                break;
            }
            case "": break;
            // Unknown command.
            default: out("? README");
        }
    }

    /**
     * Watches after every 40 ms step, so things raised while time passes are handled in order;
     * zero or negative time does nothing, and other values round up to a multiple of 40.
     */
    static void turn(long ms) throws Exception {
        for (long t = 0; t < ms; t += 40) { Harness.turn(40); watch(); }
    }

    static NotificationManager nm() { return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE); }

    /** Android : espace libre réel, services, activités lancées, alarmes dues, image dans l'image ; et ce qu'il montre. */
    static void watch() throws Exception {
        File f = app.getFilesDir();
        // Registers the host's real space for "/" in 4096-byte blocks (the >> 12), so StatFs in
        // the app reports actual figures.
        ShadowStatFs.registerStats("/", (int) (f.getTotalSpace() >> 12), (int) (f.getFreeSpace() >> 12), (int) (f.getUsableSpace() >> 12));
        for (Intent s; (s = shadowOf(app).getNextStartedService()) != null; ) {
            String n = s.getComponent().getClassName();
            // The first start of a class creates its service; every start intent then reaches
            // onStartCommand with the next start ID.
            if (!SVC.containsKey(n)) SVC.put(n, Robolectric.buildService((Class<? extends Service>) Class.forName(n), s).create());
            SVC.get(n).withIntent(s).startCommand(0, ++sid);
        }
        // Destroyed and forgotten, so a later start creates a fresh instance.
        for (Intent s; (s = shadowOf(app).getNextStoppedService()) != null; ) if (SVC.get(s.getComponent().getClassName()) != null) SVC.remove(s.getComponent().getClassName()).destroy();
        // Starts aimed at MainActivity reach the current activity as a new intent; all others are
        // only printed.
        for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; )
            if (a.getComponentName().equals(i.getComponent())) front(i);
            else out("activité> " + desc(i));
        ShadowAlarmManager am = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        for (ShadowAlarmManager.ScheduledAlarm x : am.getScheduledAlarms())
            if (x.triggerAtTime <= System.currentTimeMillis()) {   // RTC : horloge de l'application
                out("alarme> " + desc(shadowOf(x.operation).getSavedIntent()));
                am.fireAlarm(x);
            }
        // Printed once per Notification object; an update that posts a new object prints again.
        for (StatusBarNotification s : nm().getActiveNotifications()) {
            Notification n = s.getNotification();
            String t = "notification> " + n.extras.get(Notification.EXTRA_TITLE) + " — " + n.extras.get(Notification.EXTRA_TEXT);
            for (Notification.Action x : n.actions == null ? new Notification.Action[0] : n.actions) t += " [" + x.title + "]";
            if (SEEN.add(n)) out(t);
        }
        if (ShadowToast.getLatestToast() != null && SEEN.add(ShadowToast.getLatestToast())) out("toast> " + ShadowToast.getTextOfLatestToast());
        AlertDialog d = shown();
        // A list dialog shows its items, any other dialog its message.
        if (d != null && SEEN.add(d)) out("boîte> " + shadowOf(d).getTitle() + " : " + (d.getListView() != null ? Arrays.toString(shadowOf(d).getItems()) : shadowOf(d).getMessage()));
        BiometricPrompt p = ShadowBiometricPrompt.getCurrentPrompt();
        if (p != null && SEEN.add(p)) out("biométrie> " + p.getTitle() + " [" + p.getNegativeButtonText() + "]");
        CastSession cs = CastContext.getSharedInstance(a).getSessionManager().getCurrentCastSession();
        MediaLoadRequestData r = cs == null ? null : cs.getRemoteMediaClient().getLastLoadRequest();
        // Each new load request is printed once with its content ID, type, "direct" for live
        // streams, title and start position in seconds.
        if (r != null && SEEN.add(r)) {
            MediaInfo m = r.getMediaInfo();
            out("chromecast> " + m.getContentId() + " " + m.getContentType() + (m.getStreamType() == MediaInfo.STREAM_TYPE_LIVE ? " direct « " : " « ")
                    + m.getMetadata().getString(MediaMetadata.KEY_TITLE) + " » " + r.getCurrentTime() / 1000 + " s");
        }
        // The activity entered picture-in-picture by itself: the mode callback is made by hand and
        // the activity paused, so st becomes 1.
        if (st == 0 && a.isInPictureInPictureMode()) {
            out("image dans l'image");
            a.onPictureInPictureModeChanged(true, a.getResources().getConfiguration());
            c.pause(); st = 1;
        }
        // The shadow flag is cleared so that a single moveTaskToBack is handled only once.
        if (shadowOf(a).isTaskMovedToBack()) {
            ReflectionHelpers.setField(shadowOf(a), "isTaskMovedToBack", false);
            c.pause().stop(); st = 2;
        }
    }

    /** Retour à l'écran, avec l'intention donnée. */
    static void front(Intent i) {
        // From picture-in-picture, the mode flag is cleared before the intent and the mode
        // callback follows it; from stopped, restart comes first. Resume follows in both cases,
        // and an activity already on screen only receives the intent.
        if (st == 1) ReflectionHelpers.setField(shadowOf(a), "isInPictureInPictureMode", false);
        if (st == 2) c.restart();
        if (i != null) c.newIntent(i);
        if (st == 1) a.onPictureInPictureModeChanged(false, a.getResources().getConfiguration());
        if (st != 0) c.resume();
        st = 0;
    }

    /**
     * Wrapped intents (EXTRA_INTENT) are unwrapped recursively. Absent parts are dropped by
     * removing " null", so a VIEW intent with nothing else set prints as just its action.
     */
    static String desc(Intent i) {
        Intent x = i.getParcelableExtra(Intent.EXTRA_INTENT);
        return x != null ? desc(x) : (" " + i.getAction() + " " + i.getData() + " " + i.getType() + " " + i.getComponent() + " " + i.getExtras()).replace(" null", "").trim();
    }

    /**
     * Content description first, then a TextView's text, else empty.
     */
    static String label(View v) { return "" + (v.getContentDescription() != null ? v.getContentDescription() : v instanceof TextView ? ((TextView) v).getText() : ""); }

    /**
     * Pre-order walk; a view that is not VISIBLE is skipped with its whole subtree.
     */
    static List<View> views(View v, List<View> l) {
        if (v.getVisibility() != View.VISIBLE) return l;
        l.add(v);
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) views(((ViewGroup) v).getChildAt(i), l);
        return l;
    }

    /**
     * First match in the pre-order of views().
     */
    static <T> T find(View v, Class<T> k) {
        for (View x : views(v, new ArrayList<>())) if (k.isInstance(x)) return k.cast(x);
        return null;
    }

    /** Touche la vue qui porte ce texte (appui long à défaut), sans texte le milieu de l'écran. */
    static void click(View root, String text) throws Exception {
        // A single tap at the root's centre, 50 ms from down to up, followed by 400 ms of looper
        // time.
        long t = SystemClock.uptimeMillis();
        if (text == null) {   // reconnu après le délai du double appui
            for (int e : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP})
                a.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, e, root.getWidth() / 2f, root.getHeight() / 2f, 0));
            turn(400); return;
        }
        List<String> n = new ArrayList<>();
        // Only labelled views that are clickable or long-clickable; performClick returns false
        // when no click listener is set, and then a long click is tried.
        for (View v : views(root, new ArrayList<>())) if ((v.isClickable() || v.isLongClickable()) && !label(v).isEmpty()) {
            if (label(v).contains(text)) { if (!v.performClick()) v.performLongClick(); return; }
            n.add(label(v));
        }
        for (View v : views(root, new ArrayList<>())) if (v.isClickable() && v instanceof ViewGroup && label(v).isEmpty()) { // case sans texte (multi-écran) : par celui qu'elle contient
            StringBuilder s = new StringBuilder(); for (View w : views(v, new ArrayList<>())) s.append(label(w));
            if (s.toString().contains(text)) { v.performClick(); return; }
        }
        // Nothing matched: prints the labels that could be touched.
        out("à toucher : " + n);
    }

    /**
     * The latest dialog counts only while it is still showing.
     */
    static AlertDialog shown() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        return d != null && d.isShowing() ? d : null;
    }

    /**
     * A GET request with no headers that is never a redirect; it has a gesture only for the main
     * frame.
     */
    static WebResourceRequest rq(String url, boolean main) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return main; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return main; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return new HashMap<>(); }
        };
    }

    /** Appel d'une méthode de DNSAndroid hors du fil principal, comme la page ; la boucle tourne pendant l'appel. */
    private static Thread last;

    private static void page(Bridge b, String line) throws Exception {
        String[] w = line.split("\\s+", 2);
        Method m = null;
        for (Method x : Bridge.class.getDeclaredMethods())
            if (x.getName().equals(w[0]) && x.isAnnotationPresent(android.webkit.JavascriptInterface.class)) m = x;
        if (m == null) { out("méthode inconnue"); return; }
        Class<?>[] t = m.getParameterTypes();
        // The line is split into at most as many words as there are parameters, so the last one
        // takes the rest with its spaces. For example, with two String parameters, "k some value"
        // gives "k" and "some value".
        String[] s = t.length == 0 ? new String[0] : (w.length > 1 ? w[1] : "").split("\\s+", t.length);
        Object[] v = new Object[t.length];
        for (int i = 0; i < t.length; i++) {
            String x = i < s.length ? s[i] : null;
            // Missing words are null. That gives false for a boolean, but a NumberFormatException
            // for an int or a long, which the main loop prints; a word "null" passes null.
            v[i] = t[i] == boolean.class ? Boolean.parseBoolean(x) : t[i] == long.class ? Long.parseLong(x)
                    : t[i] == int.class ? Integer.parseInt(x) : "null".equals(x) ? null : x;
        }
        final Method mm = m;
        // Waits up to 5 s for the previous call to finish, turning the looper meanwhile.
        for (int ms = 0; last != null && last.isAlive() && ms < 5000; ms += 40) turn(40);
        Thread th = last = new Thread(() -> {
            Object r;
            // For a method that throws, the exception it threw (the cause of the
            // InvocationTargetException) is printed in place of a result.
            try { r = mm.invoke(b, v); } catch (Exception e) { r = e.getCause(); }
            out("< " + r);
        });
        th.start();
        // Un appel qui attend une action (consentement, reconnaissance vocale…) répond plus tard
        for (int ms = 0; th.isAlive() && ms < 5000; ms += 40) turn(40);
    }
}
