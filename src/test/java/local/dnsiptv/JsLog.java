package local.dnsiptv;

import android.view.KeyEvent;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/** WebView de test : garde chaque ligne de JavaScript envoyée à la page et chaque touche reçue. */
@Implements(WebView.class)
public class JsLog extends ShadowWebView {
    static final List<String> JS = new CopyOnWriteArrayList<>();
    static final List<Integer> KEYS = new CopyOnWriteArrayList<>();
    static boolean print;

    @Implementation @Override
    protected void evaluateJavascript(String script, ValueCallback<String> cb) {
        JS.add(script);
        if (print) System.out.println("js> " + script);
        super.evaluateJavascript(script, cb);
    }

    @Implementation
    protected boolean dispatchKeyEvent(KeyEvent e) {
        if (e.getAction() == KeyEvent.ACTION_DOWN) {
            KEYS.add(e.getKeyCode());
            if (print) System.out.println("key> " + KeyEvent.keyCodeToString(e.getKeyCode()));
        }
        return false;
    }
}
