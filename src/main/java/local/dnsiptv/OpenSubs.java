/*
 * Fetches subtitles from the OpenSubtitles REST API in two background steps. pick searches with
 * the user's API key and lists the matches in a dialog. Choosing one starts download, which asks
 * the API for a link, fetches the file and writes it to the app cache. Both steps run on plain
 * threads and go back through runOnUiThread for toasts, the dialog and the Done callback, so
 * Done.file runs on the UI thread.
 */
package local.dnsiptv;

import android.app.Activity;
import android.net.Uri;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Sous-titres en ligne via l'API REST OpenSubtitles.com (clé API réglée
 * par l'utilisateur). Recherche par nom (+ saison/épisode pour les
 * séries, année sinon) dans les langues choisies, téléchargement du .srt
 * dans le cache privé, fichier remis à l'appelant via {@link Done}.
 */
final class OpenSubs {

    interface Done {
        void file(File sub, String label);
    }

    private static final String API = "https://api.opensubtitles.com/api/v1";

    private OpenSubs() {
    }

    /**
     * Makes one request and returns the body as UTF-8 text; for statuses of 400 and above the
     * error stream is read instead, and the status is then turned into a user-facing message.
     */
    private static String http(String method, String urlStr, String key, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(urlStr).openConnection();
        c.setRequestMethod(method);
        c.setConnectTimeout(15000);
        c.setReadTimeout(20000);
        c.setInstanceFollowRedirects(true);
        c.setRequestProperty("User-Agent", "DNS TV v5.0.6");
        c.setRequestProperty("Accept", "application/json");
        if (key != null) c.setRequestProperty("Api-Key", key);
        if (body != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            try (OutputStream os = c.getOutputStream()) {
                os.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        int code = c.getResponseCode();
        ByteArrayOutputStream bb = new ByteArrayOutputStream();
        try (InputStream in = code >= 400 ? c.getErrorStream() : c.getInputStream()) {
            if (in != null) {
                byte[] buf = new byte[16384];
                int n;
                while ((n = in.read(buf)) > 0 && bb.size() < 4_000_000) bb.write(buf, 0, n);
            }
        }
        String res = bb.toString("UTF-8");
        // The body is read before these checks but is discarded when the status is an error.
        if (code == 401 || code == 403) throw new Exception("clé API OpenSubtitles refusée (Réglages)");
        if (code == 406 || code == 429) throw new Exception("limite de téléchargements du jour atteinte chez OpenSubtitles");
        if (code >= 400) throw new Exception("OpenSubtitles : erreur " + code);
        return res;
    }

    static void pick(Activity act, PlayerTools.Dialogs dialogs, String key, JSONObject q,
        String langs, Done done) {
        // The key is checked on the caller's thread before any network work starts.
        if (key == null || key.trim().isEmpty()) {
            Tr.toast(act, "Collez d'abord votre clé API OpenSubtitles dans Réglages › Sous-titres "
                + "(gratuite sur opensubtitles.com)", Toast.LENGTH_LONG).show();
            return;
        }
        Tr.toast(act, "Recherche des sous-titres…", Toast.LENGTH_SHORT).show();
        new Thread(() -> {
            try {
                Uri.Builder b = Uri.parse(API + "/subtitles").buildUpon()
                    .appendQueryParameter("query", q.optString("query"))
                    .appendQueryParameter("languages", langs == null || langs.isEmpty() ? "fr" : langs)
                    .appendQueryParameter("order_by", "download_count");
                if (q.optInt("season") > 0) b.appendQueryParameter("season_number", String.valueOf(q.optInt("season")));
                if (q.optInt("episode") > 0) b.appendQueryParameter("episode_number", String.valueOf(q.optInt("episode")));
                // The year is sent only when no season is given, so series searches rely on season
                // and episode numbers instead.
                if (q.optInt("year") > 0 && q.optInt("season") <= 0)
                    b.appendQueryParameter("year", String.valueOf(q.optInt("year")));
                JSONArray data = new JSONObject(http("GET", b.build().toString(), key.trim(), null))
                    .optJSONArray("data");
                List<String> items = new ArrayList<>();
                List<Long> ids = new ArrayList<>();
                // At most 30 entries; results without attributes or files are skipped before
                // either list grows, which keeps items and ids index-aligned.
                if (data != null) for (int i = 0; i < data.length() && items.size() < 30; i++) {
                    JSONObject a = data.getJSONObject(i).optJSONObject("attributes");
                    if (a == null) continue;
                    JSONArray files = a.optJSONArray("files");
                    if (files == null || files.length() == 0) continue;
                    // The release name falls back to the first file's name, giving labels like "EN
                    // · release · 1234 ↓", with " (SME)" added for hearing-impaired subtitles.
                    String rel = a.optString("release", files.getJSONObject(0).optString("file_name"));
                    items.add(a.optString("language").toUpperCase() + " · " + rel
                        + (a.optBoolean("hearing_impaired") ? " (SME)" : "")
                        + " · " + a.optInt("download_count") + " ↓");
                    // Only the first file of each result is offered.
                    ids.add(files.getJSONObject(0).optLong("file_id"));
                }
                act.runOnUiThread(() -> {
                    if (items.isEmpty()) {
                        Tr.toast(act, "Aucun sous-titre trouvé pour ce titre", Toast.LENGTH_LONG).show();
                        return;
                    }
                    // The dialog's choice index w takes the file id and the label from the same
                    // position.
                    dialogs.show(dialogs.make("Sous-titres en ligne")
                        .setItems(items.toArray(new String[0]), (d, w) -> download(act, key.trim(),
                            ids.get(w), items.get(w), done))
                        .create());
                });
            } catch (Exception e) {
                // Every failure, including the status messages from http, is shown as a toast; a
                // null message appears as "null".
                act.runOnUiThread(() -> Tr.toast(act, String.valueOf(e.getMessage()), Toast.LENGTH_LONG).show());
            }
        }).start();
    }

    private static void download(Activity act, String key, long fileId, String label, Done done) {
        new Thread(() -> {
            try {
                // The API answers the download request with a link, and the file itself is then
                // fetched from that link without the API key.
                JSONObject dl = new JSONObject(http("POST", API + "/download", key,
                    new JSONObject().put("file_id", fileId).put("sub_format", "srt").toString()));
                String link = dl.optString("link");
                if (link.isEmpty()) throw new Exception("téléchargement refusé par OpenSubtitles");
                String srt = http("GET", link, null, null);
                File dir = new File(act.getCacheDir(), "subs");
                dir.mkdirs();
                // Named by file id, so downloading the same subtitle again overwrites the earlier
                // copy.
                File out = new File(dir, "os-" + fileId + ".srt");
                try (FileOutputStream fos = new FileOutputStream(out)) {
                    fos.write(srt.getBytes(StandardCharsets.UTF_8));
                }
                // Labels longer than 60 characters are cut to 60 before being passed to the
                // caller.
                act.runOnUiThread(() -> done.file(out, label.length() > 60 ? label.substring(0, 60) : label));
            } catch (Exception e) {
                act.runOnUiThread(() -> Tr.toast(act, String.valueOf(e.getMessage()), Toast.LENGTH_LONG).show());
            }
        }).start();
    }
}
