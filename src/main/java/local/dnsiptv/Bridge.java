/*
 * Exposes the page's JavaScript calls and forwards each one to MainActivity or to helper classes
 * such as Recorder, RecSched, Cfg, Drive and RemoteServer. Calls that change views go through ui,
 * so they run later on the main thread and any exception is only logged. Calls that return data go
 * through json, which turns the result into text and any exception into an ok:false object.
 * Arguments arrive as JSON text and are parsed by obj. Some methods catch errors themselves and
 * return a fixed fallback such as 0, false or an empty string.
 */
package local.dnsiptv;

import android.webkit.JavascriptInterface;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Objet « DNSAndroid » de la page. Le JSON voyage en texte ; le travail sur les vues passe par le
 * fil principal ; une exception donne {"ok":false,"error":"…"} là où une réponse JSON est attendue.
 */
final class Bridge {
    /**
     * The activity that every call is forwarded to; it is set once in the constructor.
     */
    private final MainActivity a;

    Bridge(MainActivity a) { this.a = a; }

    /**
     * Job returns a value for json to turn into text, and Ui returns nothing and is run by ui.
     * Both may throw, so the lambdas can call methods that throw checked exceptions.
     */
    interface Job { Object run() throws Exception; }
    interface Ui { void run() throws Exception; }

    /** Réponse en texte (JSON, ou texte brut) ; erreur → {"ok":false,"error":"…"}. */
    private static String json(Job j) {
        // String.valueOf turns a JSONObject or JSONArray into its JSON text, and a null result
        // into the text "null".
        try {
            return String.valueOf(j.run());
        } catch (Exception e) {
            // A null exception message becomes the text "null". The inner catch covers a failure
            // of the JSON building itself and answers with a fixed minimal reply.
            try { return new JSONObject().put("ok", false).put("error", String.valueOf(e.getMessage())).toString(); }
            catch (Exception x) { return "{\"ok\":false}"; }
        }
    }

    /**
     * Returns at once and runs the work later on the main thread, so the page gets neither a
     * result nor an error. A failure is only written to the log with a "page" prefix.
     */
    private void ui(Ui r) {
        a.runOnUiThread(() -> { try { r.run(); } catch (Exception e) { Cfg.log("page : " + e); } });
    }

    /**
     * Both a Java null and the literal text "null" sent by the page map to null, so callees must
     * accept a null object. Any other malformed text throws, and the ui or json wrapper catches
     * it.
     */
    private static JSONObject obj(String s) throws Exception { return s == null || "null".equals(s) ? null : new JSONObject(s); }

    // ---- lecteur ----
    @JavascriptInterface public void play(String j) { ui(() -> a.nativePlay(obj(j))); }
    @JavascriptInterface public void stop() { ui(a::nativeStop); }
    @JavascriptInterface public void state(String j) { ui(() -> a.nativeState(obj(j))); }
    @JavascriptInterface public void preview(String j) { ui(() -> a.preview(obj(j))); }
    @JavascriptInterface public void previewStop() { ui(a::previewStop); }
    @JavascriptInterface public void previewHold() { ui(a::previewHold); }
    @JavascriptInterface public int mvOpen(String list) {
        // The result of mvOpen is cast to Integer. A parse error, a null or non-Integer result, or
        // any other exception gives 0.
        try { return (Integer) a.mvOpen(new JSONArray(list)); } catch (Exception e) { return 0; }
    }
    /**
     * This call does not go through ui, so it runs directly on the JavaScript bridge thread that
     * delivered it.
     */
    @JavascriptInterface public void mvClose() { a.mvClose(); }
    /**
     * Recorder.inRec resolves the name to a recording file. A null result means nothing plays, and
     * the page gets no signal.
     */
    @JavascriptInterface public void playRec(String name) { File f = Recorder.inRec(a, name); if (f != null) a.playRecording(f); }
    /**
     * The parsed value is stored as-is on the activity field. A malformed value is dropped
     * silently and leaves the previous value in place.
     */
    @JavascriptInterface public void webAudio(String j) { try { a.webAudio = obj(j); } catch (Exception ignored) {} }
    /**
     * Lets the page hand over a portal link later, which wakes a StkWait.ask that is waiting on
     * the same reference.
     */
    @JavascriptInterface public void stkLink(String ref, String url) { StkWait.link(ref, url); }

    // ---- enregistrements ----
    @JavascriptInterface public String recStart(String j) { return json(() -> Recorder.start(a, obj(j))); }
    @JavascriptInterface public void recStop(String id) { Recorder.stop(id); }
    @JavascriptInterface public void recStopAll() { Recorder.stopAll(); }
    @JavascriptInterface public String recList() { return json(Recorder::list); }
    @JavascriptInterface public String recLibrary() { return json(() -> Recorder.library(a)); }
    @JavascriptInterface public boolean recRemove(String name) { return Recorder.remove(a, name); }
    @JavascriptInterface public String recSpace() { return json(() -> Recorder.space(a)); }
    @JavascriptInterface public String schedAdd(String j) { return json(() -> RecSched.add(a, obj(j))); }
    @JavascriptInterface public boolean schedRemove(String id) { return RecSched.remove(a, id); }
    @JavascriptInterface public String schedList() { return json(RecSched::list); }

    // ---- appareil et fenêtre ----
    @JavascriptInterface public String env() { return a.env().toString(); }
    @JavascriptInterface public boolean isTv() { return a.isTv(); }
    @JavascriptInterface public String caps() { return json(() -> Caps.get(a)); }
    @JavascriptInterface public String crash() { return json(Caps::takeCrash); }
    /**
     * The text passes through Tr.t, which returns it unchanged.
     */
    @JavascriptInterface public void toast(String t) { a.toast(Tr.t(t)); }
    @JavascriptInterface public void openUrl(String u) { a.openUrl(u); }
    @JavascriptInterface public boolean openExternal(String u) { return a.openExternal(u); }
    @JavascriptInterface public void keepAwake(boolean on) { a.keepAwake(on); }
    @JavascriptInterface public void setFull(boolean on) { a.setFull(on); }
    @JavascriptInterface public boolean pip(boolean live) { return a.pip(live); }
    @JavascriptInterface public void notifPermission() { a.askNotifPermission(); }
    /**
     * A parse error or a capture error returns an empty string, not a JSON error object.
     */
    @JavascriptInterface public String shot(String rect) { try { return a.shot(obj(rect)); } catch (Exception e) { return ""; } }
    /**
     * A null options string becomes an empty object. Malformed options drop the whole call
     * silently.
     */
    @JavascriptInterface public void prompt(String id, String opts) { try { a.prompt(id, opts == null ? new JSONObject() : new JSONObject(opts)); } catch (Exception ignored) {} }
    @JavascriptInterface public void voice() { ui(() -> Voice.ask(a)); }
    @JavascriptInterface public boolean bio(String title) { try { return Bio.ask(a, title); } catch (Exception e) { return false; } }
    @JavascriptInterface public void log(String t) { Cfg.log(t); }
    @JavascriptInterface public String journal() { try { return Util.readText(Cfg.journalFile()); } catch (Exception e) { return ""; } }
    @JavascriptInterface public boolean remind(String tag, String title, String text, long atMs) { return Reminder.set(a, tag, title, text, atMs); }
    @JavascriptInterface public void unremind(String tag) { Reminder.cancel(a, tag); }

    // ---- réglages ----
    @JavascriptInterface public String cfg() {
        return json(() -> {
            JSONObject o = new JSONObject();
            // Only the keys listed in Cfg.KEYS are sent, and every one of them is always present,
            // so the page never has to test for a missing key.
            for (String k : Cfg.KEYS) o.put(k, Cfg.get().has(k) ? Cfg.get().get(k) : "");   // sans valeur : ""
            return o;
        });
    }
    @JavascriptInterface public String setCfg(String j) {
        return json(() -> {
            JSONObject in = new JSONObject(j);
            // Keys outside Cfg.KEYS are ignored. Known keys that are absent from the input keep
            // their stored values.
            for (String k : Cfg.KEYS) if (in.has(k)) Cfg.put(k, in.get(k));
            // The settings are saved first, and then the proxy and the remote server are reapplied
            // so that both read the new values. If remote is now off, the restart leaves the
            // server stopped.
            Cfg.save();
            Net.applyProxy();
            RemoteServer.restart(a);
            return new JSONObject().put("ok", true);
        });
    }
    @JavascriptInterface public void widget(String title, String sub) {
        // A null title or subtitle is stored as an empty string. The settings are saved before
        // Widget.refresh, so the widget shows the new text.
        Cfg.put("wTitle", title == null ? "" : title); Cfg.put("wSub", sub == null ? "" : sub); Cfg.save();
        Widget.refresh(a);
    }
    @JavascriptInterface public String remote() { return RemoteServer.url(a); }

    // ---- stockage ----
    @JavascriptInterface public void homeSave(String key, String j) { try { HomeFeed.save(a, key, new JSONArray(j)); } catch (Exception ignored) {} }
    @JavascriptInterface public String homeLoad(String key) { return HomeFeed.load(a, key).toString(); }
    @JavascriptInterface public String export(String name, String body, String mime) { return json(() -> Exporter.save(a, name, body, mime)); }
    @JavascriptInterface public String favRow(String j) { return json(() -> FavRow.update(a, new JSONArray(j))); }
    @JavascriptInterface public String watchNext(String j) { return json(() -> WatchNext.update(a, new JSONArray(j))); }

    // ---- Google ----
    @JavascriptInterface public String gConnect() { return json(() -> Drive.connect(a)); }
    /**
     * The Drive calls report errors to the page as ok:false objects through json, except gName and
     * gOff, which call Drive directly.
     */
    @JavascriptInterface public String gStatus() { return json(Drive::status); }
    @JavascriptInterface public String gName() { return Drive.name(a); }
    @JavascriptInterface public void gOff() { Drive.off(a); }
    @JavascriptInterface public String gRead() { return json(() -> Drive.read(a)); }
    @JavascriptInterface public String gWrite(String text) { return json(() -> Drive.write(a, text)); }
    @JavascriptInterface public String gBackups() { return json(() -> Drive.backupList(a)); }
    @JavascriptInterface public String gBackupGet(String id) { return json(() -> Drive.backupGet(a, id)); }
    @JavascriptInterface public String gBackupPut(String text) { return json(() -> Drive.backupPut(a, text)); }
}
