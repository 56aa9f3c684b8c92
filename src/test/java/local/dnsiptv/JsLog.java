/*
 * Robolectric shadow of WebView, enabled by the tests through @Config. It records each
 * evaluateJavascript script in JS and each key-down code in KEYS. Scripts that expect an answer
 * are held in ASK with their callbacks. It also lets the WebView be measured, placed and focused
 * the way a plain View is. Harness.start clears the three collections before each activity, and
 * print echoes the traffic to stdout.
 */
package local.dnsiptv;

import android.graphics.Rect;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.lang.reflect.Method;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

/** WebView de test : garde chaque ligne de JavaScript envoyée à la page et chaque touche reçue. */
@Implements(WebView.class)
public class JsLog extends ShadowWebView {
    /**
     * Copy-on-write lists let tests read them while other threads still append.
     */
    static final List<String> JS = new CopyOnWriteArrayList<>();
    static final List<Integer> KEYS = new CopyOnWriteArrayList<>();
    /** Questions à la page, en attente (answer). */
    static final Map<String, ValueCallback<String>> ASK = new LinkedHashMap<>();
    static boolean print;

    @Implementation @Override
    protected void evaluateJavascript(String script, ValueCallback<String> cb) {
        JS.add(script);
        // When the same script is asked again before being answered, the pending callback is
        // chained with the new one, so a single answer reaches both, the earlier one first.
        // Scripts without a callback leave ASK unchanged.
        ValueCallback<String> o = cb == null ? null : ASK.remove(script);
        if (cb != null) ASK.put(script, o == null ? cb : v -> { o.onReceiveValue(v); cb.onReceiveValue(v); });
        if (print) System.out.println((cb != null ? "js? " : "js> ") + script);
        // The base shadow still runs, so its own record of evaluated scripts is kept.
        super.evaluateJavascript(script, cb);
    }

    @RealObject WebView real;

    /** La WebView occupe la place donnée (celle de Robolectric mesure 0 et ne peut pas avoir le focus). */
    @Implementation
    protected void onMeasure(int w, int h) throws Exception {
        // setMeasuredDimension is protected, so it is called by reflection with the full size
        // given by each spec.
        Method m = View.class.getDeclaredMethod("setMeasuredDimension", int.class, int.class);
        m.setAccessible(true);
        m.invoke(real, View.MeasureSpec.getSize(w), View.MeasureSpec.getSize(h));
    }

    /** setFrame et requestFocus passent, comme dans la vraie WebView, par ceux de View. */
    private Object sup(String name, Class<?>[] types, Object... args) throws Exception {
        // Builds a WebView.PrivateAccess over the real view on each call and invokes its super_
        // method, which runs View's own version.
        Class<?> pa = Class.forName("android.webkit.WebView$PrivateAccess");
        return pa.getMethod(name, types).invoke(pa.getDeclaredConstructor(WebView.class).newInstance(real), args);
    }

    @Implementation
    protected boolean setFrame(int l, int t, int r, int b) throws Exception {
        return (Boolean) sup("super_setFrame", new Class<?>[]{int.class, int.class, int.class, int.class}, l, t, r, b);
    }

    @Implementation
    protected boolean requestFocus(int d, Rect r) throws Exception {
        return (Boolean) sup("super_requestFocus", new Class<?>[]{int.class, Rect.class}, d, r);
    }

    @Implementation
    protected boolean dispatchKeyEvent(KeyEvent e) {
        // Only ACTION_DOWN events are recorded; key-up events are ignored.
        if (e.getAction() == KeyEvent.ACTION_DOWN) {
            KEYS.add(e.getKeyCode());
            if (print) System.out.println("key> " + KeyEvent.keyCodeToString(e.getKeyCode()));
        }
        // Reports every key as unhandled, so the view does nothing beyond recording it.
        return false;
    }
}
