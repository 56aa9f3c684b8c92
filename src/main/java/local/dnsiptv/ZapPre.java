package local.dnsiptv;

import android.app.Activity;

import androidx.media3.common.MediaItem;
import androidx.media3.common.MimeTypes;
import androidx.media3.datasource.DefaultDataSource;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector;
import androidx.media3.extractor.DefaultExtractorsFactory;
import androidx.media3.extractor.ts.DefaultTsPayloadReaderFactory;

import java.util.Locale;

// Zapping instantané : un second lecteur ExoPlayer précharge silencieusement une chaîne
// (sans la lire) ; si elle est ensuite choisie, le lecteur préchargé est cédé tel quel.
final class ZapPre {

    private final Activity act;
    private ExoPlayer pre;                  // 2e lecteur préchargeant la chaîne
    private String preUrl;                  // URL préchargée (ou null)
    private long preAt;                     // instant du préchargement
    private DefaultTrackSelector preSel;    // sélecteur du préchargeur (pris avec le player)

    ZapPre(Activity act) { this.act = act; }

    String url() { return preUrl; }    // URL déjà préchargée

    // (Re)lance le préchargement silencieux de `url` (null ou vide → stoppe). `lang` = langue
    // audio préférée ("orig" → aucune préférence).
    void want(String url, String lang) {
        if (url == null || url.isEmpty()) { clear(); return; }
        if (url.equals(preUrl) && pre != null) return;   // déjà préchargée
        clear();
        try {
            DefaultHttpDataSource.Factory httpF = new DefaultHttpDataSource.Factory()
                    .setUserAgent(Net.ua()).setAllowCrossProtocolRedirects(true)
                    .setConnectTimeoutMs(15000).setReadTimeoutMs(20000);
            DefaultExtractorsFactory exts = new DefaultExtractorsFactory()
                    .setTsExtractorFlags(DefaultTsPayloadReaderFactory.FLAG_ALLOW_NON_IDR_KEYFRAMES
                            | DefaultTsPayloadReaderFactory.FLAG_DETECT_ACCESS_UNITS);
            preSel = new DefaultTrackSelector(act);    // récupéré via takenSel() au take()
            preSel.setParameters(preSel.buildUponParameters()
                    .setPreferredAudioLanguage("orig".equals(lang) ? null : lang));
            pre = new ExoPlayer.Builder(act,
                        new DefaultRenderersFactory(act)
                                .setEnableDecoderFallback(true)
                                .setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_ON))
                    .setMediaSourceFactory(new DefaultMediaSourceFactory(
                            new DefaultDataSource.Factory(act, httpF), exts))
                    .setLoadControl(new DefaultLoadControl.Builder()
                            .setBufferDurationsMs(8000, 15000, 250, 5000)
                            .setTargetBufferBytes(24 * 1024 * 1024)
                            .setPrioritizeTimeOverSizeThresholds(false).build())
                    .setTrackSelector(preSel).build();
            pre.setVolume(0f);    // coupé pendant le préchargement
            MediaItem.Builder mi = new MediaItem.Builder().setUri(url);
            String u = url.toLowerCase(Locale.ROOT);
            if (u.matches(".*\\.m3u8(\\?.*)?$")) mi.setMimeType(MimeTypes.APPLICATION_M3U8);
            else if (u.matches(".*\\.ts(\\?.*)?$")) mi.setMimeType(MimeTypes.VIDEO_MP2T);
            mi.setLiveConfiguration(new MediaItem.LiveConfiguration.Builder()
                    .setTargetOffsetMs(6000).build());
            pre.setMediaItem(mi.build());
            pre.setPlayWhenReady(false);    // précharge le buffer, sans lire
            pre.prepare();
            preUrl = url; preAt = System.currentTimeMillis();
        } catch (Throwable t) { Cfg.log("zapping instantané : " + t); clear(); }
    }

    // Cède le lecteur préchargé s'il correspond à `url` (transfert de propriété, l'appelant
    // le libère), sinon null. Valable 10 min au plus ; sinon il est libéré.
    ExoPlayer take(String url) {
        if (pre == null || url == null || !url.equals(preUrl)) return null;
        boolean bad = pre.getPlaybackState() == ExoPlayer.STATE_IDLE
                || pre.getPlaybackState() == ExoPlayer.STATE_ENDED
                || pre.getPlayerError() != null
                || System.currentTimeMillis() - preAt > 10 * 60_000L;
        if (bad) { clear(); return null; }
        ExoPlayer p = pre; pre = null; preUrl = null;    // propriété cédée
        return p;
    }

    // Le sélecteur du préchargeur qui part avec le player
    DefaultTrackSelector takenSel() { DefaultTrackSelector s = preSel; preSel = null; return s; }

    void clear() { if (pre != null) try { pre.release(); } catch (Throwable ignore) {} pre = null; preSel = null; preUrl = null; }
}
