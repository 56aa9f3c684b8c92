/*
 * Mirrors a JSON list of resume-playback entries into the system Watch Next table through
 * TvProvider, but only when supported() allows it. update() first reads the current rows into a
 * map keyed by internal provider id. It then inserts or updates one program per entry and finally
 * deletes any row whose id is not in the list. The method is synchronized, so two calls cannot
 * interleave this read-compare-write sequence.
 */
package local.dnsiptv;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import androidx.tvprovider.media.tv.TvContractCompat;
import androidx.tvprovider.media.tv.WatchNextProgram;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class WatchNext {

    private WatchNext() {}

    // Désactivé : update() ne fait alors rien et retourne false.
    static boolean supported(Context ctx) {
        return false;
    }

    // Programme d'une proposition : "id" (clé de la ligne), "title", optionnels
    // "poster" (http(s)), "sub", "ep" (épisode vs film), "at" (dernier engagement),
    // "dur"+"pos" (ms). Les 20 premiers sont insérés ou mis à jour ; les lignes
    // existantes absentes de la liste sont supprimées.
    // Retourne true si la liste a été posée.
    static synchronized Object update(Context ctx, JSONArray progs) {
        // When the feature is off or there is no list, it returns before touching the provider.
        if (!supported(ctx) || null == progs) return false;
        ContentResolver cr = ctx.getContentResolver();
        // état côté TvProvider : providerId → rowId
        Map<String, Long> existing = new HashMap<>();
        try (Cursor cur = cr.query(TvContractCompat.WatchNextPrograms.CONTENT_URI,
                null, null, null, null)) {
            // A null cursor means there are no existing rows. Rows without a provider id are
            // skipped because no list entry could ever match them.
            if (null != cur) while (cur.moveToNext()) {
                WatchNextProgram p = WatchNextProgram.fromCursor(cur);
                if (null == p.getInternalProviderId()) continue;
                existing.put(p.getInternalProviderId(), p.getId());
            }
        } catch (Exception e) {
            Cfg.log("Watch Next (lecture) : " + e);
            // A failed read aborts before any insert or delete, so the deletion pass never runs
            // against an incomplete snapshot.
            return false;
        }
        Set<String> wanted = new HashSet<>();
        // The list is capped at 20 entries: with 35 entries, only indices 0–19 are written, and
        // rows for the other 15 ids are deleted below.
        int n = Math.min(progs.length(), 20);
        for (int i = 0; i < n; i++) {
            JSONObject o = progs.optJSONObject(i);
            // Entries that are not objects or have an empty id are skipped and are not added to
            // wanted, so they keep no existing row alive.
            if (null == o || o.optString("id").isEmpty()) continue;
            String id = o.optString("id");
            // The id is recorded before the try, so if building or writing this entry fails, its
            // existing row still survives the deletion pass.
            wanted.add(id);
            try {
                WatchNextProgram.Builder b = new WatchNextProgram.Builder()
                        .setType(o.optBoolean("ep", false)
                                ? TvContractCompat.WatchNextPrograms.TYPE_TV_EPISODE
                                : TvContractCompat.WatchNextPrograms.TYPE_MOVIE)
                        .setWatchNextType(TvContractCompat.WatchNextPrograms.WATCH_NEXT_TYPE_CONTINUE)
                        .setLastEngagementTimeUtcMillis(
                                o.optLong("at", System.currentTimeMillis()))
                        .setTitle(o.optString("title"))
                        .setInternalProviderId(id)
                        .setIntentUri(Uri.parse("dnstv://open?id=" + Uri.encode(id)));
                if (!o.optString("sub").isEmpty()) b.setDescription(o.optString("sub"));
                if (Util.isHttp(o.optString("poster")))
                    b.setPosterArtUri(Uri.parse(o.optString("poster")));
                long dur = o.optLong("dur", 0L), pos = o.optLong("pos", 0L);
                // Values are clamped before the int cast: a duration of 3,000,000,000 ms becomes
                // 2,147,483,647 instead of wrapping negative. Zero or negative values leave the
                // field unset.
                if (dur > 0) b.setDurationMillis((int) Math.min(Integer.MAX_VALUE, dur));
                if (pos > 0) b.setLastPlaybackPositionMillis((int) Math.min(Integer.MAX_VALUE, pos));
                // The row id comes from the snapshot, so an entry already in the provider is
                // updated in place rather than duplicated.
                Long rowId = existing.get(id);
                if (null != rowId) {   // déjà présent → mise à jour en place
                    cr.update(TvContractCompat.buildWatchNextProgramUri(rowId),
                            b.build().toContentValues(), null, null);
                } else {
                    cr.insert(TvContractCompat.WatchNextPrograms.CONTENT_URI,
                            b.build().toContentValues());
                }
            } catch (Exception e) {
                // A failure on one entry is logged, and the loop moves on to the next entry.
                Cfg.log("Watch Next (" + id + ") : " + e);
            }
        }
        // lignes qui ne sont plus dans la liste
        for (Map.Entry<String, Long> en : existing.entrySet()) {
            if (wanted.contains(en.getKey())) continue;
            try {
                // Rows are deleted by row id. A failed delete is ignored and the remaining rows
                // are still processed.
                cr.delete(ContentUris.withAppendedId(
                        TvContractCompat.WatchNextPrograms.CONTENT_URI, en.getValue()), null, null);
            } catch (Exception ignore) {}
        }
        // The result is true even if some entries failed individually.
        return true;
    }
}
