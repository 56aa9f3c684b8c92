/*
 * Keeps one in-memory JSON settings object, built once by init from built-in defaults overlaid
 * with the keys stored in cfg.json in the app's files directory. The synchronized accessors read
 * and change that object, and save writes it back. init must run before any other call, because
 * the accessors dereference cfg and dir without checking them. log appends timestamped lines to
 * journal.log in the same directory and rotates the file once it passes a million bytes.
 */
package local.dnsiptv;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONObject;

// Réglages partagés (cfg.json) et journal.
final class Cfg {

    // Clés des réglages exposés à l'interface.
    static final String[] KEYS = {
            "ctitle", "syncDir", "recKeepDays", "recMaxGB", "ua", "uaCustom", "proxyMode", "proxyHost", "hw", "tray",
            "closeToTray", "startHidden", "autostart", "imgCache", "imgMaxMB", "recDir", "remote", "remotePort", "updRepo",
            "bgAudio", "lang", "updBeta"
    };

    /**
     * Null until init finishes. After that it is the single shared settings object, guarded by the
     * class lock.
     */
    private static JSONObject cfg;
    private static File dir;

    static synchronized void init(Context ctx) {
        // Later calls do nothing, so the first Context fixes the directory and the settings for as
        // long as the static fields live.
        if (cfg != null) return;
        dir = ctx.getFilesDir();
        JSONObject defaults = new JSONObject();
        try {
            defaults.put("ua", "chrome").put("uaCustom", "").put("proxyMode", "system").put("proxyHost", "")
                    .put("hw", true).put("tray", false).put("closeToTray", false).put("startHidden", false)
                    .put("autostart", false).put("imgCache", true).put("imgMaxMB", 300).put("recDir", "")
                    .put("remote", false).put("ctitle", false).put("syncDir", "").put("recKeepDays", 0).put("recMaxGB", 0)
                    .put("remotePort", 47832).put("remoteToken", "").put("updRepo", "");
        } catch (Exception ignored) {}
        try {
            // A missing or unparsable cfg.json leaves the defaults untouched. Otherwise every
            // stored key overwrites or adds to them, including keys the defaults lack.
            JSONObject j = new JSONObject(Util.readText(new File(dir, "cfg.json")));
            Iterator<String> it = j.keys();
            while (it.hasNext()) { String k = it.next(); defaults.put(k, j.get(k)); }
        } catch (Exception ignored) {}
        cfg = defaults;
    }

    static synchronized JSONObject get() { return cfg; }

    /**
     * A missing key reads as an empty string, false or the caller's default, so callers never get
     * null from these helpers.
     */
    static synchronized String str(String key) { return cfg.optString(key, ""); }

    static synchronized boolean bool(String key) { return cfg.optBoolean(key, false); }

    static synchronized int num(String key, int def) { return cfg.optInt(key, def); }

    static synchronized void put(String key, Object value) {
        try {
            cfg.put(key, value);
        } catch (Exception ignored) {}
    }

    static synchronized void save() {
        try {
            // Writes a temporary file first and then renames it over cfg.json, so an interrupted
            // write leaves the previous file in place. Errors are dropped silently.
            File tmp = new File(dir, "cfg.json.tmp");
            try (FileOutputStream fos = new FileOutputStream(tmp)) {
                fos.write(cfg.toString().getBytes(StandardCharsets.UTF_8));
            }
            //noinspection ResultOfMethodCallIgnored
            tmp.renameTo(new File(dir, "cfg.json"));
        } catch (Exception ignored) {}
    }

    static File journalFile() { return new File(dir, "journal.log"); }

    static synchronized void log(String message) {
        try {
            File f = journalFile();
            // Past 1,000,000 bytes the journal becomes journal.log.1, replacing any older one, so
            // roughly two generations are kept.
            if (f.length() > 1_000_000) {
                File old = new File(dir, "journal.log.1");
                old.delete();
                f.renameTo(old);
            }
            try (FileOutputStream fos = new FileOutputStream(f, true)) {
                // Each line is a local-time timestamp with no zone, a space, the message and a
                // newline.
                String line = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ROOT).format(new Date())
                        + " " + message + "\n";
                fos.write(line.getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception ignored) {}
    }
}
