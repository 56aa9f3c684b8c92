/*
 * Static helpers behind the player's menus: a technical info dialog, video quality choice, audio
 * processing modes, subtitle styling and size, per-key memory of audio and subtitle languages, and
 * handing the stream to another app. The dialog helpers build each dialog through Dialogs.make and
 * display it through Dialogs.show. volumeMenu and subSizeMenu pass the choice back through Setter
 * or IntSetter, while quality applies its choice straight to the ExoPlayer. audioFx and releaseFx
 * share the fx, fxSession and fxMode state. techInfo reads the dropped and decoder fields, and
 * applyMem reads audioDesc. remember writes entries under "trkMem" that mem and applyMem later
 * read back by the same key.
 */
package local.dnsiptv;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.media.audiofx.DynamicsProcessing;
import android.media.audiofx.LoudnessEnhancer;
import android.net.Uri;
import android.util.TypedValue;
import android.widget.Toast;

import androidx.media3.common.TrackSelectionOverride;
import androidx.media3.common.TrackSelectionParameters;
import androidx.media3.common.Tracks;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.CaptionStyleCompat;
import androidx.media3.ui.PlayerView;
import androidx.media3.ui.SubtitleView;

import org.json.JSONObject;

// Outils du lecteur : infos techniques, qualité, effets audio, sous-titres,
// mémorisation des pistes et « ouvrir avec ». Uniquement des méthodes statiques.
final class PlayerTools {

    /**
     * The private constructor means the class cannot be instantiated, so it is used only through
     * its static members.
     */
    private PlayerTools() {}

    // Rappels fournis par l’Activity.
    interface Dialogs { AlertDialog.Builder make(String t); void show(AlertDialog d); }
    /**
     * Receives the chosen audio mode value from volumeMenu: "off", "on", "night" or "voice".
     */
    interface Setter { void set(String v); }
    /**
     * Receives the chosen subtitle size percentage from subSizeMenu.
     */
    interface IntSetter { void set(int v); }

    // Images perdues et état de l’effet audio en cours.
    static int dropped = 0;
    /**
     * fxMode and fxSession hold the last request given to audioFx, even when no effect was built,
     * so that a repeated call with the same session and mode can return early.
     */
    private static String fxMode = "off";
    private static int fxSession = 0;
    /**
     * Holds the live effect, which is a DynamicsProcessing, a LoudnessEnhancer or null. releaseFx
     * frees it.
     */
    private static Object fx = null;
    // Nom du décodeur vidéo en cours, affiché dans les infos techniques.
    static String decoder = "";
    // Préférer la piste d’audiodescription.
    static boolean audioDesc = false;

    // ============ INFOS TECHNIQUES ============
    static void techInfo(Activity a, Dialogs dialogs, ExoPlayer player, JSONObject it, boolean isLive, long totalMs) {
        if (player == null) return;
        StringBuilder s = new StringBuilder();
        androidx.media3.common.Format v = player.getVideoFormat();
        androidx.media3.common.Format au = player.getAudioFormat();
        if (v != null) {
            s.append(Tr.t("Vidéo")).append(" : ").append(codec(v))
                    .append(" · ").append(v.width).append("×").append(v.height);
            if (v.frameRate > 0) s.append(" · ").append(Math.round(v.frameRate)).append(" i/s");
            // The bitrate is in bit/s and is shown in megabits with one decimal, so 4500000 gives
            // 4.5 Mb/s. Locale.ROOT keeps the dot as the decimal separator.
            if (v.bitrate > 0) s.append(" · ").append(String.format(java.util.Locale.ROOT, "%.1f Mb/s", v.bitrate / 1e6));
            // Any known transfer function other than SDR is labelled HDR, and an unset value shows
            // nothing.
            if (v.colorInfo != null && v.colorInfo.colorTransfer != androidx.media3.common.C.COLOR_TRANSFER_SDR
                    && v.colorInfo.colorTransfer != androidx.media3.common.Format.NO_VALUE) s.append(" · HDR");
            s.append("\n");
        } else s.append(Tr.t("Vidéo")).append(" : —\n");
        if (decoder.length() > 0) {
            // Logiciel : décodeurs génériques d’Android (c2.android, OMX.google) ; sinon matériel.
            boolean sw = decoder.startsWith("c2.android") || decoder.startsWith("OMX.google");
            s.append(Tr.t("Décodeur")).append(" : ").append(decoder)
                    .append(" (").append(Tr.t(sw ? "logiciel" : "matériel")).append(")\n");
        }
        if (au != null) {
            s.append(Tr.t("Son")).append(" : ").append(codec(au));
            if (au.channelCount > 0) {
                // Six channels print as 5.1 and eight as 7.1. Any other count is printed as the
                // raw number.
                String ch = au.channelCount == 6 ? "5.1" : au.channelCount == 8 ? "7.1" : au.channelCount + " " + Tr.t("canaux");
                s.append(" · ").append(ch);
            }
            // Integer division truncates the rate, so 44100 Hz shows as 44 kHz.
            if (au.sampleRate > 0) s.append(" · ").append(au.sampleRate / 1000).append(" kHz");
            // "und" is the undetermined language code, so it is not shown.
            if (au.language != null && !"und".equals(au.language)) s.append(" · ").append(au.language);
            s.append("\n");
        }
        s.append(Tr.t("Réserve")).append(" : ").append(String.format(java.util.Locale.ROOT, "%.1f s", player.getTotalBufferedDuration() / 1000.0)).append("\n");
        s.append(Tr.t("Images perdues")).append(" : ").append(dropped).append("\n");
        if (isLive) {
            long off = player.getCurrentLiveOffset();
            // The live offset is shown only when the player reports one and it is positive.
            if (off != androidx.media3.common.C.TIME_UNSET && off > 0)
                s.append(Tr.t("Retard sur le direct")).append(" : ").append(String.format(java.util.Locale.ROOT, "%.1f s", off / 1000.0)).append("\n");
            // The value is split into whole minutes and the seconds left over, so 125000 ms gives
            // 2 min 5 s.
            if (totalMs > 0)
                s.append(Tr.t("Différé")).append(" : ").append(totalMs / 60000).append(" min ").append((totalMs / 1000) % 60).append(" s\n");
        }
        String url = it == null ? "" : it.optString("url");
        // Any exception here drops only the server line, and the dialog is still shown.
        try {
            android.net.Uri u = android.net.Uri.parse(url);
            String path = u.getPath() == null ? "" : u.getPath();
            // The label is the text after the last dot of the path, in upper case, so
            // /live/1/42.m3u8 gives M3U8. A path with no dot shows flux.
            s.append(Tr.t("Serveur")).append(" : ").append(u.getHost())
                    .append(" · ").append(path.contains(".") ? path.substring(path.lastIndexOf('.') + 1).toUpperCase(java.util.Locale.ROOT) : "flux");
        } catch (Exception ignored) {}
        dialogs.show(dialogs.make("Infos techniques").setMessage(s.toString())
                .setPositiveButton(Tr.t("Fermer"), null).create());
    }

    private static String codec(androidx.media3.common.Format f) {
        // The sample MIME type is used first, then the codecs string, then "?". Unmapped values
        // reach the default branch with the video/ or audio/ prefix removed, so video/x-foo yields
        // x-foo.
        String m = f.sampleMimeType != null ? f.sampleMimeType : (f.codecs != null ? f.codecs : "?");
        switch (m) {
            case "video/avc": return "H.264";
            case "video/hevc": return "HEVC";
            case "video/av01": return "AV1";
            case "video/x-vnd.on2.vp9": return "VP9";
            case "video/mpeg2": return "MPEG-2";
            case "audio/mp4a-latm": return "AAC";
            case "audio/ac3": return "Dolby Digital (AC3)";
            case "audio/eac3": return "Dolby Digital Plus";
            case "audio/vnd.dts": return "DTS";
            case "audio/mpeg": case "audio/mpeg-L2": return "MPEG audio";
            default: return m.replace("video/", "").replace("audio/", "");
        }
    }

    // ============ CHOIX DE LA QUALITÉ ============
    static void quality(Activity a, Dialogs dialogs, ExoPlayer player) {
        if (player == null) return;
        // These are three parallel lists: names[i] is the row label, and groups[i] with idx[i]
        // locate its track. Slot 0 is Automatique and has no track.
        java.util.List<Tracks.Group> groups = new java.util.ArrayList<>();
        java.util.List<Integer> idx = new java.util.ArrayList<>();
        java.util.List<String> names = new java.util.ArrayList<>();
        names.add(Tr.t("Automatique"));
        groups.add(null); idx.add(-1);
        for (Tracks.Group g : player.getCurrentTracks().getGroups()) {
            if (g.getType() != androidx.media3.common.C.TRACK_TYPE_VIDEO) continue;
            for (int i = 0; i < g.length; i++) {
                // Tracks the device cannot play are left out of the list.
                if (!g.isTrackSupported(i)) continue;
                androidx.media3.common.Format f = g.getTrackFormat(i);
                names.add((f.height > 0 ? f.height + "p" : "?")
                        + (f.bitrate > 0 ? String.format(java.util.Locale.ROOT, " · %.1f Mb/s", f.bitrate / 1e6) : ""));
                groups.add(g); idx.add(i);
            }
        }
        // Two entries mean Automatique plus a single track, so there is nothing to choose.
        if (names.size() <= 2) { Tr.toast(a, "Une seule qualité dans ce flux", Toast.LENGTH_SHORT).show(); return; }
        TrackSelectionParameters ts = player.getTrackSelectionParameters();
        int cur = 0;
        // Preselects the row whose track is in the current override for its group. If several rows
        // match, the last one wins. If none match, Automatique stays selected.
        for (int i = 1; i < groups.size(); i++) {
            androidx.media3.common.TrackSelectionOverride o = ts.overrides.get(groups.get(i).getMediaTrackGroup());
            if (o != null && o.trackIndices.contains(idx.get(i))) cur = i;
        }
        dialogs.show(dialogs.make("Qualité").setSingleChoiceItems(names.toArray(new String[0]), cur, (d, which) -> {
            TrackSelectionParameters.Builder b = player.getTrackSelectionParameters()
                    .buildUpon().clearOverridesOfType(androidx.media3.common.C.TRACK_TYPE_VIDEO);
            if (which > 0)
                b.setOverrideForType(new TrackSelectionOverride(
                        groups.get(which).getMediaTrackGroup(), idx.get(which)));
            player.setTrackSelectionParameters(b.build());
            d.dismiss();
        }).create());
    }

    // ============ ÉGALISEUR ET VOLUME ÉGALISÉ ============
    static void audioFx(int session, String mode) {
        if (mode == null) mode = "off";
        // The call returns early only when the session and mode are unchanged and either an effect
        // exists or the mode is off. This makes a failed or skipped setup retry on the next call.
        if (session == fxSession && mode.equals(fxMode) && (fx != null || "off".equals(mode))) return;
        // The old effect is released before the new state is recorded. Recording happens before
        // the checks below, so an off mode or an unusable session is also remembered.
        releaseFx();
        fxSession = session; fxMode = mode;
        if ("off".equals(mode) || session == 0 || session == androidx.media3.common.C.AUDIO_SESSION_ID_UNSET) return;
        boolean night = "night".equals(mode);
        boolean vox = "voice".equals(mode);
        try {
            // Per the DynamicsProcessing.Config.Builder signature, this config has 2 channels, a
            // pre-EQ with 4 bands, a multiband compressor with 1 band, no post-EQ, and a limiter.
            if (android.os.Build.VERSION.SDK_INT >= 28 && vox) {
                // Mode voix : égaliseur avant compression (graves baissés, présence
                // relevée), puis compresseur sur une bande et limiteur.
                DynamicsProcessing.Config cfg = new DynamicsProcessing.Config.Builder(
                        DynamicsProcessing.VARIANT_FAVOR_FREQUENCY_RESOLUTION, 2, true, 4, true, 1, false, 0, true)
                        .build();
                DynamicsProcessing dp = new DynamicsProcessing(0, session, cfg);
                // {fréquence, gain dB} par bande.
                float[][] bands = {{160f,-7f},{900f,0f},{4200f,6f},{20000f,-2f}};
                DynamicsProcessing.Eq eq = new DynamicsProcessing.Eq(true, true, bands.length);
                for (int i = 0; i < bands.length; i++)
                    eq.setBand(i, new DynamicsProcessing.EqBand(true, bands[i][0], bands[i][1]));
                dp.setPreEqAllChannelsTo(eq);
                // Compression sur une seule bande large.
                float[] m = {20000f,6f,-90f,1f,0f,5f};
                dp.setMbcBandAllChannelsTo(0, new DynamicsProcessing.MbcBand(true,
                        m[0],10f,300f,3f,-28f,m[1],m[2],m[3],m[4],m[5]));
                // Limiter arguments in order: in use, enabled, link group 0, attack 1 ms, release
                // 60 ms, ratio 10:1, threshold -2 dB and post-gain 0 dB.
                dp.setLimiterAllChannelsTo(new DynamicsProcessing.Limiter(true, true, 0,
                        1f, 60f, 10f, -2f, 0f));
                dp.setEnabled(true); fx = dp;
            } else if (android.os.Build.VERSION.SDK_INT >= 28) {
                // Une seule bande large, réglages selon le mode. Limiteur en filet.
                DynamicsProcessing.Config cfg = new DynamicsProcessing.Config.Builder(
                        DynamicsProcessing.VARIANT_FAVOR_FREQUENCY_RESOLUTION, 2, false, 0, true, 1, false, 0, true)
                        .build();
                DynamicsProcessing dp = new DynamicsProcessing(0, session, cfg);
                // Each array lists the MbcBand fields in constructor order after inUse. Night uses
                // a faster attack (5 vs 10 ms), a higher ratio (6 vs 3), a lower threshold (-36 vs
                // -26 dB) and more post-gain (12 vs 6 dB).
                float[] mbc = night
                        ? new float[]{  20000f, 5f,250f,6f,-36f,6f,-90f,1f,0f,12f }
                        : new float[]{  20000f, 10f,300f,3f,-26f,6f,-90f,1f,0f, 6f };
                dp.setMbcBandAllChannelsTo(0, new DynamicsProcessing.MbcBand(true,
                        mbc[0],mbc[1],mbc[2],mbc[3],mbc[4],mbc[5],mbc[6],mbc[7],mbc[8],mbc[9]));
                dp.setLimiterAllChannelsTo(new DynamicsProcessing.Limiter(true, true, 0,
                        1f, 60f, 10f, night ? -6f : -2f, 0f));
                dp.setEnabled(true); fx = dp;
            } else {
                // Avant Android 9 : simple amplification.
                LoudnessEnhancer le = new LoudnessEnhancer(session);
                // The target gain is in millibels, so night mode adds 9 dB and the other modes add
                // 5 dB.
                le.setTargetGain(night ? 900 : 500); le.setEnabled(true); fx = le;
            }
        } catch (Throwable e) { Cfg.log("volume égalisé indisponible : " + e); fx = null; }
    }

    static void releaseFx() {
        try {
            // Both effect types extend AudioEffect, so one release call covers either.
            if (fx instanceof android.media.audiofx.AudioEffect)
                ((android.media.audiofx.AudioEffect) fx).release();
        } catch (Throwable ignored) {}
        // Resetting fxSession to 0 makes the next audioFx call rebuild the effect, even with the
        // same session and mode.
        fx = null; fxSession = 0;
    }

    // ============ MENU SON ============
    // Modes audio : normal, volume égalisé, mode nuit, dialogues renforcés.
    static void volumeMenu(Activity a, Dialogs dialogs, String current, Setter apply) {
        String[] vals = {"off","on","night","voice"};
        // names and vals are matched by index, so row i applies vals[i].
        String[] names = Tr.t(new String[]{"Normal", "Volume égalisé", "Mode nuit", "Dialogues renforcés"});
        int cur = 0;
        // A current value that is not in vals keeps row 0 (Normal) selected.
        for (int i = 0; i < vals.length; i++) if (vals[i].equals(current)) cur = i;
        dialogs.show(dialogs.make("Son").setSingleChoiceItems(names, cur, (d, which) -> {
            apply.set(vals[which]); d.dismiss();
            // The toast text is chosen by the same row index as the value applied just above.
            Tr.toast(a, which == 0 ? "Son normal"
                    : which == 1 ? "Volume égalisé : écarts de volume réduits"
                    : which == 2 ? "Mode nuit : sons forts atténués, voix renforcées"
                    : "Dialogues renforcés : voix plus claires", Toast.LENGTH_SHORT).show();
        }).create());
    }

    // ============ TAILLE DES SOUS-TITRES ============
    static void subStyle(PlayerView v, int pct) {
        try {
            SubtitleView sv = v.getSubtitleView(); if (sv == null) return;
            // Styles embedded in the stream are ignored so that the fixed style below applies to
            // every track.
            sv.setApplyEmbeddedStyles(false);
            sv.setStyle(new CaptionStyleCompat(
                    0xFFFFFFFF, 0x99000000, 0x00000000,
                    CaptionStyleCompat.EDGE_TYPE_DROP_SHADOW, 0xFF000000, null));
            // The percentage is clamped to 50–250, and zero or a negative value means 100. So 300
            // gives 250, 40 gives 50, and 150 gives 1.5 times the default fraction.
            sv.setFractionalTextSize(SubtitleView.DEFAULT_TEXT_SIZE_FRACTION * Math.max(50, Math.min(250, pct <= 0 ? 100 : pct)) / 100f);
        } catch (Throwable ignored) {}
    }

    static void subSizeMenu(Activity a, Dialogs dialogs, int cur, IntSetter apply) {
        int[] vals = {75, 100, 125, 150, 200};
        String[] names = {"75 %", "100 %", "125 %", "150 %", "200 %"};
        // Row 1 (100 %) stays selected when cur is not one of the listed sizes.
        int sel = 1; for (int i = 0; i < vals.length; i++) if (vals[i] == cur) sel = i;
        dialogs.show(dialogs.make("Taille des sous-titres").setSingleChoiceItems(names, sel, (d, which) -> {
            apply.set(vals[which]); d.dismiss();
        }).create());
    }

    // ============ MÉMOIRE DES PISTES ============
    static org.json.JSONObject mem(String key) {
        // A missing store, a missing key or any error all return null.
        try { org.json.JSONObject m = Cfg.get().optJSONObject("trkMem");
              return m == null ? null : m.optJSONObject(key); } catch (Exception e) { return null; }
    }
    static void remember(String key, TrackSelectionParameters ts, ExoPlayer player) {
        if (key == null || key.isEmpty() || player == null) return;
        try {
            String a = null, s = null;
            for (Tracks.Group g : player.getCurrentTracks().getGroups()) {
                // Only groups with an override count, and the language of the first selected track
                // is kept. A later group of the same type overwrites an earlier one.
                androidx.media3.common.TrackSelectionOverride o = ts.overrides.get(g.getMediaTrackGroup());
                if (o == null || o.trackIndices.isEmpty()) continue;
                String lang = g.getTrackFormat(o.trackIndices.get(0)).language;
                if (lang == null) continue;
                if (g.getType() == androidx.media3.common.C.TRACK_TYPE_AUDIO) a = lang;
                if (g.getType() == androidx.media3.common.C.TRACK_TYPE_TEXT) s = lang;
            }
            // Disabled subtitles are saved as the marker "off", which applyMem reads back.
            if (ts.disabledTrackTypes.contains(androidx.media3.common.C.TRACK_TYPE_TEXT)) s = "off";
            if (a == null && s == null) return;
            org.json.JSONObject m = Cfg.get().optJSONObject("trkMem");
            if (m == null) m = new org.json.JSONObject();
            // The existing entry is updated rather than replaced, so a language saved earlier but
            // not found now is kept.
            org.json.JSONObject e = m.optJSONObject(key);
            if (e == null) e = new org.json.JSONObject();
            if (a != null) e.put("a", a);
            if (s != null) e.put("s", s);
            m.put(key, e);
            // After more than 500 keys, the first key returned by keys() is removed. One key goes
            // per save, so the count stays at 500 once it is reached.
            if (m.length() > 500) {               // mémoire bornée (les plus anciennes)
                java.util.Iterator<String> it = m.keys();
                if (it.hasNext()) m.remove(it.next());
            }
            Cfg.put("trkMem", m); Cfg.save();
        } catch (Exception ignored) {}
    }

    static TrackSelectionParameters.Builder applyMem(TrackSelectionParameters.Builder b, String key, String orig) {
        // Earlier overrides and text settings are reset, so the memory of one key never leaks into
        // another.
        b.clearOverrides()
         .setTrackTypeDisabled(androidx.media3.common.C.TRACK_TYPE_TEXT, false)
         .setPreferredTextLanguage(null)
         .setPreferredAudioLanguage("orig".equals(orig) ? null : orig)
         .setPreferredAudioRoleFlags(audioDesc ? androidx.media3.common.C.ROLE_FLAG_DESCRIBES_VIDEO : 0);
        org.json.JSONObject m = mem(key);
        if (m == null) return b;
        // A remembered audio language overrides the orig argument. For example,
        // {"a":"fra","s":"off"} prefers French audio and disables subtitles.
        if (m.optString("a").length() > 0) b.setPreferredAudioLanguage(m.optString("a"));
        String s = m.optString("s");
        if ("off".equals(s)) b.setTrackTypeDisabled(androidx.media3.common.C.TRACK_TYPE_TEXT, true);
        else if (s.length() > 0) b.setPreferredTextLanguage(s);
        return b;
    }

    // ============ « OUVRIR AVEC » (autres lecteurs installés) ============
    static void openWith(Activity a, JSONObject it, long posMs) {
        if (it == null) return;
        try {
            String url = it.optString("url");
            String lu = url.toLowerCase(java.util.Locale.ROOT);
            String mime = lu.contains(".m3u8") ? "application/x-mpegURL"
                    : lu.matches(".*\\.ts(\\?.*)?$") ? "video/mp2t" : "video/*";
            Intent intent = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse(url), mime);
            intent.putExtra("title", it.optString("name"));
            // The resume position is passed in milliseconds as an int, and only when it is
            // positive.
            if (posMs > 0) { intent.putExtra("position", (int) posMs); intent.putExtra("from_start", false); }
            a.startActivity(Intent.createChooser(intent, Tr.t("Ouvrir avec…")));
        } catch (Exception e) { Tr.toast(a, "Aucune autre application de lecture installée", Toast.LENGTH_LONG).show(); }
    }

    static int dp(Activity a, int v) {
        // Converts density-independent pixels to pixels for the current display and rounds to the
        // nearest whole pixel.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v, a.getResources().getDisplayMetrics()));
    }
}
