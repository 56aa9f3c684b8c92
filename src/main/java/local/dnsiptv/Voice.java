/*
 * Launches the system speech recognizer and passes the first result to the page as a voice event.
 * ask stores the activity in a static field, so that onResult, which receives the activity result
 * later, can emit the event to it.
 */
package local.dnsiptv;

import android.app.Activity;
import android.content.Intent;
import android.speech.RecognizerIntent;
import android.widget.Toast;

import java.util.ArrayList;

import org.json.JSONObject;

/** Recherche vocale : reconnaissance du système, le texte entendu va à la page (événement « voice »). */
final class Voice {
    static final int REQ = 11;
    private static MainActivity act;

    private Voice() {}

    static void ask(MainActivity a) {
        act = a;
        Intent i = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
                .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
                .putExtra(RecognizerIntent.EXTRA_PROMPT, Tr.t("Parlez…"));
        // If no recognizer is available, starting it fails and a toast is shown instead, and no
        // event is sent.
        try { a.startActivityForResult(i, REQ); }
        catch (Exception e) { Tr.toast(a, "Reconnaissance vocale indisponible", Toast.LENGTH_LONG).show(); }
    }

    /** Premier texte entendu, ou null (rien entendu, annulé). */
    static void onResult(int res, Intent data) {
        ArrayList<String> l = res == Activity.RESULT_OK && data != null
                ? data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS) : null;
        String s = l == null || l.isEmpty() ? null : l.get(0);
        // The value is JSON: a quoted string, or the literal null when nothing was heard or the
        // user cancelled.
        if (act != null) act.emit("voice", s == null ? "null" : JSONObject.quote(s));
    }
}
