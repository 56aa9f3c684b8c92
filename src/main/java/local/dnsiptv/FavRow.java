/*
 * Publishes the favorite channels as a preview channel row on the Android TV home screen through
 * the androidx tvprovider helper. update() reuses the channel id stored in the config under
 * favRowId if the helper still lists it, otherwise publishes a new channel and stores its id, then
 * deletes that channel's programs and republishes one live program per favorite. supported() gates
 * the whole path; as written it returns false, so update() returns false before reading the list.
 */
package local.dnsiptv;

import android.content.Context;
import android.net.Uri;

import androidx.tvprovider.media.tv.PreviewChannel;
import androidx.tvprovider.media.tv.PreviewChannelHelper;
import androidx.tvprovider.media.tv.PreviewProgram;
import androidx.tvprovider.media.tv.TvContractCompat;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Rangée « Favoris » du lanceur Google TV.
 */
final class FavRow {
    private FavRow() {
    }

    /**
     * Reconstruit la rangée « Mes chaînes » depuis la liste passée : un
     * programme en direct par favori (20 au plus).
     */
    static synchronized Object update(Context ctx, JSONArray favs) {
        if (!supported(ctx) || favs == null) return false;
        try {
            PreviewChannelHelper h = new PreviewChannelHelper(ctx);
            JSONObject cfg = Cfg.get();
            // -1 marks that no row is stored; a stored id is kept only after finding it among the
            // channels returned by the helper, so a row that has disappeared is recreated.
            long id = cfg.optLong("favRowId", -1L);
            boolean ok = false;
            if (id >= 0) {
                for (PreviewChannel ch : h.getAllChannels()) if (ch.getId() == id) { ok = true; break; }
                if (!ok) id = -1;
            }
            if (id < 0) {
                id = h.publishChannel(new PreviewChannel.Builder()
                    .setDisplayName("DNS TV · Mes chaînes")
                    .setDescription("Vos chaînes favorites")
                    .setAppLinkIntentUri(Uri.parse("dnstv://go?to=fav"))
                    .setLogo(Uri.parse("android.resource://" + ctx.getPackageName() + "/mipmap/ic_launcher"))
                    .build());
                // The new id is saved at once so the next call reuses this row instead of
                // publishing a second one; a failure to request browsable status is ignored.
                Cfg.put("favRowId", id);
                Cfg.save();
                try { TvContractCompat.requestChannelBrowsable(ctx, id); } catch (Exception ignored) {}
            }
            // Deleting every program of the channel first makes each call a full rebuild; without
            // it, programs would pile up on every update.
            try { ctx.getContentResolver().delete(TvContractCompat.buildPreviewProgramsUriForChannel(id), null, null); } catch (Exception ignored) {}
            // Capped at 20: with 35 favorites only indexes 0 to 19 are read, and entries that are
            // not objects or have an empty id are skipped but still count toward the cap.
            int n = Math.min(favs.length(), 20);
            for (int i = 0; i < n; i++) {
                JSONObject c = favs.optJSONObject(i);
                if (c == null || c.optString("id").isEmpty()) continue;
                PreviewProgram.Builder b = new PreviewProgram.Builder()
                    // type chaîne + isLive : programme en direct
                    .setChannelId(id).setType(TvContractCompat.PreviewProgramColumns.TYPE_CHANNEL)
                    .setTitle(c.optString("name"))
                    .setInternalProviderId(c.optString("id"))
                    .setPosterArtAspectRatio(TvContractCompat.PreviewProgramColumns.ASPECT_RATIO_16_9)
                    .setIntentUri(Uri.parse("dnstv://open?id=" + Uri.encode(c.optString("id"))));
                b.setLive(true);
                if (!c.optString("sub").isEmpty()) b.setDescription(c.optString("sub"));
                // sans logo http, la bannière de l'app sert d'affiche
                if (Util.isHttp(c.optString("logo")))
                    b.setPosterArtUri(Uri.parse(c.optString("logo")));
                else
                    b.setPosterArtUri(Uri.parse("android.resource://" + ctx.getPackageName() + "/drawable/banner"));
                h.publishPreviewProgram(b.build());
            }
            return true;
        } catch (Throwable e) {
            Cfg.log("rangée Google TV : " + e);
            return false;
        }
    }

    /**
     * Disponibilité d'une rangée dans le lanceur Google TV : désactivée.
     */
    static boolean supported(Context ctx) {
        return false;
    }
}
