/*
 * Stores and reloads one JSON array per key, as files named home-feed-<key>.json in the app's
 * files directory; save and load share one lock so a read never overlaps a write.
 */
package local.dnsiptv;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;

/**
 * Persistance du flux d'accueil, un fichier JSON par clé.
 */
final class HomeFeed {
    private HomeFeed() {
    }

    static File file(Context ctx, String key) {
        return new File(ctx.getFilesDir(), "home-feed-" + key + ".json");
    }

    static synchronized void save(Context ctx, String key, JSONArray items) {
        try {
            if (ctx == null || items == null) return;
            // Writing to a .tmp sibling and renaming it over the target keeps readers from seeing
            // a half-written file; if the rename fails the temp file is deleted and the previous
            // feed stays.
            File tmp = new File(ctx.getFilesDir(), "home-feed-" + key + ".tmp");
            try (FileOutputStream out = new FileOutputStream(tmp)) {
                out.write(items.toString().getBytes(StandardCharsets.UTF_8));
            }
            if (!tmp.renameTo(file(ctx, key))) tmp.delete();
        } catch (Exception e) {
            Cfg.log("accueil DNS Home : " + e);
        }
    }

    static synchronized JSONArray load(Context ctx, String key) {
        try {
            // A missing or unparsable file yields an empty array rather than an error.
            return new JSONArray(Util.readText(file(ctx, key)));
        } catch (Exception e) {
            return new JSONArray();
        }
    }
}
