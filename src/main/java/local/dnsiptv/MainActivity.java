/*
 * Runs the app's only screen: a WebView showing the page from LocalServer, with NativePlayer and
 * MultiView drawn over it in the same FrameLayout root. The page reaches Java through the Bridge
 * registered as DNSAndroid. Java sends events back by evaluating calls to page functions such as
 * __andEmit, __tvKey, __andKey, __andPrompt and __andBack, and each call first checks that the
 * function exists. dispatchKeyEvent passes each key to MultiView, then NativePlayer, then TV
 * handling, then the page. onCreate sets static callbacks on RemoteServer and Recorder and
 * onDestroy clears them, while the other lifecycle methods manage immersive mode, background
 * audio, picture-in-picture and recovery after the renderer dies.
 */
package local.dnsiptv;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Toast;

import java.io.File;
import java.net.HttpURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends Activity {

    private WebView web;
    private NativePlayer nativePlayer;
    /**
     * Also read inside the MultiView.Host callback created in onCreate, which closes the grid
     * before handing one item to the full player.
     */
    MultiView mv;
    private FrameLayout root;
    private Bridge bridge;
    private boolean tv;
    /**
     * Page-requested full screen, set through setFull; each time immersive mode is recomputed it
     * is combined with tv and player visibility.
     */
    private boolean full;
    /**
     * Request code matched in onActivityResult to deliver the file chooser result.
     */
    private static final int REQ_FILE = 7;
    /**
     * Request code passed with the notification permission request.
     */
    private static final int REQ_NOTIF = 8;
    /**
     * File chooser callback waiting for onActivityResult; it is cleared once answered, and a new
     * chooser first answers any older one with null.
     */
    private ValueCallback<Uri[]> fileCb;
    /**
     * Full-screen view handed over by the page; while non-null, back() closes it and tvKey leaves
     * keys to normal dispatch.
     */
    private View customView;
    private WebChromeClient.CustomViewCallback customCb;
    /**
     * Time of the back press that showed the exit toast; a second press within 2200 ms moves the
     * task to the back.
     */
    private long backAt = 0;
    /**
     * Wall-clock time of the last onPause, read by onResume to detect an absence longer than 60 s
     * and then reset to 0.
     */
    private long pausedAt = 0;

    /**
     * Main-thread handler used for delayed UI work and for moving js() calls off background
     * threads.
     */
    final Handler h = new Handler(Looper.getMainLooper());

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        // Configuration is initialised before the Net and Cfg.log calls that follow it.
        Cfg.init(this);
        Net.applyProxy();
        Cfg.log("Démarrage Android " + Build.VERSION.RELEASE + " " + Build.MODEL);

        // The instanceof check keeps a recreated activity, whose onCreate runs again in the same
        // process, from wrapping one CrashLog inside another and logging each crash twice.
        Thread.UncaughtExceptionHandler prev = Thread.getDefaultUncaughtExceptionHandler();
        if (!(prev instanceof CrashLog)) Thread.setDefaultUncaughtExceptionHandler(new CrashLog(prev));

        tv = false;

        // Fetched early because its base() builds the start URL loaded at the end of onCreate.
        LocalServer server = LocalServer.get(this);

        root = new FrameLayout(this);
        // Same colour as the WebView background, so any area the WebView or player leaves
        // uncovered matches it.
        root.setBackgroundColor(Color.parseColor("#0b0f1a"));
        setContentView(root);

        web = new WebView(this);
        web.setBackgroundColor(Color.parseColor("#0b0f1a"));
        // -1 is MATCH_PARENT for both width and height.
        root.addView(web, new FrameLayout.LayoutParams(-1, -1));

        WebSettings s = web.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setDatabaseEnabled(true);
        // Lets playback started by page script run without a user tap.
        s.setMediaPlaybackRequiresUserGesture(false);
        // The page may load http resources whatever scheme the page itself uses.
        s.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        s.setUseWideViewPort(true);
        s.setLoadWithOverviewMode(true);
        s.setSupportZoom(false);
        s.setBuiltInZoomControls(false);
        s.setDisplayZoomControls(false);
        // Taille de texte fixe, indépendante du réglage système
        s.setTextZoom(100);
        // File URLs are closed to the page, while content URIs, such as those returned by the file
        // chooser, remain readable.
        s.setAllowFileAccess(false);
        s.setAllowContentAccess(true);
        s.setJavaScriptCanOpenWindowsAutomatically(false);
        // Appends a marker to the default agent rather than replacing it; Client reuses this
        // string for proxied requests that carry no User-Agent.
        s.setUserAgentString(s.getUserAgentString() + " DNSIPTV-Android");
        web.setFocusable(true);
        web.setFocusableInTouchMode(true);
        web.setOverScrollMode(View.OVER_SCROLL_NEVER);
        // Rendering tweaks applied only in TV mode, both reduced on low-memory devices.
        if (tv) {
            // Pré-rendu hors écran, sauf sur appareil à faible mémoire
            if (Build.VERSION.SDK_INT >= 23 && !lowMem()) s.setOffscreenPreRaster(true);
            // Priorité du moteur de rendu
            if (Build.VERSION.SDK_INT >= 26) web.setRendererPriorityPolicy(
                    android.webkit.WebView.RENDERER_PRIORITY_IMPORTANT, lowMem());
        }

        // Registered before loadUrl, because an interface added with addJavascriptInterface only
        // appears to pages loaded after the call.
        bridge = new Bridge(this);
        web.addJavascriptInterface(bridge, "DNSAndroid");
        web.setWebViewClient(new Client());
        web.setWebChromeClient(new Chrome());

        // The player reaches back into the activity through this host for script evaluation,
        // orientation, system bars, focus and display frequency.
        nativePlayer = new NativePlayer(this, root, new NativePlayer.Host() {
            @Override public void js(String script) { MainActivity.this.js(script); }
            @Override public void onShown(boolean shown) {
                if (!tv) {
                    String orient = NativePlayer.orient;
                    // Orientation setting: "land" gives sensor landscape, "user" gives full user,
                    // and any other value, null included, gives full sensor.
                    int want = "land".equals(orient) ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
                            : "user".equals(orient) ? ActivityInfo.SCREEN_ORIENTATION_FULL_USER
                            : ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR;
                    // When the player hides, orientation goes back to unspecified so the activity
                    // follows its default.
                    setRequestedOrientation(shown ? want : ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                }
                // System bars stay hidden while the player, page full screen or TV mode still
                // calls for it.
                immersive(shown || full || tv);
                // safeArea runs 300 ms later, after the orientation and system-bar changes
                // requested just above.
                if (shown) h.postDelayed(nativePlayer::safeArea, 300);
                // web is null after onDestroy or after the renderer died, so focus handling is
                // skipped.
                if (web == null) return;
                if (tv) {
                    // On TV the WebView gives up focus while the player is shown and takes it back
                    // when it hides.
                    web.setFocusable(!shown);
                    web.setFocusableInTouchMode(!shown);
                }
                if (!shown) web.requestFocus();
            }
            @Override public void info(String id, final ValueCallback<String> cb) {
                if (web == null) { cb.onReceiveValue(null); return; }
                // The IIFE with try/catch makes a missing __andInfo or a thrown error yield null.
                // Because the script returns a JSON string, evaluateJavascript hands back that
                // string JSON-encoded once more, for example "{\"a\":1}" in quotes.
                web.evaluateJavascript("(function(){try{return window.__andInfo?JSON.stringify(__andInfo(" +
                        JSONObject.quote(id) + ")):null}catch(e){return null}})()", v -> {
                    // JSONTokener strips the outer string literal, so the callback gets the inner
                    // JSON text such as {"a":1}; the text "null" or a parse failure gives null.
                    try { cb.onReceiveValue((v == null || "null".equals(v)) ? null : new org.json.JSONTokener(v).nextValue().toString()); }
                    catch (Exception e) { cb.onReceiveValue(null); }
                });
            }
            @Override public void eval(String script, ValueCallback<String> cb) {
                if (web == null) { if (cb != null) cb.onReceiveValue(null); return; }
                // The callback may be null here, and the raw JSON-encoded result is passed on
                // unchanged.
                web.evaluateJavascript(script, cb);
            }
            @Override public void call(String expr, final ValueCallback<String> cb) {
                if (web == null) { cb.onReceiveValue(null); return; }
                // expr is inserted as written and must be one JavaScript expression; an exception
                // inside it returns null.
                web.evaluateJavascript("(function(){try{return " + expr + "}catch(e){return null}})()", cb);
            }
            @Override public void frameRate(float fps) { setFrameRate(fps); }
        });
        nativePlayer.tv = tv;

        // full() replaces the grid with one item in the full player, sent as a one-entry list; the
        // page then gets mv:closed true, while a plain close reports false.
        mv = new MultiView(this, root, new MultiView.Host() {
            @Override public void full(org.json.JSONObject item) {
                mv.close(false);
                try {
                    nativePlayer.play(new org.json.JSONObject()
                            .put("item", item).put("list", new org.json.JSONArray().put(item)));
                } catch (Exception ignored) { }
                emit("mv:closed", "true");
            }
            @Override public void closed() { emit("mv:closed", "false"); }
        });

        // Scheduled recordings are armed only in TV mode.
        if (tv) RecSched.armAll(this);
        // Recorder events go straight to the page; the data object is serialised as a JSON
        // literal.
        Recorder.events = (ev, data) -> emit(ev, data.toString());
        // Remote commands can arrive off the main thread, so each is handled inside runOnUiThread.
        RemoteServer.cmd = cmd -> runOnUiThread(() -> {
            // A "key:" command becomes a synthesised key press, e.g. "key:ok" dispatches
            // DPAD_CENTER.
            if (cmd.startsWith("key:")) { remoteKey(cmd.substring(4)); return; }
            // Télécommandes génériques (play/pause/…) : dans le lecteur
            // elles pilotent la lecture, pas la page d'accueil
            if (nativePlayer.visible() && !cmd.startsWith("play:") && !cmd.startsWith("sleep:")
                    && !"fs".equals(cmd) && !"prev".equals(cmd))
                nativePlayer.cmd(cmd);
            else emit("remote:cmd", JSONObject.quote(cmd));
        });
        // jsValue keeps valid JSON as a literal and quotes anything else, so the page receives
        // objects as objects.
        RemoteServer.src = v -> emit("remote:src", jsValue(v));
        RemoteServer.open = v -> emit("remote:open", jsValue(v));
        RemoteServer.search = v -> emit("remote:search", jsValue(v));
        RemoteServer.imp = v -> emit("remote:import", jsValue(v));
        // Subtitle upload: a JSON object with name and text is written to a cache file, then added
        // to the visible player or forwarded to the page.
        RemoteServer.sub = j -> runOnUiThread(() -> {
            try {
                org.json.JSONObject o = new org.json.JSONObject(j);
                // Characters other than word characters, dot, hyphen and space become underscores,
                // so "../a b?.srt" gives ".._a b_.srt" and no path separator survives.
                String name = o.optString("name", "sous-titres.srt").replaceAll("[^\\w.\\- ]", "_");
                java.io.File dir = new java.io.File(getCacheDir(), "subs"); dir.mkdirs();
                // The millisecond prefix keeps two uploads with the same name from overwriting
                // each other.
                java.io.File f = new java.io.File(dir, System.currentTimeMillis() + "-" + name);
                try (java.io.FileOutputStream fo = new java.io.FileOutputStream(f)) {
                    fo.write(o.optString("text").getBytes(java.nio.charset.StandardCharsets.UTF_8));
                }
                // Falls back to the page when the player is hidden or addSub returns false.
                if (nativePlayer.visible() && nativePlayer.addSub(f, name))
                    toast("Sous-titres ajoutés : " + name);
                else emit("remote:sub", o.toString());
            } catch (Exception e) { Cfg.log("sous-titres : " + e); }
        });
        // The server is restarted only after all its callbacks are set.
        RemoteServer.restart(this);
        // Cleanup of recordings runs on its own thread, off the main thread.
        new Thread(() -> Recorder.clean(this)).start();

        immersive(tv);
        // Intent events are posted with delays, so handling the intent before loadUrl still
        // reaches a page that has loaded by then.
        handleIntent(getIntent());
        try {
            long vc;
            // getLongVersionCode exists from API 28; older systems use the int versionCode.
            if (Build.VERSION.SDK_INT >= 28) vc = getPackageManager().getPackageInfo(getPackageName(), 0).getLongVersionCode();
            else vc = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
            SharedPreferences sp = getSharedPreferences("dnsweb", MODE_PRIVATE);
            // The WebView cache is cleared whenever the stored version code differs, including
            // first launch where the default -1 never matches.
            if (sp.getLong("vc", -1) != vc) { web.clearCache(true); sp.edit().putLong("vc", vc).apply(); }
        } catch (Exception ignored) {}
        // The page always comes from the local server's root.
        web.loadUrl(server.base() + "/");
        // Reprend une connexion Google interrompue par le redémarrage de l'application
        if (Drive.resumeLost(this)) Cfg.log("Connexion Google terminée après redémarrage de l'application");
        web.requestFocus();
    }

    // Télécommande à distance : simule l'appui puis le relâchement d'une touche
    private void remoteKey(String k) {
        // Code 0 means the name matched no case, and the command is ignored.
        int code = 0;
        switch (k) {
            case "up": code = KeyEvent.KEYCODE_DPAD_UP; break;
            case "down": code = KeyEvent.KEYCODE_DPAD_DOWN; break;
            case "left": code = KeyEvent.KEYCODE_DPAD_LEFT; break;
            case "right": code = KeyEvent.KEYCODE_DPAD_RIGHT; break;
            case "ok": code = KeyEvent.KEYCODE_DPAD_CENTER; break;
            case "back": code = KeyEvent.KEYCODE_BACK; break;
            case "menu": code = KeyEvent.KEYCODE_MENU; break;
            case "info": code = KeyEvent.KEYCODE_INFO; break;
        }
        if (code == 0) return;
        long now = SystemClock.uptimeMillis();
        // Down and up are sent through dispatchKeyEvent so remote keys follow the same routing as
        // physical ones; repeat count 0 lets back() and OK handling treat the down as a fresh
        // press.
        dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, code, 0));
        dispatchKeyEvent(new KeyEvent(now, now + 60, KeyEvent.ACTION_UP, code, 0));
    }

    /**
     * Screen facts sent to the page. Sizes are in dp, e.g. a 2400 px wide root at density 3 gives
     * w 800. One try covers every put, so a failure returns whatever keys were filled before it.
     */
    JSONObject env() {
        JSONObject o = new JSONObject();
        try {
            DisplayMetrics dm = getResources().getDisplayMetrics();
            // root reports 0 before its first layout, so display metrics stand in until then.
            int w = (root != null && root.getWidth() > 0) ? root.getWidth() : dm.widthPixels;
            int h = (root != null && root.getHeight() > 0) ? root.getHeight() : dm.heightPixels;
            o.put("tv", tv);
            o.put("w", Math.round(w / dm.density));
            o.put("h", Math.round(h / dm.density));
            o.put("density", dm.density);
            o.put("sw", getResources().getConfiguration().smallestScreenWidthDp);
            o.put("sdk", Build.VERSION.SDK_INT);
            o.put("fontScale", getResources().getConfiguration().fontScale);
            o.put("model", Build.MODEL);
            o.put("version", getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
            o.put("lowMem", lowMem());
            try {
                android.view.accessibility.AccessibilityManager am =
                        (android.view.accessibility.AccessibilityManager) getSystemService(
                                ACCESSIBILITY_SERVICE);
                // a11y is true only when accessibility is on and touch exploration is active.
                o.put("a11y", am != null && am.isEnabled() && am.isTouchExplorationEnabled());
            } catch (Exception ignored) {}
            o.put("pip", Build.VERSION.SDK_INT >= 26 &&
                    getPackageManager().hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE));
        } catch (Exception ignored) {}
        return o;
    }

    boolean isTv() { return tv; }

    /**
     * Memoised result of lowMem; null until the first call.
     */
    private Boolean lowMemCache;

    boolean lowMem() {
        if (lowMemCache == null) {
            try {
                ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
                ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
                am.getMemoryInfo(mi);
                // Low memory means the system flags the device or total RAM is below 2.5e9 bytes,
                // so a 2 GB device counts as low. A failure is cached as false.
                lowMemCache = am.isLowRamDevice() || mi.totalMem < (long) 2.5e9;
            } catch (Exception e) { lowMemCache = false; }
        }
        return lowMemCache;
    }

    @Override public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        // Forwards RUNNING_LOW and every higher level, UI_HIDDEN among them, to the page as
        // mem:low with the numeric level.
        if (level >= TRIM_MEMORY_RUNNING_LOW || level == TRIM_MEMORY_UI_HIDDEN)
            emit("mem:low", String.valueOf(level));
    }

    void js(String script) {
        // WebView calls must run on the main thread; from any other thread the script is posted,
        // and web is checked again when it runs because it may have been destroyed by then.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            if (web != null) web.evaluateJavascript(script, null);
        } else h.post(() -> { if (web != null) web.evaluateJavascript(script, null); });
    }

    /**
     * data must already be a JavaScript expression, such as a quoted string, a JSON literal or
     * null; only the event name is quoted here.
     */
    void emit(String event, String data) {
        js("window.__andEmit&&__andEmit(" + JSONObject.quote(event) + "," + data + ")");
    }

    /** Valeur JSON reçue réécrite en littéral ; tout autre texte devient une chaîne. */
    private static String jsValue(String v) {
        if (v == null) return "null";
        try {
            org.json.JSONTokener t = new org.json.JSONTokener(v);
            Object o = t.nextValue();
            // nextClean returns 0 only when nothing but whitespace follows the value, so text with
            // anything trailing falls through to quoting.
            if (t.nextClean() == 0) {
                // Serialising a one-element array and cutting off the brackets yields the value as
                // compact JSON, e.g. " {\"a\": 1} " becomes {"a":1}.
                String s = new JSONArray().put(o).toString();
                return s.substring(1, s.length() - 1);
            }
        } catch (Exception ignored) {}
        return JSONObject.quote(v);
    }

    void toast(String s) { runOnUiThread(() -> Toast.makeText(this, s, Toast.LENGTH_LONG).show()); }

    void nativePlay(JSONObject params) { nativePlayer.play(params); }

    // Mini-lecteur dans le carré du mur des chaînes (TV)
    void preview(JSONObject r) {
        if (!tv || web == null) return;
        if (r == null) { nativePlayer.previewStop(); return; }
        // Rectangle values are in page pixels on a page vw wide (default 1920); e.g. a 1280 px
        // WebView gives sc 0.667, so x 300 lands at 200 px plus web.getLeft(). Math.max(1, …)
        // avoids division by zero.
        float sc = (float) web.getWidth() / (float) Math.max(1, r.optDouble("vw", 1920));
        int x = web.getLeft() + Math.round((float) r.optDouble("x") * sc);
        int y = web.getTop() + Math.round((float) r.optDouble("y") * sc);
        // Décodeur demandé pour l'aperçu
        if (r.has("dec")) nativePlayer.decoder(r.optString("dec"));
        try {
            nativePlayer.preview(new JSONObject()
                            .put("url", r.optString("url")).put("alt", r.optString("alt"))
                            .put("id", r.optString("id")).put("name", r.optString("name"))
                            .put("live", true),
                    x, y, Math.round((float) r.optDouble("w") * sc),
                    Math.round((float) r.optDouble("h") * sc), (float) r.optDouble("vol", 1));
        } catch (Exception ignored) { }
    }

    void previewStop() { nativePlayer.previewStop(); }
    void previewHold() { nativePlayer.previewHold(); }

    void nativeStop() { nativePlayer.stopAndHide(); }
    void nativeState(JSONObject s) { nativePlayer.setState(s); }

    /** Lit un enregistrement dans le lecteur natif. */
    void playRecording(final File f) {
        // Runs on the UI thread because the native player is touched there; the file name is
        // URI-encoded into the local server's /rec URL.
        runOnUiThread(() -> {
            try {
                JSONObject m = new JSONObject();
                m.put("id", "rec:" + f.getName());
                m.put("name", f.getName());
                m.put("url", LocalServer.get(this).base() + "/rec?f=" + Uri.encode(f.getName()));
                m.put("live", false);
                JSONObject a = new JSONObject();
                a.put("item", m);
                nativePlayer.play(a);
            } catch (Exception ignored) {}
        });
    }

    void openUrl(String url) {
        try {
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            // NEW_TASK opens the link outside this activity's task; with no matching app a toast
            // is shown.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(i);
        } catch (ActivityNotFoundException e) { toast("Aucune application pour ouvrir ce lien"); }
    }

    /** Ouvre un flux dans un lecteur externe. true si un lecteur a été lancé. */
    boolean openExternal(String url) {
        // Only URLs accepted by Util.isHttp are offered to other players; false tells the caller
        // nothing was started.
        if (!Util.isHttp(url)) return false;
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setDataAndType(Uri.parse(url), "video/*");
        i.putExtra("title", "DNS TV");
        java.util.List<android.content.pm.ResolveInfo> apps =
                getPackageManager().queryIntentActivities(i, 0);
        if (apps == null || apps.isEmpty()) return false;
        try { startActivity(Intent.createChooser(i, "Ouvrir avec…").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)); return true; }
        catch (Exception e) { return false; }
    }

    void keepAwake(final boolean on) {
        runOnUiThread(() -> { if (on) getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); else getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); });
    }

    void setFull(boolean on) {
        // Recomputes immersive mode from every reason, so turning page full screen off keeps bars
        // hidden while TV mode or the player still needs it.
        runOnUiThread(() -> { full = on; immersive(on || tv || nativePlayer.visible()); });
    }

    /** Plein écran immersif (barres système masquées) et affichage sous l'encoche. */
    private void immersive(boolean on) {
        if (Build.VERSION.SDK_INT >= 28) {
            WindowManager.LayoutParams lp = getWindow().getAttributes();
            // Window attributes are rewritten only when the cutout mode actually changes.
            int want = on ? WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES :
                    WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_DEFAULT;
            if (lp.layoutInDisplayCutoutMode != want) { lp.layoutInDisplayCutoutMode = want; getWindow().setAttributes(lp); }
        }
        View d = getWindow().getDecorView();
        if (on) {
            // IMMERSIVE_STICKY lets a swipe show the bars for a moment without leaving immersive
            // mode; clearing to 0 shows them again.
            int flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
            d.setSystemUiVisibility(flags);
        } else d.setSystemUiVisibility(0);
    }

    /** Mini-lecteur flottant (Android 8+). true si le mode est entré. */
    boolean pip(final boolean live) {
        // Only live content enters picture-in-picture, and only on API 26+ devices with the
        // feature.
        if (!live || Build.VERSION.SDK_INT < 26 ||
                !getPackageManager().hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE)) return false;
        final java.util.concurrent.atomic.AtomicReference<Boolean> ok =
                new java.util.concurrent.atomic.AtomicReference<>(false);
        // The caller waits up to 3 s for the UI thread; on the main thread runOnUiThread runs the
        // block at once, so the latch is already released. A timeout returns false.
        java.util.concurrent.CountDownLatch latch = new java.util.concurrent.CountDownLatch(1);
        runOnUiThread(() -> {
            try {
                ok.set(Build.VERSION.SDK_INT >= 26 && enterPictureInPictureMode(
                        new android.app.PictureInPictureParams.Builder()
                                .setAspectRatio(new android.util.Rational(16, 9)).build()));
            } catch (Exception ignored) {}
            latch.countDown();
        });
        try { latch.await(3, java.util.concurrent.TimeUnit.SECONDS); } catch (InterruptedException ignored) {}
        return ok.get();
    }

    /** Demande la permission des notifications (Android 13+). */
    void askNotifPermission() {
        // Asks only on API 33+ and only while the permission is not yet granted.
        if (Build.VERSION.SDK_INT >= 33 && checkSelfPermission(
                android.Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            runOnUiThread(() -> requestPermissions(
                    new String[]{android.Manifest.permission.POST_NOTIFICATIONS}, REQ_NOTIF));
        }
    }

    /** Capture la page affichée (ou un rectangle CSS envoyé par le JS). */
    String shot(final JSONObject rect) {
        // The WebView is drawn on the UI thread while the caller waits up to 5 s; an empty string
        // means no capture.
        final java.util.concurrent.atomic.AtomicReference<android.graphics.Bitmap> ref =
                new java.util.concurrent.atomic.AtomicReference<>();
        java.util.concurrent.CountDownLatch latch = new java.util.concurrent.CountDownLatch(1);
        runOnUiThread(() -> {
            try {
                android.graphics.Bitmap page = android.graphics.Bitmap.createBitmap(
                        web.getWidth(), web.getHeight(), android.graphics.Bitmap.Config.ARGB_8888);
                web.draw(new android.graphics.Canvas(page));
                // Without a rectangle sc is 1; with one it comes from web.getScale() when
                // positive, else from the view width over env's width in dp.
                float sc = (float) web.getWidth() /
                        Math.max(1, rect == null ? web.getWidth() : env().optInt("w", web.getWidth()));
                android.graphics.Bitmap out = page;
                if (rect != null) {
                    float ns = web.getScale();
                    if (ns > 0) sc = ns;
                    // Crop in view pixels, clamped to the bitmap: at scale 2, x 10 y 20 width 100
                    // height 50 crops 20,40,200,100. A crop of 10 px or less either way, e.g. x
                    // past the edge, keeps the whole page.
                    int x = Math.max(0, Math.round((float) rect.optDouble("x") * sc));
                    int y = Math.max(0, Math.round((float) rect.optDouble("y") * sc));
                    int w = Math.min(page.getWidth() - x, Math.round((float) rect.optDouble("width") * sc));
                    int h = Math.min(page.getHeight() - y, Math.round((float) rect.optDouble("height") * sc));
                    if (w > 10 && h > 10)
                        out = android.graphics.Bitmap.createBitmap(page, x, y, w, h);
                }
                ref.set(out);
            } catch (Exception ignored) {}
            latch.countDown();
        });
        try { latch.await(5, java.util.concurrent.TimeUnit.SECONDS); } catch (InterruptedException ignored) {}
        android.graphics.Bitmap bm = ref.get();
        if (bm == null) return "";
        try {
            java.io.File dir = new java.io.File(getExternalFilesDir(android.os.Environment.DIRECTORY_PICTURES), "DNS-IPTV");
            dir.mkdirs();
            // Saved as PNG in the app's external pictures folder under DNS-IPTV, named by local
            // time to the second; the absolute path is returned.
            java.io.File f = new java.io.File(dir, "capture-" + new java.text.SimpleDateFormat(
                    "yyyy-MM-dd-HH-mm-ss", java.util.Locale.ROOT).format(new java.util.Date()) + ".png");
            java.io.FileOutputStream fo = new java.io.FileOutputStream(f);
            bm.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, fo);
            fo.close();
            return f.getAbsolutePath();
        } catch (Exception e) { return ""; }
    }

    @Override public boolean dispatchKeyEvent(KeyEvent e) {
        // The multi-view grid takes keys only while the full player is closed; keys it does not
        // handle go to normal dispatch.
        if (mv != null && mv.visible() && !nativePlayer.visible()) {
            return mv.onKey(e) || super.dispatchKeyEvent(e);
        }
        if (nativePlayer.visible()) {
            // A pending OK long-press timer is cancelled so it cannot fire into the page while the
            // player has the keys.
            if (tv) { h.removeCallbacks(okLongR); okDown = false; }
            if (nativePlayer.onKey(e)) return true;
            // Sur TV, une touche que le lecteur ne traite pas suit le traitement normal
            if (tv) return super.dispatchKeyEvent(e);
        }
        if (tv && tvKey(e)) return true;
        int code = e.getKeyCode();
        // Back is consumed on both down and up, but back() runs only on the first down, so holding
        // it does not repeat.
        if (code == KeyEvent.KEYCODE_BACK) { if (e.getAction() == KeyEvent.ACTION_DOWN && e.getRepeatCount() == 0) back(); return true; }
        // MENU et RECHERCHE sont transmises à la page
        if (e.getAction() == KeyEvent.ACTION_DOWN && (code == KeyEvent.KEYCODE_MENU || code == KeyEvent.KEYCODE_SEARCH)) {
            js("window.__andKey&&__andKey(" + JSONObject.quote(code == KeyEvent.KEYCODE_MENU ? "menu" : "search") + ")");
            return true;
        }
        return super.dispatchKeyEvent(e);
    }

    /** Choisit le mode d'écran de même définition dont la fréquence (au moins 47 Hz,
     *  la plus basse) est un multiple entier de fps. fps <= 1 ou aucun mode
     *  convenable → mode d'origine. */
    private void setFrameRate(final float fps) {
        if (Build.VERSION.SDK_INT < 23) return;
        runOnUiThread(() -> {
            try {
                android.view.Display d = getWindowManager().getDefaultDisplay();
                android.view.Display.Mode cur = d.getMode();
                int best = 0; float bestHz = 0;
                // Example: fps 25 with modes at 50, 60 and 100 Hz gives ratios 2, 2.4 and 4, so 60
                // is rejected and the lowest match, 50, wins. 23.976 against 47.952 Hz gives
                // exactly 2.
                if (fps > 1) for (android.view.Display.Mode m : d.getSupportedModes()) {
                    if (m.getPhysicalWidth() != cur.getPhysicalWidth() || m.getPhysicalHeight() != cur.getPhysicalHeight()) continue;
                    float hz = m.getRefreshRate();
                    if (hz < 47) continue;
                    float r = hz / fps;
                    if (Math.abs(r - Math.round(r)) > 0.02f) continue;  // rythme non entier → saccadé
                    // Mode id 0 stays when nothing matches or fps is 1 or less, which asks the
                    // window for no preferred mode.
                    if (best == 0 || hz < bestHz) { best = m.getModeId(); bestHz = hz; }
                }
                android.view.WindowManager.LayoutParams lp = getWindow().getAttributes();
                // The window is updated and the change logged only when the preferred mode really
                // changes.
                if (lp.preferredDisplayModeId != best) {
                    lp.preferredDisplayModeId = best;
                    getWindow().setAttributes(lp);
                    Cfg.log("fréquence d'écran : " + (best == 0 ? "origine" : bestHz + " Hz"));
                }
            } catch (Exception ignored) {}
        });
    }

    // OK : appui bref = « ok », appui long = « long »
    private boolean okDown = false, okLong = false;
    /**
     * Fires 650 ms after the first OK down unless the key is released or repeats first.
     */
    private final Runnable okLongR = () -> { okLong = true; sendTvKeyToJs("long", 0); };

    /**
     * Time the last key went to the page; used to expire a stuck in-flight count.
     */
    private long keySentAt = 0;
    /**
     * Keys sent to the page whose evaluateJavascript callback has not come back yet.
     */
    private int keysInFlight = 0;

    /**
     * Throttles TV keys to the page's pace: first presses always go through, but while any earlier
     * key is still being processed, auto-repeats are dropped. Holding down therefore scrolls one
     * step per completed page callback.
     */
    private void sendTvKeyToJs(final String k, final int repeat) {
        if (web == null) return;
        long now = SystemClock.uptimeMillis();
        // Filet : si le callback ne revient jamais (page en cours de navigation),
        // on purge le compte au lieu de bloquer le défilement définitivement
        if (keysInFlight > 0 && now - keySentAt > 1500) keysInFlight = 0;
        // Répétition ignorée tant que la touche précédente n'a pas été traitée par le JS
        if (repeat > 0 && keysInFlight > 0) return;
        keysInFlight++;
        keySentAt = now;
        web.evaluateJavascript("window.__tvKey&&__tvKey(" + JSONObject.quote(k) + "," + repeat + ")", v -> { if (keysInFlight > 0) keysInFlight--; });
    }

    /** Touches d'une manette/télécommande TV → événements du JS. */
    private boolean tvKey(KeyEvent e) {
        // With a full-screen custom view or no WebView, keys go through normal dispatch.
        if (customView != null || web == null) return false;
        int code = e.getKeyCode();
        String key = null;
        boolean down = e.getAction() == KeyEvent.ACTION_DOWN;
        switch (code) {
            case KeyEvent.KEYCODE_BUTTON_B: case KeyEvent.KEYCODE_ESCAPE:
                // B and Escape act as back on the first down only, and both actions are consumed.
                if (down && e.getRepeatCount() == 0) back();
                return true;
            case KeyEvent.KEYCODE_DPAD_UP: key = "up"; break;
            case KeyEvent.KEYCODE_DPAD_DOWN: key = "down"; break;
            case KeyEvent.KEYCODE_DPAD_LEFT: key = "left"; break;
            case KeyEvent.KEYCODE_DPAD_RIGHT: key = "right"; break;
            case KeyEvent.KEYCODE_CHANNEL_UP: case KeyEvent.KEYCODE_PAGE_UP: key = "pgup"; break;
            case KeyEvent.KEYCODE_CHANNEL_DOWN: case KeyEvent.KEYCODE_PAGE_DOWN: key = "pgdn"; break;
            // Couleurs de la télécommande (guide télé)
            case KeyEvent.KEYCODE_PROG_RED: key = "red"; break;
            case KeyEvent.KEYCODE_PROG_GREEN: key = "green"; break;
            case KeyEvent.KEYCODE_PROG_YELLOW: key = "yellow"; break;
            case KeyEvent.KEYCODE_PROG_BLUE: key = "blue"; break;
            case KeyEvent.KEYCODE_GUIDE: key = "guide"; break;
            case KeyEvent.KEYCODE_INFO: key = "info"; break;
            case KeyEvent.KEYCODE_MENU: case KeyEvent.KEYCODE_BUTTON_Y: key = "menu"; break;
            case KeyEvent.KEYCODE_SEARCH: case KeyEvent.KEYCODE_BUTTON_X: key = "search"; break;
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE: case KeyEvent.KEYCODE_MEDIA_PLAY: key = "play"; break;
            case KeyEvent.KEYCODE_MEDIA_RECORD: key = "rec"; break;
            case KeyEvent.KEYCODE_0: case KeyEvent.KEYCODE_1: case KeyEvent.KEYCODE_2:
            case KeyEvent.KEYCODE_3: case KeyEvent.KEYCODE_4: case KeyEvent.KEYCODE_5:
            case KeyEvent.KEYCODE_6: case KeyEvent.KEYCODE_7: case KeyEvent.KEYCODE_8:
            // Key codes 0 to 9 are consecutive, so KEYCODE_7 minus KEYCODE_0 gives 7 and the key
            // "d7"; the numpad range below works the same way.
            case KeyEvent.KEYCODE_9: key = "d" + (code - KeyEvent.KEYCODE_0); break;
            case KeyEvent.KEYCODE_NUMPAD_0: case KeyEvent.KEYCODE_NUMPAD_1: case KeyEvent.KEYCODE_NUMPAD_2:
            case KeyEvent.KEYCODE_NUMPAD_3: case KeyEvent.KEYCODE_NUMPAD_4: case KeyEvent.KEYCODE_NUMPAD_5:
            case KeyEvent.KEYCODE_NUMPAD_6: case KeyEvent.KEYCODE_NUMPAD_7: case KeyEvent.KEYCODE_NUMPAD_8:
            case KeyEvent.KEYCODE_NUMPAD_9: key = "d" + (code - KeyEvent.KEYCODE_NUMPAD_0); break;
        }
        if (key != null) {
            // Mapped keys are sent only on down, with the repeat count; the up is consumed without
            // a message.
            if (down) sendTvKeyToJs(key, e.getRepeatCount());
            return true;
        }
        // OK/centre, Entrée (clavier et pavé numérique), boutons A et SELECT de manette
        boolean ok = code == KeyEvent.KEYCODE_DPAD_CENTER || code == KeyEvent.KEYCODE_ENTER
                || code == KeyEvent.KEYCODE_NUMPAD_ENTER || code == KeyEvent.KEYCODE_BUTTON_A
                || code == KeyEvent.KEYCODE_BUTTON_SELECT;
        if (!ok) return false;
        // Short press, released within 650 ms, sends "ok" on release. Holding sends "long" at the
        // first auto-repeat or when the timer fires, whichever comes first, and the release then
        // sends nothing.
        if (down) {
            if (e.getRepeatCount() == 0) {
                okDown = true; okLong = false;
                h.removeCallbacks(okLongR);
                h.postDelayed(okLongR, 650);
            } else if (okDown && !okLong) {
                // Touche répétée avant le délai : action longue immédiate
                h.removeCallbacks(okLongR);
                okLong = true;
                sendTvKeyToJs("long", 0);
            }
        } else if (e.getAction() == KeyEvent.ACTION_UP) {
            h.removeCallbacks(okLongR);
            if (okDown && !okLong) sendTvKeyToJs("ok", 0);
            okDown = false; okLong = false;
        }
        return true;
    }

    /** Boîte de saisie ; le texte (ou null si annulé) revient au JS par __andPrompt. */
    void prompt(final String id, final JSONObject opts) {
        runOnUiThread(() -> {
            EditText input = new EditText(this);
            String type = opts.optString("type", "text");
            // "password" keeps characters visible with no suggestions, "pin" is a masked number,
            // and unknown types get plain text without suggestions.
            input.setInputType("password".equals(type)
                    ? InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
                    : "url".equals(type) ? InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI
                    : "number".equals(type) ? InputType.TYPE_CLASS_NUMBER
                    : "pin".equals(type) ? InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD
                    : InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
            input.setSingleLine(true);
            input.setText(opts.optString("value"));
            input.setSelection(input.getText().length());
            input.setHint(opts.optString("hint"));
            input.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
            input.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_DONE);
            FrameLayout box = new FrameLayout(this);
            // 24 dp side padding and 12 dp at the top, converted to pixels with the display
            // density.
            int pad = Math.round(getResources().getDisplayMetrics().density * 24);
            box.setPadding(pad, pad / 2, pad, 0);
            box.addView(input);
            // One-element array so the lambdas can set it; it marks that a value was already sent.
            final boolean[] sent = {false};
            String label = opts.optString("label").trim();
            AlertDialog dlg = new AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Dialog_Alert)
                    .setTitle(label.isEmpty() ? "Saisie" : label)
                    .setView(box)
                    .setPositiveButton("Valider", (d, which) -> {
                        sent[0] = true;
                        js("window.__andPrompt&&__andPrompt(" + JSONObject.quote(id) + ","
                                + JSONObject.quote(input.getText().toString()) + ")");
                    })
                    .setNegativeButton("Annuler", null).create();
            dlg.setOnDismissListener(d -> {
                // Every dismissal not preceded by Valider, such as Annuler, back or a tap outside,
                // answers the page with null, so each id gets one reply.
                if (!sent[0]) js("window.__andPrompt&&__andPrompt(" + JSONObject.quote(id) + ",null)");
                web.requestFocus();
            });
            input.setOnEditorActionListener((v, action, ev) -> {
                // Done, Go or an Enter key down submits the dialog through the positive button,
                // which also sets sent.
                if (action != EditorInfo.IME_ACTION_DONE && action != EditorInfo.IME_ACTION_GO
                        && (ev == null || ev.getKeyCode() != KeyEvent.KEYCODE_ENTER || ev.getAction() != KeyEvent.ACTION_DOWN))
                    return false;
                dlg.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                return true;
            });
            if (dlg.getWindow() != null)
                dlg.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
            dlg.show();
            input.requestFocus();
        });
    }

    private void back() {
        if (web == null) return;
        // A page full-screen view is closed first, and its callback is told before the view is
        // removed.
        if (customView != null) { if (customCb != null) customCb.onCustomViewHidden(); hideCustom(); return; }
        // The page gets the first chance; __andBack returning truthy means it handled back itself.
        web.evaluateJavascript("(function(){try{return window.__andBack?!!__andBack():false}catch(e){return false}})()", v -> {
            if ("true".equals(v)) return;
            long now = System.currentTimeMillis();
            // A second unhandled back within 2200 ms sends the task to the background instead of
            // finishing the activity.
            if (now - backAt < 2200) { moveTaskToBack(true); return; }
            backAt = now;
            Toast.makeText(this, "Appuyez encore sur Retour pour quitter", Toast.LENGTH_SHORT).show();
        });
    }

    @Override protected void onNewIntent(Intent intent) { super.onNewIntent(intent); handleIntent(intent); }

    /** Liens dnstv:// (go, info, élément), recherche, clic de notification et flux de test. */
    private void handleIntent(Intent intent) {
        if (intent == null) return;
        android.net.Uri u = intent.getData();
        if (u != null && "dnstv".equals(u.getScheme())) {
            if ("go".equals(u.getHost())) { final String to = u.getQueryParameter("to");
                // Each event is posted twice, here at 900 and 3500 ms, so a page still loading at
                // the first post gets the second; a ready page receives both.
                if (to != null) for (int delay : new int[]{900, 3500}) h.postDelayed(()->{ emit("open:go", JSONObject.quote(to)); }, delay);
                return; }
            else if ("info".equals(u.getHost())) { final String id = u.getQueryParameter("id");
                if (id != null) for (int delay : new int[]{1200, 4000}) h.postDelayed(()->{ emit("open:info", JSONObject.quote(id)); }, delay);
                return; }
            else { final String id = u.getQueryParameter("id");
                if (id != null) for (int delay : new int[]{1200, 4000}) h.postDelayed(()->{ emit("open:item", JSONObject.quote(id)); }, delay); }
        }
        // Recherche système (ACTION_SEARCH)
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            final String q = intent.getStringExtra(SearchManager.QUERY);
            if (q != null) for (int delay : new int[]{1200, 4000}) h.postDelayed(()->{ emit("open:search", JSONObject.quote(q)); }, delay);
        }
        // Rappel de programme (clic sur la notification)
        final String tag = intent.getStringExtra("notifyTag");
        if (tag != null) {
            // Only the latest tag is kept: if two intents arrive within 1500 ms, the first
            // runnable emits the newer tag and clears it, and the second finds null and does
            // nothing.
            pendingTag = tag;
            // Le JS n'existe peut-être pas encore : on garde l'intention le temps du chargement
            h.postDelayed(()->{ if (pendingTag != null) { emit("notify:click", JSONObject.quote(pendingTag)); pendingTag = null; } }, 1500);
        }
        // Flux de test passé en extra
        // (am start -n local.dnsiptv/.MainActivity --es dnsTestUrl URL [--ez dnsTestLive true])
        final String testUrl = intent.getStringExtra("dnsTestUrl");
        if (testUrl != null && Util.isHttp(testUrl)) {
            // After 3 s the player opens a one-item entry plus a three-entry list, all on the same
            // URL; only the main item carries the live extra.
            h.postDelayed(() -> {
                try {
                    JSONObject item = new JSONObject().put("id", "test1").put("name", "Test 1").put("num", "1")
                            .put("url", testUrl).put("live", intent.getBooleanExtra("dnsTestLive", true));
                    JSONArray list = new JSONArray();
                    for (int i = 1; i <= 3; i++)
                        list.put(new JSONObject().put("id", "test" + i).put("name", "Test " + i)
                                .put("num", String.valueOf(i)).put("url", testUrl));
                    nativePlayer.play(new JSONObject().put("item", item).put("list", list));
                } catch (Exception ignored) { }
            }, 3000);
        }
    }
    private String pendingTag;
    /**
     * True between onResume and onPause; read by onRenderProcessGone to decide whether to record a
     * crash.
     */
    private volatile boolean foreground = false;

    @Override protected void onPause() {
        super.onPause();
        // Stops the TV preview and tells the page through app:pause, with null data.
        foreground = false;
        if (tv) nativePlayer.previewStop();
        pausedAt = System.currentTimeMillis();
        js("window.__andEmit&&__andEmit('app:pause',null)");
    }

    /**
     * Audio state of the page, considered by onStop when its playing flag is true and the native
     * player is not playing.
     */
    volatile JSONObject webAudio;
    private boolean backgroundAudioOn;
    private boolean inPip;

    @Override protected void onStop() {
        super.onStop();
        // In picture-in-picture the window is still visible, so playback is left running.
        if (inPip) return;  // fenêtre flottante : la lecture continue
        if (mv != null) mv.pause();
        String bg = Cfg.str("bgAudio");
        org.json.JSONObject meta = nativePlayer.playing() ? nativePlayer.item()
                : (webAudio != null && webAudio.optBoolean("playing") ? webAudio : null);
        boolean radio = meta != null && meta.optBoolean("radio", false);
        // bgAudio "all" allows any playing item, "radio" only items flagged radio, and "live" only
        // live items; e.g. "radio" with a playing radio item starts PlayService with that item's
        // name.
        boolean canBg = meta != null && ("all".equals(bg) || ("radio".equals(bg) && radio)
                || ("live".equals(bg) && meta != null && meta.optBoolean("live", false)));
        if (tv || !canBg) { nativePlayer.pause(); return; }
        backgroundAudioOn = true;
        // When the service stops it pauses both the native player and the page's element with id
        // v.
        PlayService.onStop = () -> runOnUiThread(() -> {
            nativePlayer.pause(); js("try{document.getElementById('v').pause()}catch(e){}");
            backgroundAudioOn = false;
        });
        PlayService.start(this, meta != null ? meta.optString("name", "DNS TV") : "DNS TV");
    }

    Object mvOpen(final org.json.JSONArray list) {
        runOnUiThread(() -> {
            if (nativePlayer.visible()) nativePlayer.close(false);
            nativePlayer.previewStop();
            // Opens at most 2 streams on low-memory hardware and 4 otherwise.
            mv.open(list, lowMem() ? 2 : 4);   // matériel faible : 2 flux
        });
        // Returns at once, before the grid opens, with the same cap, e.g. 2 for a five-item list
        // on a low-memory device.
        return Math.min(lowMem() ? 2 : 4, list.length());
    }
    void mvClose() { runOnUiThread(() -> mv.close(false)); }

    @Override protected void onResume() {
        super.onResume();
        foreground = true;
        // Coming back to the foreground ends background audio started by onStop.
        if (backgroundAudioOn) { backgroundAudioOn = false; PlayService.stop(this); }
        if (mv != null && mv.visible()) mv.resume();
        immersive(tv || full || nativePlayer.visible());
        // The page hears power:event "resume" only after an absence of more than 60 s.
        if (pausedAt > 0 && System.currentTimeMillis() - pausedAt > 60000) emit("power:event", "\"resume\"");
        pausedAt = 0;
        nativePlayer.resume();
    }

    /** Home/Récents pendant la lecture (hors TV) → mini-lecteur flottant. */
    @Override protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        // Enters picture-in-picture on Home or Recents only outside TV mode, with the player
        // visible and playing, on API 26+ with the feature.
        if (tv || !nativePlayer.visible() || !nativePlayer.playing()
                || Build.VERSION.SDK_INT < 26 ||
                !getPackageManager().hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE)) return;
        try {
            enterPictureInPictureMode(new android.app.PictureInPictureParams.Builder()
                    .setAspectRatio(new android.util.Rational(16, 9)).build());
        } catch (Exception ignored) {}
    }

    @Override public void onPictureInPictureModeChanged(boolean in, Configuration newConfig) {
        super.onPictureInPictureModeChanged(in, newConfig);
        // Read by onStop to keep playback going while floating.
        inPip = in;
        nativePlayer.setPip(in);
    }

    @Override public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (nativePlayer.visible()) h.postDelayed(nativePlayer::safeArea, 400);
        // env is sent 250 ms after the change so it reads root's size after relayout, since it
        // prefers that size over display metrics.
        h.postDelayed(() -> emit("env", env().toString()), 250);
    }

    // L'état des vues n'est pas sauvegardé : la page est rechargée
    @Override protected void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);
        // Removing the saved view state drops the WebView state, so the page loads afresh after
        // recreation.
        out.remove("android:viewHierarchyState");
    }

    @Override protected void onDestroy() {
        // The WebView is removed, destroyed and nulled so later callbacks that check web do
        // nothing.
        nativePlayer.release();
        if (web != null) { root.removeView(web); web.destroy(); web = null; }
        // les rappels statiques ne retiennent plus l'activité détruite (onCreate les remet)
        Recorder.events = null;
        // Clears the static callbacks so they stop holding this destroyed activity.
        RemoteServer.cmd = RemoteServer.src = RemoteServer.open = RemoteServer.search = RemoteServer.imp = RemoteServer.sub = null;
        super.onDestroy();
    }

    @Override protected void onActivityResult(int req, int res, Intent data) {
        super.onActivityResult(req, res, data);
        // Results are routed by request code; Drive and Voice handle their own codes.
        if (req == Drive.REQ) Drive.onResult(this, res, data);
        else if (req == Voice.REQ) Voice.onResult(res, data);
        else if (req == REQ_FILE && fileCb != null) {
            // parseResult turns the chooser result into a Uri array, or null on cancel, and the
            // callback is dropped once answered.
            fileCb.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(res, data));
            fileCb = null;
        }
    }

    private void hideCustom() {
        if (customView != null) root.removeView(customView);
        customView = null; customCb = null;
        // After the custom view goes, immersive mode returns to whatever the other reasons
        // require.
        immersive(tv || full || nativePlayer.visible());
        web.setVisibility(View.VISIBLE);
    }

    /** Journalise et enregistre le dernier plantage, puis passe la main au gestionnaire précédent. */
    private static final class CrashLog implements Thread.UncaughtExceptionHandler {
        private final Thread.UncaughtExceptionHandler prev;
        CrashLog(Thread.UncaughtExceptionHandler prev) { this.prev = prev; }
        @Override public void uncaughtException(Thread t, Throwable e) {
            try {
                java.io.StringWriter sw = new java.io.StringWriter();
                e.printStackTrace(new java.io.PrintWriter(sw));
                String msg = sw.toString();
                // The stack trace is logged as one line with newlines and tabs replaced, and
                // stored under lastCrash cut to 4000 characters.
                Cfg.log("PLANTAGE (" + t.getName() + ") : "
                        + msg.replace('\n', ' ').replace('\t', ' '));
                Cfg.put("lastCrash", new JSONObject()
                        .put("at", System.currentTimeMillis()).put("thread", t.getName())
                        .put("msg", msg.length() > 4000 ? msg.substring(0, 4000) : msg).toString());
                // Saved at once because the process usually ends after the default handler runs.
                Cfg.save();
            } catch (Throwable ignored) {}
            // Catching Throwable above means a failed log still reaches the previous handler.
            if (prev != null) prev.uncaughtException(t, e);
        }
    }

    private class Client extends WebViewClient {
        @Override public android.webkit.WebResourceResponse shouldInterceptRequest(WebView view, android.webkit.WebResourceRequest req) {
            String url = req.getUrl().toString();
            // Only GET subresources on non-local http(s) URLs are fetched through Net; returning
            // null lets the WebView load the request itself.
            if (!"GET".equalsIgnoreCase(req.getMethod()) || !Util.isHttp(url)
                    || Util.isLocal(url)) return null;
            // Le document principal n'est pas intercepté
            if (req.isForMainFrame()) return null;
            // Domaines exclus du proxy : chargés directement par le navigateur
            if (NO_PROXY.matcher(url).matches()) return null;
            HttpURLConnection c = null;
            try {
                java.util.Map<String, String> hdr = new java.util.HashMap<>(req.getRequestHeaders());
                if (Net.customUa()) {   // User-Agent personnalisé : celui de la page est retiré
                    hdr.remove("User-Agent"); hdr.remove("user-agent");
                } else if (!hdr.containsKey("User-Agent")) hdr.put("User-Agent", web.getSettings().getUserAgentString());
                c = Net.open(url, hdr, 15000, 30000);
                int code = c.getResponseCode();
                String ct = c.getContentType(), mime = "application/octet-stream", enc = null;
                if (ct != null) {
                    String[] p = ct.split(";");
                    mime = p[0].trim();
                    // "text/html; charset=\"utf-8\"" gives mime text/html and encoding utf-8; a
                    // missing header gives application/octet-stream with no encoding.
                    for (String seg : p) { seg = seg.trim(); if (seg.toLowerCase(java.util.Locale.ROOT).startsWith("charset=")) enc = seg.substring(8).replace("\"", ""); }
                }
                java.util.Map<String, String> hs = new java.util.HashMap<>();
                for (java.util.Map.Entry<String, java.util.List<String>> e : c.getHeaderFields().entrySet()) {
                    String k = e.getKey();
                    if (k == null || e.getValue() == null || e.getValue().isEmpty()) continue;
                    String lk = k.toLowerCase(java.util.Locale.ROOT);
                    // Only the first value of each header is kept; CORS, cookie, encoding,
                    // transfer and connection headers are dropped, then open CORS headers are
                    // added.
                    if (lk.startsWith("access-control-") || lk.equals("set-cookie") || lk.equals("content-encoding")
                            || lk.equals("transfer-encoding") || lk.equals("connection")) continue;
                    hs.put(k, e.getValue().get(0));
                }
                hs.put("Access-Control-Allow-Origin", "*");
                hs.put("Access-Control-Expose-Headers", "*");
                // Error bodies come from getErrorStream, and a missing stream becomes an empty
                // body.
                java.io.InputStream in = code >= 400 ? c.getErrorStream() : c.getInputStream();
                if (in == null) in = new java.io.ByteArrayInputStream(new byte[0]);
                String msg = c.getResponseMessage();
                // WebResourceResponse rejects an empty reason phrase, so a default is supplied.
                if (msg == null || msg.trim().isEmpty()) msg = code < 400 ? "OK" : "Error";
                // WebResourceResponse accepts only codes 100–299 and 400–599, so redirects and
                // out-of-range codes are sent as 502.
                int outCode = code >= 100 && code <= 599 && (code < 300 || code >= 400) ? code : HttpURLConnection.HTTP_BAD_GATEWAY;
                // The connection stays open on success because the WebView reads the body from its
                // stream.
                return new android.webkit.WebResourceResponse(mime, enc, outCode, msg, hs, in);
            } catch (Exception e) {
                if (c != null) c.disconnect();
                return null;   // échec → le navigateur tente la requête seul
            }
        }
        @Override public boolean shouldOverrideUrlLoading(WebView v, android.webkit.WebResourceRequest r) {
            String url = r.getUrl().toString();
            // Local pages stay in the WebView, http(s) links open in another app, and every other
            // scheme is blocked.
            if (Util.isLocal(url)) return false;
            if (Util.isHttp(url)) openUrl(url);
            return true;
        }
        @Override public void onReceivedError(WebView v, android.webkit.WebResourceRequest r, android.webkit.WebResourceError e) {
            // Échec du chargement de la page principale : nouvel essai
            if (r.isForMainFrame()) h.postDelayed(() -> { if (web != null) web.reload(); }, 1500);
        }
        // Processus du moteur de rendu arrêté (plantage ou manque de mémoire) :
        // on journalise, on libère la WebView et on recrée l'activité
        @Override public boolean onRenderProcessGone(WebView view, android.webkit.RenderProcessGoneDetail d) {
            // didCrash exists only from API 26; below it the stop is reported as a system kill.
            boolean crash = Build.VERSION.SDK_INT >= 26 && d.didCrash();
            Cfg.log("moteur de rendu arrêté (" + (crash ? "plantage"
                    : "arrêté par Android") + (foreground ? ", appli à l'écran"
                    : ", appli en arrière-plan ou fermée") + ") : relance");
            // Appli à l'écran : la cause est enregistrée comme dernier plantage
            if (foreground && !isFinishing()) try {
                Cfg.put("lastCrash", new JSONObject()
                        .put("at", System.currentTimeMillis()).put("thread", "WebView")
                        .put("msg", "Moteur d'affichage (Android System WebView) arrêté"
                                + (Build.VERSION.SDK_INT >= 26 && d.didCrash()
                                        ? " (plantage)" : " (mémoire insuffisante)")).toString());
                Cfg.save();
            } catch (Exception ignored) {}
            // The dead WebView must not be used again, so it is destroyed and web nulled;
            // returning true keeps the app process alive and recreate builds a new one.
            if (web == view) { root.removeView(web); web.destroy(); web = null; }
            h.post(MainActivity.this::recreate);
            return true;
        }
    }

    // Domaines chargés sans passer par le proxy
    private static final java.util.regex.Pattern NO_PROXY =
            java.util.regex.Pattern.compile("(?i)^https?://([^/]*\\.)?(google|googleapis|gstatic|youtube"
                    + "|youtube-nocookie|ytimg|googlevideo|ggpht|jsdelivr|cloudflare|unpkg)\\.(com|net)(:\\d+)?/.*");

    private class Chrome extends WebChromeClient {
        @Override public boolean onShowFileChooser(WebView v, ValueCallback<Uri[]> cb, FileChooserParams p) {
            // Each chooser callback gets one answer, so a pending one is cancelled with null
            // before the new one is stored.
            if (fileCb != null) fileCb.onReceiveValue(null);
            fileCb = cb;
            Intent i = new Intent(Intent.ACTION_GET_CONTENT); i.addCategory(Intent.CATEGORY_OPENABLE); i.setType("*/*");
            try { startActivityForResult(Intent.createChooser(i, "Choisir un fichier"), REQ_FILE); return true; }
            catch (Exception e) { fileCb = null; toast("Aucun gestionnaire de fichiers disponible"); return false; }
        }

        @Override public void onShowCustomView(View v, CustomViewCallback cb) {
            // A second custom view while one is shown is refused at once through its callback.
            if (customView != null) { cb.onCustomViewHidden(); return; }
            customView = v; customCb = cb;
            root.addView(v, new FrameLayout.LayoutParams(-1, -1));
            immersive(true);
        }
        @Override public void onHideCustomView() { hideCustom(); }
        /**
         * A 1×1 ARGB_8888 bitmap, blank as created, stands in for the WebView default video
         * poster.
         */
        @Override public Bitmap getDefaultVideoPoster() { return Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888); }
    }
}
