/*
 * Drives a video player on Media3 ExoPlayer that runs either full screen or as a small muted
 * preview in a grid. A web interface reached through Host supplies the item, the options and the
 * channel list as JSON, and this class sends its events back as JavaScript calls. play() reads the
 * request, build() creates the player for the current buffer and decoder settings, start() resets
 * per-item state and load()/loadUrl() hand one source URL to the player. A one-second tick, the
 * player listener and onError feed recover(), stalled() and decoderFallback(), which retry with
 * growing delays, switch to alternate or lighter sources, enlarge the buffer or move to software
 * decoding. All state lives on the main thread, and every new load or close bumps generation so
 * that delayed retries posted earlier drop out; live channels also get zapping, neighbour
 * preloading and a memory-backed pause through a ForwardingPlayer wrapper.
 */
package local.dnsiptv;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.Editable;
import android.text.InputType;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.DisplayCutout;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.ValueCallback;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.ForwardingPlayer;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MediaMetadata;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.PlaybackParameters;
import androidx.media3.common.Player;
import androidx.media3.common.TrackSelectionParameters;
import androidx.media3.common.Tracks;
import androidx.media3.datasource.DefaultDataSource;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.datasource.HttpDataSource;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.analytics.AnalyticsListener;
import androidx.media3.exoplayer.mediacodec.MediaCodecInfo;
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector;
import androidx.media3.exoplayer.mediacodec.MediaCodecUtil;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.exoplayer.source.ProgressiveMediaSource;
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector;
import androidx.media3.exoplayer.upstream.DefaultLoadErrorHandlingPolicy;
import androidx.media3.extractor.DefaultExtractorsFactory;
import androidx.media3.extractor.ts.DefaultTsPayloadReaderFactory;
import androidx.media3.ui.AspectRatioFrameLayout;
import androidx.media3.ui.PlayerView;

import java.io.File;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Lecteur natif (AndroidX Media3/ExoPlayer), piloté par l'interface web (WebView) via {@link Host}.
 */
final class NativePlayer
{
	// ---- hôte (branchement UI ↔ service) ----
	interface Host
	{
		void js(String code);                                         // évalue du JS côté interface
		void eval(String expr, ValueCallback<String> cb);             // évalue une expression, rend le résultat
		/**
		 * Looks up the stored state of an item id and returns it as a JSON string or null;
		 * applyState reads fav, rec, canRec and msg from it, and showBanner reads now and next.
		 */
		void info(String id, ValueCallback<String> cb);
		/**
		 * The default answers null at once, so a host that does not override it still calls back,
		 * only with no result.
		 */
		default void call(String fn, ValueCallback<String> cb){ cb.onReceiveValue(null); }
		default void frameRate(float hz){}                            // cadence d'image : 0 = défaut écran
		void onShown(boolean show);                                   // lecteur affiché ou masqué
	}

	/**
	 * These two are static, so they are shared by every instance and outlive any one player;
	 * play() overwrites orient, and stalled() only ever increments stallCount.
	 */
	static String orient = "auto";
	static int stallCount = 0;

	private Activity act;
	private Host host;
	private FrameLayout root;
	private LinearLayout top;
	/**
	 * All delayed work (tick, retries, zap commit, timers) is posted here on the main looper,
	 * which is why the fields below are shared without locking.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	private ExoPlayer exo;
	/**
	 * wrapped is the ForwardingPlayer that the PlayerView and key handlers drive; it reroutes
	 * pause, play and seeks to the timeshift and zapping logic, while exo is the raw player used
	 * internally.
	 */
	private Player wrapped;
	private PlayerView view;
	private ZapPre zapPreloader;                       // préparation de la chaîne suivante en tâche de fond
	private TextView title, listBtn, favBtn, recBtn, sleepBtn, banner, numOv, err, skipPill, recBadge, nextPill, shiftPill;
	private TextView lockPill;
	private View scrim;
	private TvOsd osd;
	private LinearLayout panel;
	private EditText panelQuery;
	private ListView panelList;
	private BaseAdapter padapter;
	/**
	 * Rebuilt by filterPanel; the panel adapter maps its positions through this list, so it must
	 * be refreshed whenever list changes.
	 */
	private final List<Integer> shown = new ArrayList<>(); // index réels dans `list`
	private final Map<String,String> nowMap = new HashMap<>(); // id → émission du moment
	/**
	 * mini means the stream runs as a grid preview or lingers muted after close; visible means the
	 * full-screen player is shown, and most logic needs visible and !mini. perfSent starts true so
	 * that no timing is reported before load() clears it.
	 */
	private boolean visible, limited, afr, mini, perfSent=true, locked;
	boolean tv;
	private Player.Listener playerListener;
	private long startTime;
	private JSONObject item;
	private boolean live;
	private final List<JSONObject> list = new ArrayList<>();
	/**
	 * idx is the position of the playing channel in list, -1 when none; prevIdx feeds lastChannel
	 * and the double tap; skip is the seek step in seconds; resize indexes RESIZE.
	 */
	private int idx=-1, skip=10, resize=0, prevIdx=-1;
	private static final int[] RESIZE={AspectRatioFrameLayout.RESIZE_MODE_FIT,AspectRatioFrameLayout.RESIZE_MODE_ZOOM,AspectRatioFrameLayout.RESIZE_MODE_FILL}; // ajusté, rogné, étiré
	/**
	 * Candidate source URLs for the current item, deduplicated by add(); urlIdx picks the one to
	 * load and is clamped to the last entry when read.
	 */
	private final List<String> urls = new ArrayList<>();
	private int urlIdx=0;
	/**
	 * fails counts consecutive failed attempts and drives the backoff in recover; it is reset when
	 * playback starts and on a manual retry. Every delayed reload captures generation and runs
	 * only if it is still unchanged.
	 */
	private int fails=0, generation;                  // generation annule les relances obsolètes
	private int frozen;                               // lectures figées constatées d'affilée
	private float afrFix;                             // 0 = cadence du flux ; sinon cadence imposée
	private String lastReal="";                       // dernière URL réellement chargée (pour savoir si le préchargé peut être repris)
	/**
	 * lastPos and lastPosAt detect a frozen picture in tick; lastReport limits VOD position
	 * reports to one every 5 s.
	 */
	private long lastPos=-1, lastPosAt, lastReport, bufSince=0; // bufSince : début du BUFFERING en cours
	private String numBuf=""; private boolean autoNext=true, showNum=true, tshiftOpt=true;
	private int introSkip=0, subSize=100; private String audioLang="fr", audioMode="off", osKey="", osLang="fr";
	private DefaultTrackSelector trackSelector;
	private boolean zapPreOpt;
	private int zapDir=1;
	private int preTries=0;                           // tentatives d'attente de buffer avant précache (bornées)
	private boolean fromPre;                          // la lecture vient du préchargeur
	private boolean lowLat;
	// Tampon adapté à la stabilité demandée ; builtX = réglages avec lesquels le lecteur actuel a été monté
	private boolean stable=true, robust, builtRobust, builtStable, builtLow, builtSw, wasReady;
	/**
	 * Guards against posting the tick a second time when build() runs again after a rebuild;
	 * release() clears it along with every handler callback.
	 */
	private boolean ticking;
	private ConnectivityManager.NetworkCallback netCb; // surveillance du réseau : on relance seul au retour d'Internet
	private final ArrayDeque<Long> stalls = new ArrayDeque<>();  // toutes les coupures récentes
	private final Map<String,Integer> ranks = new HashMap<>();   // qualité de chaque source proposée (voir qRank)
	private final ArrayDeque<Long> chStalls = new ArrayDeque<>(); // coupures sur CETTE chaîne (glissement vers une qualité plus légère)
	private boolean offline;                          // lecture en attente du retour du réseau
	private String lastWhy="";                        // dernière raison connue, pour le message d'erreur
	// décodeur choisi pour cette chaîne : auto (matériel si possible) ou sw (logiciel)
	private boolean useSw;
	private String decMode="auto";
	// ---- pause du direct : le flux est gardé en mémoire ----
	private Timeshift timeshift;
	private boolean timeshiftOn;
	private long timeshiftOff;          // offset en octets dans le tampon
	/**
	 * pvPending is the delayed preview load that preview() schedules when requests come faster
	 * than one per 350 ms, and pvPendingUrl is its target; pvLoadAt is when the last preview load
	 * started.
	 */
	private Runnable pvPending;
	private long pvLoadAt;
	private boolean held;               // aperçu voilé en attendant
	private String pvPendingUrl;
	/**
	 * Set by pause() and read by resume() to decide whether a paused live stream has grown too old
	 * to just continue.
	 */
	private long pausedAt;
	private boolean known, fav, rec;
	private TextView gestureHint; private AudioManager audioManager;
	private float gestureX0, gestureY0, gestureBright0; private int gestureVolume0, gestureMode; // 1:seek 2:luminosité 3:volume
	/**
	 * seekTarget is the position that a horizontal swipe seeks to on release, -1 when none; fast
	 * is true while a long press holds 2x speed.
	 */
	private long seekTarget = -1; private boolean fast;
	/**
	 * Channel index that a burst of zap presses is heading to; -1 means no burst is pending.
	 */
	private int zapTarget=-1;
	private long lastZapAt;
	/**
	 * Wall-clock time at which the sleep timer fires, 0 when it is off.
	 */
	private long sleepAt;
	private final List<View> narrowBtns=new ArrayList<>(); private boolean narrow=false;

	// ---- compteurs techniques (décodeur réellement utilisé, images sautées) ----
	private final AnalyticsListener analytics = new AnalyticsListener() {
		// The counters go into static fields of PlayerTools, where techInfo reads them; start()
		// resets dropped to 0 for each new item.
		@Override public void onVideoDecoderInitialized(EventTime t, String decoderName, long elapsedMs, long totalMs){ PlayerTools.decoder = decoderName; }
		@Override public void onDroppedVideoFrames(EventTime t, int count, long elapsedMs){ PlayerTools.dropped += count; }
	};
	/**
	 * The runnables are kept in final fields so that the same instance can be passed to
	 * removeCallbacks to cancel a pending post.
	 */
	private final Runnable preloadTask = this::preloadNext;
	private final Runnable miniKillTask = this::previewStop;
	private final Runnable hideGest = () -> { if(gestureHint!=null) gestureHint.setVisibility(View.GONE); };
	private final Runnable hideLock = () -> { if(lockPill!=null) lockPill.setVisibility(View.GONE); };
	private final Runnable hideBanner = () -> banner.setVisibility(View.GONE);
	/**
	 * Fires 450 ms after the last press of a zap burst; it switches only if the player is still
	 * shown and the target differs from the current channel.
	 */
	private final Runnable zapCommit = () -> { int t=zapTarget; zapTarget=-1; if(t>=0&&visible&&t!=idx) zapTo(t); };
	// numéro composé à la télécommande : la chaîne de ce numéro, sinon l'interface le traite
	private final Runnable numCommit = () -> {
		// The typed digits are compared as a string with each channel's num, so pressing 0 then 7
		// gives "07", which does not match a channel numbered 7; with no match, the number is
		// handed to the interface.
		numOv.setVisibility(View.GONE); String n=numBuf; numBuf="";
		for(int i=0;i<list.size();i++) if(n.equals(list.get(i).optString("num"))){ zapTo(i); return; }
		host.js("window.__andPl&&__andPl({t:'num',n:"+JSONObject.quote(n)+"})");
	};
	private final Runnable sleepTask = () -> {
		// The deadline and the button tint are reset first, so a timer that fires while the player
		// is hidden leaves no stale state.
		sleepAt=0; if(sleepBtn!=null) icon(sleepBtn,R.drawable.ic_pl_sleep,0xffffffff);
		if(!visible) return;                                 // lecteur fermé : rien à couper
		Cfg.log("minuterie : arrêt de la lecture");
		// close(true) reports the stop to the interface as a user action.
		close(true);
		Tr.toast(act,"Minuterie : lecture arrêtée",Toast.LENGTH_LONG).show();
	};
	// surveillance chaque seconde : pilules, absence de données, image figée, position
	private final Runnable tick = new Runnable(){
		@Override public void run(){
			// Reposted first, so the tick keeps running every second even when the checks below
			// return early; only release() stops it by clearing the handler.
			handler.postDelayed(this,1000);
			if(!visible||exo==null) return;
			if(timeshift!=null) shiftUi();
			if(skipPill!=null){
				long pos=exo.getCurrentPosition();
				// Example: with introSkip=90 the pill shows between 2 s and 88 s of an episode, so
				// it disappears two seconds before the intro ends.
				boolean on=!live&&introSkip>0&&isSeries()&&pos>2000&&pos<(introSkip-2)*1000L;
				if(on!=(skipPill.getVisibility()==View.VISIBLE)) skipPill.setVisibility(on?View.VISIBLE:View.GONE);
			}
			if(nextPill!=null){
				long dur=exo.getDuration(), left=dur-exo.getCurrentPosition();
				// Shown only for series items longer than 5 minutes, in their last 20 s, while
				// meant to play; the countdown rounds up, so 12 400 ms left reads 13 s.
				boolean on=!live&&autoNext&&isSeries()&&dur>300000&&left>0&&left<=20000&&exo.getPlayWhenReady();
				if(on) nextPill.setText(Tr.t("Épisode suivant")+" · "+(left+999)/1000+" s  ⏭");
				if(on!=nextVisible()) nextPill.setVisibility(on?View.VISIBLE:View.GONE);
			}
			long now=System.currentTimeMillis();
			// bufSince marks the start of the current buffering period; no data for 15 s on live
			// or 30 s on VOD while meant to play triggers a recovery, and the return skips the
			// rest of this tick.
			if(bufSince>0&&now-bufSince>(live?15000:30000)&&exo.getPlayWhenReady()){
				bufSince=0; Cfg.log("aucune donnée depuis "+(live?15:30)+" s : relance");
				recover("le serveur ne répond pas"); return;
			}
			if(exo.isPlaying()){
				long pos=exo.getCurrentPosition();
				// A moving position refreshes the timestamp; an unchanged one for over 10 s while
				// isPlaying is true counts as a frozen picture.
				if(pos!=lastPos){ lastPos=pos; lastPosAt=now; }
				else if(now-lastPosAt>10000){
					lastPosAt=now;
					// On a TV with a player not built for software decoding, the second frozen
					// detection in a row marks the channel for software decoding and rebuilds,
					// resuming VOD at the same position; otherwise a plain recovery is tried.
					if(tv&&!builtSw&&item!=null&&++frozen>=2){ frozen=0; markSw("lecture figée"); long at=live?0:pos; rebuild(true); load(at); return; }
					Cfg.log("lecture figée : relance");
					recover("lecture figée");
				}
			}else lastPosAt=now;
			// VOD positions are reported at most every 5 s; report() itself skips the first 5 s of
			// a title unless forced.
			if(!live&&now-lastReport>5000&&exo.isPlaying()) report(false);
		}
	};

	/**
	 * Created on first use and then kept for the life of this object.
	 */
	private ZapPre zapPre(){ if(zapPreloader==null) zapPreloader = new ZapPre(act); return zapPreloader; }
	void onlineSubs(PlayerTools.Dialogs d){            // recherche les sous-titres de ce film en ligne
		if(item==null) return;
		JSONObject q = item.optJSONObject("osq");
		// Without a prepared query on the item, the search uses the item name alone.
		if(q==null){ q = new JSONObject(); try{ q.put("query", item.optString("name")); }catch(Exception ignore){} }
		// The chosen file goes through addSub, which refuses live streams and an empty player, so
		// the toast only appears when the subtitle was really attached.
		OpenSubs.pick(act, d, osKey, q, osLang, (file,name) -> { if(addSub(file,name)) Tr.toast(act,"Sous-titres ajoutés",Toast.LENGTH_SHORT).show(); });
	}
	String audioMode(){ return audioMode; }
	void setAudioMode(String mode){
		// The effect is bound to the current audio session; the listener applies it again when the
		// session id changes.
		audioMode=mode; if(exo!=null) PlayerTools.audioFx(exo.getAudioSessionId(),mode);
		// The new value is echoed to the interface so that it can store the option.
		host.js("window.__andPl&&__andPl({t:'opt',k:'normalize',v:"+JSONObject.quote(mode)+"})");
	}
	int subSize(){ return subSize; }
	void setSubSize(int size){
		subSize=size; PlayerTools.subStyle(view,size);
		host.js("window.__andPl&&__andPl({t:'opt',k:'subSize',v:"+size+"})");
	}
	PlayerTools.Dialogs phoneDialogs(){
		return new PlayerTools.Dialogs(){
			@Override public AlertDialog.Builder make(String s){ return new AlertDialog.Builder(act).setTitle(Tr.t(s)); }
			@Override public void show(AlertDialog dialog){ dialog.show(); }
		};
	}
	void techInfo(PlayerTools.Dialogs d){ PlayerTools.techInfo(act, d, exo, item, live, shiftBehindMs()); }
	void quality(PlayerTools.Dialogs d){ PlayerTools.quality(act, d, exo); }
	void handoff(PlayerTools.Dialogs d){              // reprise de la lecture sur un autre appareil
		host.eval("JSON.stringify(window.__handoffTargets?__handoffTargets():[])", v -> {
			try{
				// The evaluated result arrives JSON-encoded, so it is unwrapped once with
				// JSONTokener and then parsed as an array; a null result counts as no targets.
				JSONArray targets=new JSONArray(v==null?"[]":new JSONTokener(v).nextValue().toString());
				if(targets.length()==0){ Tr.toast(act,"Aucun autre appareil : connectez le même compte Google sur la TV",Toast.LENGTH_LONG).show(); return; }
				String[] names=new String[targets.length()];
				for(int i=0;i<targets.length();i++) names[i]=targets.optString(i);
				// Position in seconds for VOD only, live hands off at 0; the value is captured
				// when the list opens, not when a target is picked.
				final long pos=exo!=null&&!live? exo.getCurrentPosition()/1000 : 0;
				d.show(d.make("Continuer sur…").setItems(names,(di,which) -> {
					host.eval("window.__handoffSend&&__handoffSend("+which+","+pos+")",null);
					if(exo!=null&&!live) exo.pause();
				}).create());
			}catch(Exception e){ Tr.toast(act,"Aucun autre appareil trouvé",Toast.LENGTH_SHORT).show(); }
		});
	}
	void openWith(){ PlayerTools.openWith(act, item, exo!=null&&!live? exo.getCurrentPosition() : 0); }
	private void moreMenu(){
		final PlayerTools.Dialogs d=phoneDialogs();
		List<String> names=new ArrayList<>(); List<Runnable> actions=new ArrayList<>();
		if(narrow){ // écran étroit : les boutons masqués de la barre passent ici
			names.add(Tr.t("Format de l'image")); actions.add(this::cycleResize);
			names.add(Tr.t("Minuteur de mise en veille")); actions.add(this::sleepMenu);
			names.add(Tr.t("Verrouiller l'écran")); actions.add(() -> setLocked(true));
			names.add(Tr.t("Envoyer vers un Chromecast")); actions.add(this::castNow);
		}
		names.add(Tr.t("Qualité")); actions.add(() -> quality(d));
		// Any mode other than normal or off is labelled night, voice, or else equalised volume.
		String sound=!"normal".equals(audioMode)&&!"off".equals(audioMode)
			? ("night".equals(audioMode)?"Mode nuit":"voice".equals(audioMode)?"Dialogues renforcés":"Volume égalisé") : "Normal";
		names.add(Tr.t("Son")+" : "+Tr.t(sound)); actions.add(() -> PlayerTools.volumeMenu(act,d,audioMode,this::setAudioMode));
		names.add(Tr.t("Taille des sous-titres")+" : "+subSize+" %"); actions.add(() -> PlayerTools.subSizeMenu(act,d,subSize,this::setSubSize));
		if(!live){ names.add(Tr.t("Sous-titres en ligne…")); actions.add(() -> onlineSubs(d)); }
		if(timeshift!=null){ names.add(Tr.t("Retour au direct")); actions.add(this::goLive); }
		names.add(Tr.t("Continuer sur…")); actions.add(() -> handoff(d));
		names.add(Tr.t("Infos techniques")); actions.add(() -> techInfo(d));
		names.add(Tr.t("Ouvrir avec…")); actions.add(this::openWith);
		// names and actions are filled in the same order, so the picked index selects the matching
		// action.
		new AlertDialog.Builder(act).setItems(names.toArray(new String[0]),(di,which) -> actions.get(which).run()).show();
	}
	// prépare la chaîne voisine quand la réserve de la chaîne en cours dépasse 8 s (20 essais au plus)
	private void preloadNext(){
		// Preloading needs the option on, a live channel in full screen, at least two channels, no
		// enlarged buffer and no timeshift in progress.
		if(!zapPreOpt||robust||!live||mini||!visible||list.size()<2||idx<0||timeshift!=null||exo==null) return;
		// Retries every 3 s while under 8 s is buffered; preTries allows 19 waits, and on the 20th
		// call the neighbour is prepared anyway.
		if(exo.getTotalBufferedDuration() < 8000 && ++preTries < 20) { handler.removeCallbacks(preloadTask); handler.postDelayed(preloadTask, 3000); return; }
		preTries=0;
		// The neighbour follows the last zap direction and wraps around; with 5 channels, idx 0
		// and zapDir -1 give ((0-1)%5+5)%5 = 4.
		int n=list.size(), ni=((idx+zapDir)%n+n)%n; String u=list.get(ni).optString("url");
		if(StkWait.isRef(u)) return; // référence de portail : le vrai lien change à chaque demande
		zapPre().want(u,audioLang);
	}
	// reprend le lecteur préparé en tâche de fond à la place de l'actuel
	private void adopt(ExoPlayer p, DefaultTrackSelector s){
		// fromPre makes the next loadUrl rebuild a fresh player, since the adopted one did not
		// come from build().
		fromPre=true;
		// The old player is detached from the shared listener before release, so none of its late
		// events reach this object.
		if(exo!=null){ exo.removeListener(listener()); exo.release(); }
		exo=p; if(s!=null) trackSelector=s;
		// The adopted player has its own track selector with no preview cap and is treated as
		// hardware-decoded.
		limited=false; builtSw=false;
		exo.addListener(listener()); exo.addAnalyticsListener(analytics);
		PlayerTools.audioFx(exo.getAudioSessionId(),audioMode);
		exo.setAudioAttributes(new AudioAttributes.Builder().setUsage(C.USAGE_MEDIA).setContentType(C.AUDIO_CONTENT_TYPE_MOVIE).build(), true);
		exo.setHandleAudioBecomingNoisy(true);
		wrapped=wrap(exo); view.setPlayer(wrapped);
		exo.setVolume(1); exo.setPlayWhenReady(true);
		// A player that is already ready sends no new state change, so onState is fed READY
		// directly to arm the next preload and the stall accounting.
		if(exo.getPlaybackState()==Player.STATE_READY) onState(Player.STATE_READY);
	}
	/**
	 * Reports the time from load() to the first frame once per load, for full-screen playback
	 * only; values outside 0 to 10 minutes are dropped.
	 */
	private void perfFirstFrame(){ if(!perfSent && !mini){ perfSent=true; long ms=System.currentTimeMillis()-startTime; if(ms>=0 && ms<600000) host.js("window.__andPl&&__andPl({t:'perf',k:'"+(live?"zap":"vod")+"',ms:"+ms+"})"); } }
	boolean nextVisible(){ return nextPill!=null && nextPill.getVisibility()==View.VISIBLE; }
	boolean skipVisible(){ return skipPill!=null && skipPill.getVisibility()==View.VISIBLE; }
	void skipIntro(){ if(exo==null||introSkip<=0) return; exo.seekTo(introSkip*1000L); skipPill.setVisibility(View.GONE); }
	/**
	 * Prefers the URL actually handed to the player, which for a portal reference is the resolved
	 * link.
	 */
	private String curUrl(){ return lastReal.length()>0 ? lastReal : (urls.isEmpty()? "" : urls.get(Math.min(urlIdx,urls.size()-1))); } // URL chargée, sinon la source en cours
	boolean shifting(){ return timeshift!=null; }
	boolean shiftPlaying(){ return timeshift!=null && timeshiftOn; }
	// Pause du direct : on coupe le flux du lecteur et on garde le direct en mémoire depuis ce point.
	boolean shiftPause(){
		// Only a live, full-screen stream whose URL Timeshift supports can be paused, only once at
		// a time, and only with the option enabled.
		if(!live||mini||!visible||exo==null||timeshiftOn||timeshift!=null||!tshiftOpt||!Timeshift.supported(curUrl())) return false;
		timeshift=Timeshift.start(act, curUrl()); timeshiftOff=0;
		// Preloading stops because the neighbour would no longer be what is shown next.
		handler.removeCallbacks(preloadTask); if(zapPreloader!=null) zapPreloader.clear();
		// The network stream is stopped rather than paused; from here on the buffered copy is what
		// gets played.
		exo.setPlayWhenReady(false); exo.stop();
		bufSince=0; shiftUi(); Cfg.log("pause du direct : « "+item.optString("name")+" » gardée en mémoire");
		return true;
	}
	boolean shiftPlay(){                                                    // reprise : lecture différée depuis le tampon
		if(timeshift==null||timeshiftOn||exo==null) return false;
		shiftLoad(timeshiftOff); return true;
	}
	private void shiftLoad(long offset){                                    // joue le tampon à partir de cet offset
		if(timeshift==null||exo==null) return;
		final Timeshift ts=timeshift;
		// Example: offset 1000 becomes 1000 - 1000 % 188 = 940, the start of the sixth 188-byte
		// packet.
		offset=Math.max(0,offset-(offset%188));                             // calé sur un paquet TS (188 octets)
		// Bumping generation drops any pending retry aimed at the direct stream.
		timeshiftOff=offset; timeshiftOn=true; generation++;
		DefaultExtractorsFactory ext=new DefaultExtractorsFactory().setTsExtractorFlags(DefaultTsPayloadReaderFactory.FLAG_ALLOW_NON_IDR_KEYFRAMES|DefaultTsPayloadReaderFactory.FLAG_DETECT_ACCESS_UNITS);
		// The data source factory uses the Timeshift captured above rather than the field, so each
		// load reads that buffer.
		ProgressiveMediaSource ms=new ProgressiveMediaSource.Factory(() -> ts.new Source(), ext).createMediaSource(MediaItem.fromUri(Uri.parse("tshift://direct?off="+offset)));
		exo.setMediaSource(ms); exo.prepare(); exo.setPlayWhenReady(true);
		bufSince=0; lastPos=-1; lastPosAt=System.currentTimeMillis();
		view.setShowRewindButton(true); view.setShowFastForwardButton(true);
		shiftUi();
	}
	/**
	 * Bytes watched = start offset + seconds played × bps(); for example, offset 940 000 plus 20 s
	 * at 500 000 B/s gives 10 940 000. While paused, the start offset itself is the position.
	 */
	private long shiftPlayed(){ if(timeshift==null) return 0; if(!timeshiftOn||exo==null) return timeshiftOff; return timeshiftOff+(long)(Math.max(0,exo.getCurrentPosition())/1000.0*timeshift.bps()); } // position regardée, en octets, dans le tampon
	/**
	 * Distance to live in ms is the unwatched bytes divided by bytes per second: 1 500 000 bytes
	 * behind at 500 000 B/s gives 3000 ms.
	 */
	long shiftBehindMs(){ return timeshift==null?0:Math.max(0,(long)((timeshift.written()-shiftPlayed())*1000.0/timeshift.bps())); }
	void shiftSeek(int seconds){
		if(timeshift==null||exo==null) return;
		long off=shiftPlayed()+(long)(seconds*timeshift.bps());
		// Example: at 500 000 B/s, any target inside the last 1 500 000 bytes written returns to
		// the live stream instead of replaying the buffer.
		if(off>=timeshift.written()-(long)(timeshift.bps()*3)) { goLive(); return; } // à moins de 3 s du direct : on y retourne
		shiftLoad(Math.max(0,off));
	}
	void goLive(){
		if(timeshift==null) return;
		stopShift();
		// load(0) restarts the network stream at the live edge, and only when the player is shown.
		if(exo!=null&&visible){ load(0); Tr.toast(act,"Retour au direct",Toast.LENGTH_SHORT).show(); }
	}
	private void stopShift(){
		if(timeshift==null) return;
		timeshift.stop(); timeshift=null; timeshiftOn=false; timeshiftOff=0;
		// The seek buttons go back to their normal state: hidden for live, shown for VOD.
		view.setShowRewindButton(!live); view.setShowFastForwardButton(!live);
		shiftUi();
	}
	private void shiftUi(){
		if(shiftPill==null) return;
		boolean show=timeshift!=null&&visible;
		if(!show){ shiftPill.setVisibility(View.GONE); return; }
		long keep=timeshift.keptMs()/1000, behind=shiftBehindMs()/1000;
		String txt;
		// While replaying, the pill shows the delay; while paused, it shows the duration kept, and
		// a buffer that ended with an error adds a note in that case only.
		if(timeshiftOn) txt=Tr.t("Différé")+" −"+fmt(behind)+"   ● "+Tr.t("Direct");
		else txt="❚❚ "+Tr.t("En pause")+" · "+fmt(keep)+" "+Tr.t("gardées");
		if(timeshift.finished()&&timeshift.error().length()>0&&!timeshiftOn) txt+=" · "+Tr.t("connexion coupée");
		shiftPill.setText(txt); shiftPill.setVisibility(View.VISIBLE);
	}
	/**
	 * Returns the usual decoder list, stably sorted so that software-only decoders come first and
	 * hardware ones remain as later fallbacks.
	 */
	private static final MediaCodecSelector SW_FIRST = (mime,reqSec,reqTun) -> {
		List<MediaCodecInfo> all = new ArrayList<>(MediaCodecUtil.getDecoderInfos(mime, reqSec, reqTun));
		// décodeurs logiciels en tête
		Collections.sort(all, (a,b) -> Boolean.compare(!a.softwareOnly, !b.softwareOnly));
		return all;
	};
	/**
	 * Example: a URL ending in ?token=abc and the same URL without its query share one key, so a
	 * token change keeps the channel's software-decoder mark.
	 */
	private static String dkey(JSONObject it){ return it==null?"":it.optString("url").replaceAll("[?#].*$",""); } // URL sans paramètres = identité de la chaîne

	// Politique décodeur : matériel en général, logiciel pour les seules chaînes où le matériel a échoué.
	private void prepareDecoder(){
		// The policy applies only on a TV; elsewhere useSw is left as it is.
		if(!tv) return;
		JSONArray sw=Cfg.get().optJSONArray("swDec"); boolean want="sw".equals(decMode);
		String dk=dkey(item);
		if(!want&&sw!=null) for(int i=0;i<sw.length();i++) if(dk.equals(sw.optString(i))){ want=true; break; }
		// A running player built with the other decoder choice is rebuilt; otherwise the choice is
		// only stored for the next build().
		if(exo!=null&&want!=builtSw) rebuild(want); else useSw=want;
	}
	private void rebuild(boolean wantSw){
		useSw=wantSw; limited=false;
		// build() returns early while exo is set, so the old player must be released and cleared
		// first.
		if(exo!=null){ exo.release(); exo=null; wrapped=null; }
		build();
	}
	void decoder(String mode){ decMode=(mode==null||mode.isEmpty())?"auto":mode; }
	private void markSw(String why){
		try{ JSONArray a=Cfg.get().optJSONArray("swDec"); if(a==null) a=new JSONArray();
			// The key is appended to the stored list, and the oldest entries are dropped beyond
			// 300.
			a.put(dkey(item)); while(a.length()>300) a.remove(0);              // borne : les vieilles entrées s'effacent
			Cfg.put("swDec",a); Cfg.save();
		}catch(Exception ignore){}
		Cfg.log("décodeur matériel en échec ("+why+") : décodage logiciel pour « "+item.optString("name")+" »");
	}
	// Panne de décodeur en pleine lecture : bascule vers le logiciel, en conservant la position.
	private boolean decoderFallback(PlaybackException e){
		if(!tv||builtSw||item==null) return false;
		// Only the decoder error codes listed here trigger the switch; any other failure falls
		// through to the normal error path.
		int c=e.errorCode; if(c!=PlaybackException.ERROR_CODE_DECODER_INIT_FAILED&&c!=PlaybackException.ERROR_CODE_DECODER_QUERY_FAILED&&c!=PlaybackException.ERROR_CODE_DECODING_FAILED&&c!=PlaybackException.ERROR_CODE_DECODING_FORMAT_EXCEEDS_CAPABILITIES&&c!=PlaybackException.ERROR_CODE_DECODING_FORMAT_UNSUPPORTED) return false;
		markSw(e.getErrorCodeName());
		// VOD resumes at the failing position; live restarts at 0, which means the live edge.
		final long p=live||exo==null?0:exo.getCurrentPosition();
		// The rebuild is posted rather than run inside the callback, because the error is
		// delivered by the very player that rebuild releases.
		handler.post(() -> {
			rebuild(true); load(p);
			if(visible) Tr.toast(act,"Décodage logiciel pour cette chaîne (plus stable sur ce boîtier)",Toast.LENGTH_SHORT).show();
		});
		return true;
	}

	private int bufBytes(){                                             // réserve en octets selon la mémoire de l'appareil
		try{
			ActivityManager am=(ActivityManager)act.getSystemService(Context.ACTIVITY_SERVICE);
			ActivityManager.MemoryInfo mi=new ActivityManager.MemoryInfo(); am.getMemoryInfo(mi);
			// Devices flagged low-RAM or with under about 1.2 GB get 16 MiB; the size doubles at
			// the 2.2 GB and 3.5 GB steps, up to 96 MiB, and falls back to 32 MiB if memory cannot
			// be read.
			boolean lowRam=am.isLowRamDevice()||mi.totalMem<1200000000L;
			if(lowRam) return 16*1024*1024;
			if(mi.totalMem<2200000000L) return 32*1024*1024;
			if(mi.totalMem<3500000000L) return 64*1024*1024;
			return 96*1024*1024;
		}catch(Exception e){ return 32*1024*1024; }
	}
	ExoPlayer exo(){ return exo; }
	boolean addSub(File f,String name){ // ajoute à chaud un fichier de sous-titres au média en cours
		if(exo==null||exo.getCurrentMediaItem()==null||live) return false;
		// The format comes from the file extension: .vtt, .ass or .ssa, and anything else is
		// treated as SubRip.
		String n=name.toLowerCase(Locale.ROOT), mime=n.endsWith(".vtt")?MimeTypes.TEXT_VTT:(n.endsWith(".ass")||n.endsWith(".ssa")?MimeTypes.TEXT_SSA:MimeTypes.APPLICATION_SUBRIP);
		MediaItem.SubtitleConfiguration sc=new MediaItem.SubtitleConfiguration.Builder(Uri.fromFile(f)).setMimeType(mime)
			.setLanguage("und").setLabel(name).setSelectionFlags(C.SELECTION_FLAG_FORCED|C.SELECTION_FLAG_DEFAULT).build();
		long pos=exo.getCurrentPosition(); MediaItem cur=exo.getCurrentMediaItem();
		wasReady=false; // le rechargement n'est pas une coupure
		// Replacing the media item with the subtitle attached reloads at the saved position; only
		// this one external subtitle stays configured.
		exo.setMediaItem(cur.buildUpon().setSubtitleConfigurations(Collections.singletonList(sc)).build(), pos);
		// The selector is told to prefer the undetermined language given to the file, so the new
		// track gets picked.
		if(trackSelector!=null) trackSelector.setParameters(trackSelector.buildUponParameters().setPreferredTextLanguage("und").setSelectUndeterminedTextLanguage(true));
		exo.prepare(); exo.play(); return true;
	}

	JSONObject item(){ return item; }
	List<JSONObject> list(){ return list; } int idx(){ return idx; } int skip(){ return skip; }
	Host host(){ return host; } boolean isSeries(){ return item!=null && "serie".equals(item.optString("type")); }
	int resizeMode(){ return resize; }
	// mémoire du format d'image PAR CHAÎNE (et par série, pour tous ses épisodes)
	private static String rkey(JSONObject it){ if(it==null) return ""; String k=it.optString("id"); if("serie".equals(it.optString("type"))){ int i=k.indexOf(':'); if(i>0) k=k.substring(0,i); } return k; }
	/**
	 * On a TV the per-item format is looked up and clamped to 0..2, and an unknown item gets 0
	 * (fit); elsewhere the global setting read in the constructor stays in place.
	 */
	private void applyResize(){ if(!tv) return; JSONObject m=Cfg.get().optJSONObject("resizeBy"); String k=rkey(item); int mode=0; if(m!=null&&k.length()>0&&m.has(k)) mode=Math.max(0,Math.min(RESIZE.length-1,m.optInt(k))); resize=mode; view.setResizeMode(RESIZE[mode]); }
	void setResize(int m){ resize=Math.max(0,Math.min(RESIZE.length-1,m)); view.setResizeMode(RESIZE[resize]);
		// On a TV the choice is stored per item, and choosing fit removes the entry; elsewhere one
		// global value is stored.
		if(tv){ try{ JSONObject mm=Cfg.get().optJSONObject("resizeBy"); if(mm==null) mm=new JSONObject();
			String k=rkey(item); if(k.length()>0){ if(resize==0) mm.remove(k); else mm.put(k,resize); }
			if(mm.length()>600){ Iterator<String> it=mm.keys(); if(it.hasNext()){ it.next(); it.remove(); } } // borné : au-delà de 600 entrées, on en retire une
			Cfg.put("resizeBy",mm); }catch(Exception ignore){}
		} else Cfg.put("playerResize",resize); Cfg.save(); }
	/**
	 * Acts only during live playback, with a valid previous channel that differs from the current
	 * one.
	 */
	void lastChannel(){ if(live&&prevIdx>=0&&prevIdx<list.size()&&prevIdx!=idx) zapTo(prevIdx); }
	long sleepLeft(){ return sleepAt==0?0:Math.max(0,sleepAt-System.currentTimeMillis()); }
	/**
	 * Replaces any running timer; 0 or less turns it off, and 30 sets the deadline 1 800 000 ms
	 * ahead.
	 */
	void setSleep(int sleepMin){ handler.removeCallbacks(sleepTask); sleepAt = sleepMin>0 ? System.currentTimeMillis()+sleepMin*60000L : 0; if(sleepMin>0) handler.postDelayed(sleepTask,sleepMin*60000L); }
	void next(){ host.js("window.__andPl&&__andPl({t:'next'})"); }
	boolean isLive(){ return live; }
	boolean playing(){ return exo!=null && exo.isPlaying(); }

	/**
	 * Builds the whole view tree once and leaves it hidden until play() or preview() shows it; the
	 * player itself is created later by build().
	 */
	NativePlayer(Activity a, FrameLayout parent, Host host){
		act = a; this.host = host;
		root = new FrameLayout(a); root.setBackgroundColor(Color.BLACK); root.setVisibility(View.GONE);
		parent.addView(root, new FrameLayout.LayoutParams(-1,-1));

		view = new PlayerView(a);
		view.setShowBuffering(PlayerView.SHOW_BUFFERING_ALWAYS);
		view.setControllerShowTimeoutMs(4000); view.setControllerAutoShow(false);
		view.setShowSubtitleButton(true);
		view.setKeepContentOnPlayerReset(true);
		// Format mémorisé, sinon rogné par défaut sur un téléphone à écran très allongé (plus de 1,9:1), entier ailleurs
		DisplayMetrics dm=a.getResources().getDisplayMetrics();
		// Example: a 2400×1080 screen gives 2.22, above 1.9, so a phone with no stored choice
		// starts in zoom; TV devices always start in fit.
		float sar=Math.max(dm.widthPixels,dm.heightPixels)/(float)Math.max(1,Math.min(dm.widthPixels,dm.heightPixels));
		boolean leanback=a.getPackageManager().hasSystemFeature(PackageManager.FEATURE_LEANBACK);
		resize = Cfg.get().has("playerResize") ? Cfg.num("playerResize",0) : ((!leanback&&sar>1.9f)?1:0);
		resize=Math.max(0,Math.min(2,resize)); view.setResizeMode(RESIZE[resize]);
		// The top bar follows the controller's visibility, so the two appear and hide together.
		view.setControllerVisibilityListener((PlayerView.ControllerVisibilityListener) vis -> top.setVisibility(vis==View.VISIBLE?View.VISIBLE:View.GONE));
		root.addView(view, new FrameLayout.LayoutParams(-1,-1));

		// ---- barre du haut : retour, titre, boutons ----
		top = new LinearLayout(a); top.setOrientation(LinearLayout.HORIZONTAL); top.setGravity(Gravity.CENTER_VERTICAL);
		top.setPadding(dp(12),dp(10),dp(16),dp(10)); top.setBackgroundColor(0x99000000);
		TextView back = topBtn(a,"",24); icon(back,R.drawable.ic_pl_back,0xffffffff); back.setContentDescription("Retour"); back.setPadding(dp(8),0,dp(16),0); back.setFocusable(true);
		back.setOnClickListener(v -> close(true)); top.addView(back);
		title = new TextView(a); title.setTextColor(0xffffffff); title.setTextSize(17); title.setTypeface(Typeface.DEFAULT_BOLD);
		title.setSingleLine(true); title.setEllipsize(TextUtils.TruncateAt.END);
		top.addView(title, new LinearLayout.LayoutParams(0,-2,1));

		listBtn = topBtn(a,"",21); icon(listBtn,R.drawable.ic_pl_list,0xffffffff); listBtn.setContentDescription("Liste des chaînes"); listBtn.setOnClickListener(v -> openPanel());
		top.addView(listBtn);
		favBtn = topBtn(a,"",22); icon(favBtn,R.drawable.ic_pl_star,0xffffffff); favBtn.setContentDescription("Favori"); favBtn.setOnClickListener(v -> {
			if(item==null) return; host.js("window.__andFav&&__andFav("+JSONObject.quote(item.optString("id"))+")");
		});
		top.addView(favBtn);
		recBtn = topBtn(a,"REC",15); icon(recBtn,R.drawable.ic_pl_rec,0xffff5252); recBtn.setContentDescription("Enregistrer");
		// The button stays dimmed until the interface answers, and applyState restores full
		// opacity.
		recBtn.setOnClickListener(v -> { if(item==null) return; recBtn.setAlpha(0.5f); host.js("window.__andRec&&__andRec("+JSONObject.quote(item.optString("id"))+")"); });
		top.addView(recBtn);
		// les boutons de narrowBtns passent dans le menu « … » sur un écran étroit (voir safeArea)
		TextView cast = topBtn(a,"",20); icon(cast,R.drawable.ic_pl_cast,0xffffffff); cast.setContentDescription("Envoyer vers un Chromecast"); cast.setOnClickListener(v -> castNow());
		top.addView(cast);
		narrowBtns.add(cast);

		sleepBtn = topBtn(a,"",20); icon(sleepBtn,R.drawable.ic_pl_sleep,0xffffffff); sleepBtn.setContentDescription("Minuteur de mise en veille"); sleepBtn.setOnClickListener(v -> sleepMenu());
		top.addView(sleepBtn);
		narrowBtns.add(sleepBtn);

		TextView lockB = topBtn(a,"",18); icon(lockB,R.drawable.ic_pl_lock,0xffffffff); lockB.setContentDescription("Verrouiller l'écran"); lockB.setOnClickListener(v -> setLocked(true));
		top.addView(lockB);
		narrowBtns.add(lockB);
		// moreB is created before resizeB but added after it, which keeps the menu button last in
		// the bar.
		TextView moreB = topBtn(a,"",22); icon(moreB,R.drawable.ic_pl_more,0xffffffff); moreB.setContentDescription("Plus d'options"); moreB.setOnClickListener(v -> moreMenu());
		TextView resizeB = topBtn(a,"",22); icon(resizeB,R.drawable.ic_pl_aspect,0xffffffff); resizeB.setContentDescription("Format de l'image"); resizeB.setOnClickListener(v -> cycleResize());
		top.addView(resizeB); narrowBtns.add(resizeB);
		top.addView(moreB);
		top.setVisibility(View.GONE);
		root.addView(top, new FrameLayout.LayoutParams(-1,-2,Gravity.TOP));

		// ---- bandeau info chaîne (zap) ----
		banner = new TextView(a); banner.setTextColor(0xffffffff); banner.setTextSize(16);
		banner.setPadding(dp(18),dp(12),dp(18),dp(12)); banner.setBackground(round(0xd90e1322));
		banner.setVisibility(View.GONE);
		FrameLayout.LayoutParams bl = new FrameLayout.LayoutParams(-2,-2,Gravity.BOTTOM|Gravity.START); bl.setMargins(dp(24),0,dp(24),dp(28));
		root.addView(banner, bl);

		numOv = new TextView(a); numOv.setTextColor(0xffffffff); numOv.setTextSize(40); numOv.setTypeface(Typeface.DEFAULT_BOLD);
		numOv.setPadding(dp(18),dp(6),dp(18),dp(6)); numOv.setBackground(round(0xcc000000));
		numOv.setVisibility(View.GONE);
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(-2,-2,Gravity.TOP|Gravity.END); lp.setMargins(0,dp(24),dp(24),0);
		root.addView(numOv, lp);

		// The error box retries on tap; it is added at the very end of the constructor so that it
		// sits above the other overlays.
		err = new TextView(a); err.setTextColor(0xffffffff); err.setTextSize(16); err.setGravity(Gravity.CENTER);
		err.setPadding(dp(22),dp(16),dp(22),dp(16)); err.setBackground(round(0xe0141a2c));
		err.setVisibility(View.GONE); err.setOnClickListener(v -> retry());
		// Badge REC : le bouton REC reste l'interrupteur, ce badge indique l'état.
		recBadge = new TextView(a);
		recBadge.setText("● REC"); recBadge.setTextColor(0xffffffff); recBadge.setTextSize(13); recBadge.setTypeface(Typeface.DEFAULT_BOLD);
		recBadge.setPadding(dp(10),dp(4),dp(10),dp(4)); recBadge.setBackground(round(0xe6e53935));
		recBadge.setVisibility(View.GONE);
		lp=new FrameLayout.LayoutParams(-2,-2,Gravity.TOP|Gravity.END); lp.setMargins(0,dp(70),dp(20),0); root.addView(recBadge, lp);

		// Pilule « différé » : visible tant qu'on n'est pas au direct ; un appui y retourne.
		shiftPill=new TextView(a);
		shiftPill.setTextColor(0xffffffff); shiftPill.setTextSize(14); shiftPill.setTypeface(Typeface.DEFAULT_BOLD);
		shiftPill.setPadding(dp(14),dp(7),dp(14),dp(7)); shiftPill.setBackground(round(0xe61c2438)); shiftPill.setVisibility(View.GONE);
		shiftPill.setFocusable(false); shiftPill.setOnClickListener(v -> goLive());
		lp=new FrameLayout.LayoutParams(-2,-2,Gravity.TOP|Gravity.START); lp.setMargins(dp(20),dp(70),0,0); root.addView(shiftPill, lp);

		skipPill = new TextView(a); skipPill.setText(Tr.t("Passer l'intro")+"  ⏭"); skipPill.setTextColor(0xff000000);
		skipPill.setTextSize(16); skipPill.setTypeface(Typeface.DEFAULT_BOLD); skipPill.setPadding(dp(18),dp(10),dp(18),dp(10));
		skipPill.setBackground(round(0xf2ffffff)); skipPill.setVisibility(View.GONE);
		skipPill.setOnClickListener(v -> skipIntro());
		FrameLayout.LayoutParams spl = new FrameLayout.LayoutParams(-2,-2,Gravity.BOTTOM|Gravity.END); spl.setMargins(0,0,dp(28),dp(110)); root.addView(skipPill, spl);
		nextPill = new TextView(a); nextPill.setTextColor(0xff000000); nextPill.setTextSize(16); nextPill.setTypeface(Typeface.DEFAULT_BOLD);
		nextPill.setPadding(dp(18),dp(10),dp(18),dp(10)); nextPill.setBackground(round(0xf2ffffff)); nextPill.setVisibility(View.GONE);
		nextPill.setOnClickListener(v -> { nextPill.setVisibility(View.GONE); next(); });
		// The next-episode pill copies the skip pill's layout and so shares its corner; tick shows
		// one early in the episode and the other near its end.
		root.addView(nextPill, new FrameLayout.LayoutParams(spl));

		// Each of these adds its views to root in this order, which decides their stacking below
		// the error box.
		setupGestures();
		setupPanel();
		setupLock();

		root.addView(err, new FrameLayout.LayoutParams(-2,-2,Gravity.CENTER));
	}

	/**
	 * Values of 4 characters or fewer, the text "null" and duplicates are skipped, so a missing
	 * key read with optString adds nothing.
	 */
	private void add(String u){ if(u!=null && u.length()>4 && !"null".equals(u) && !urls.contains(u)) urls.add(u); }
	/**
	 * Example: num 12 and a name give "12  " before the name; a num of 0, empty or null, or
	 * showNum off, gives the name alone.
	 */
	String label(JSONObject it){ String n = showNum? it.optString("num",""):""; return ((n.length()>0&&!"null".equals(n)&&!"0".equals(n)? n+"  " : "") + it.optString("name","")); }

	// ============================ lecture ============================

	void play(JSONObject msg){
		// Full-screen request from the interface: every option is read, the channel list is
		// rebuilt, a player is ensured, then the running preview is taken over or the item is
		// started; a malformed message is only logged.
		try{
			item = msg.getJSONObject("item"); skip = msg.optInt("skip",10);
			// "orig" means no preferred audio language. In the stability line that follows, "low"
			// gives stable=false, "latency" gives lowLat and stable=false, and anything else gives
			// stable=true.
			audioLang = msg.optString("audioLang","fr");
			{ String st=msg.optString("stability","stable"); stable="low".equals(st)?false:!"latency".equals(st); lowLat="latency".equals(st); }
			zapPreOpt = msg.optBoolean("zapPre", false);
			tshiftOpt = msg.optBoolean("tshift", true);
			audioMode = msg.optString("normalize", "off");
			PlayerTools.audioDesc = msg.optBoolean("audioDesc", false);
			orient = msg.optString("orient", "auto");
			subSize = msg.optInt("subSize", 100); introSkip = msg.optInt("introSkip", 0);
			showNum = msg.optBoolean("showNum", true);
			// Auto-next needs both the user option and the interface saying that a next item
			// exists.
			autoNext = msg.optBoolean("autoNext", true) && msg.optBoolean("hasNext", false);
			osKey = msg.optString("osKey", ""); osLang = msg.optString("osLang", "fr");
			PlayerTools.subStyle(view, subSize);
			if(!zapPreOpt) zapPre().clear();                              // pas de préchargement : on libère le lecteur préparé
			afr = msg.optBoolean("afr", false);
			afrFix = (float)msg.optDouble("afrFix",0); // 0 = cadence du flux, sinon cadence imposée
			decMode = msg.optString("decoder","auto");
			list.clear(); idx=-1; prevIdx=-1; JSONArray arr = msg.optJSONArray("list");
			// idx ends at the last entry whose id equals the item's id, compared as strings.
			if(arr!=null) for(int i=0;i<arr.length();i++){ JSONObject o=arr.getJSONObject(i); list.add(o); if(o.optString("id").equals(item.optString("id"))) idx=i; }
			if(idx<0 && item.optBoolean("live",false)){ list.add(0,item); idx=0; } // une chaîne hors liste y est ajoutée en tête
			// A player built with other buffer settings is replaced, except while it serves the
			// preview that may be taken over below.
			if(exo!=null && (builtStable!=stable || builtLow!=lowLat) && !mini) rebuild(useSw); // réglages de tampon changés : nouveau lecteur
			build();
			if(trackSelector!=null) trackSelector.setParameters(trackSelector.buildUponParameters().setPreferredAudioLanguage("orig".equals(audioLang)?null:audioLang));

			// Reprise instantanée : si ce canal tourne déjà en aperçu, on passe en plein écran sans recharger.
			final boolean instant = mini && item.optBoolean("live",false) && urls.contains(item.optString("url")) && exo.getPlaybackState()!=Player.STATE_IDLE;
			handler.removeCallbacks(miniKillTask); // annule l'arrêt différé de l'aperçu
			fullLayout();
			show(true);
			// This path skips start(), so fails, urls and the generation count stay as the preview
			// left them; the buttons take this item's state.
			if(instant){ Log.i("DNSTV","plein ecran instantane (aperçu repris sans reconnexion)"); live=true; applyResize(); listBtn.setVisibility(list.size()>1?View.VISIBLE:View.GONE); applyState(null); refreshState(); if(afr) applyAfr(exo.getCurrentTracks()); title.setText(label(item)); view.setShowNextButton(list.size()>1); view.setShowPreviousButton(list.size()>1); view.setShowFastForwardButton(false); view.setShowRewindButton(false); showBanner(); return; }
			start(item, msg.optLong("pos",0)*1000);
		}catch(Exception e){ Cfg.log("lecteur : requête invalide "+e); }
	}

	/**
	 * Resets everything tied to one item and then loads it; play() and every zap come through
	 * here.
	 */
	private void start(JSONObject it, long posMs){
		netWatch(true); offline=false;
		// Bumping generation cancels the retries of the previous item.
		generation++; PlayerTools.dropped=0;
		handler.removeCallbacks(preloadTask); lastReal="";
		if(!it.optBoolean("live",false) && zapPreloader!=null) zapPreloader.clear(); // le préchargement ne sert qu'au direct
		frozen=0;
		item = it; live = it.optBoolean("live",false);
		urls.clear(); add(it.optString("url")); add(it.optString("alt"));
		JSONArray alts=it.optJSONArray("alts"); if(alts!=null) for(int i=0;i<alts.length();i++) add(alts.optString(i));
		// Qualité de chaque source : sert au glissement vers une qualité plus légère si la chaîne coupe.
		ranks.clear(); ranks.put(it.optString("url"), qRank(it.optString("name"))); ranks.put(it.optString("alt"), qRank(it.optString("name")));
		// Main and alt URLs take the rank of the item name; each extra alternate takes the rank of
		// altNames at the same index, unless its URL is already ranked. A name containing FHD
		// ranks 3.
		JSONArray an=it.optJSONArray("altNames"); if(alts!=null) for(int i=0;i<alts.length();i++) if(!ranks.containsKey(alts.optString(i))) ranks.put(alts.optString(i), qRank(an!=null?an.optString(i):""));
		chStalls.clear();
		// Once set, robust stays on for the rest of the session; only this line and stalled() set
		// it.
		if(it.optBoolean("robust") && !robust){ robust=true; Cfg.log("chaîne instable aujourd'hui : réserve agrandie d'office"); }
		urlIdx=0; fails=0;
		err.setVisibility(View.GONE);
		title.setText(label(it));
		view.setShowNextButton(live && list.size()>1);
		view.setShowPreviousButton(live && list.size()>1);
		view.setShowFastForwardButton(!live);
		view.setShowRewindButton(!live);
		if(osd!=null){ osd.hide(); osd.hideList(); }
		if(pvPending!=null){ handler.removeCallbacks(pvPending); pvPending=null; pvPendingUrl=null; } // un aperçu en attente ne doit pas partir après cette ouverture
		applyResize();
		prepareDecoder();
		// Audio and text tracks remembered for this channel or series are applied before loading,
		// to the player that the decoder choice may just have rebuilt.
		if(exo!=null) try{ exo.setTrackSelectionParameters(PlayerTools.applyMem(exo.getTrackSelectionParameters().buildUpon(), rkey(it), audioLang).build()); }catch(Exception ignore){} // pistes mémorisées pour cette chaîne/série
		listBtn.setVisibility(live&&list.size()>1?View.VISIBLE:View.GONE);
		if(exo!=null) exo.setPlaybackParameters(PlaybackParameters.DEFAULT); // vitesse normale à chaque nouveau média
		// The displayed state is cleared first and then fetched again from the interface.
		applyState(null); refreshState();
		load(posMs);
		// Live shows the channel banner; VOD briefly shows the TV overlay, or the controller on a
		// phone.
		if(live) showBanner(); else if(tv) osd().peek(); else view.showController();
	}

	/**
	 * posMs is the start position in ms for VOD; 0, or any live item, means the default position.
	 */
	private void load(long posMs){
		if(exo==null||urls.isEmpty()) return; if(timeshift!=null) stopShift(); // un nouveau flux quitte le direct différé
		startTime = System.currentTimeMillis(); perfSent=false; pausedAt=0; // un nouveau média n'a pas été mis en pause
		generation++;                                    // toute relance précédente est annulée
		String u = urls.get(Math.min(urlIdx,urls.size()-1));
		// Portal references are resolved on a background thread; the answer is applied on the UI
		// thread only if no load, close or zap changed generation meanwhile.
		if(StkWait.isRef(u)){ final int g=generation; final String ref=u; new Thread(() -> { // référence de portail : le vrai lien est demandé hors du fil principal
			String real=StkWait.ask(act,host,ref);
			act.runOnUiThread(() -> { if(g!=generation||exo==null) return; if(real==null){ recover("le portail n'a pas fourni le lien de la chaîne"); return; } loadUrl(real,posMs); });
		},"portail").start(); return; }
		loadUrl(u,posMs);
	}

	private static final Pattern HLS=Pattern.compile("(?i).*(\\.m3u8(\\?.*)?$|/live/[^./?]+$)");
	private void loadUrl(String u,long posMs){
		lastReal = u;
		MediaItem.Builder b = new MediaItem.Builder().setUri(u).setMediaMetadata(new MediaMetadata.Builder().setTitle(item.optString("name")).build());
		// HLS is assumed for .m3u8 URLs and for paths ending in /live/ followed by a name with no
		// dot or slash; .ts URLs are declared MPEG-TS; the player infers every other type.
		if(HLS.matcher(u).matches()) b.setMimeType(MimeTypes.APPLICATION_M3U8);
		else if(u.toLowerCase(Locale.ROOT).matches(".*\\.ts(\\?.*)?$")) b.setMimeType(MimeTypes.VIDEO_MP2T);
		// Live target offset: 2.5 s with low latency, 12 s when stable, 6 s otherwise; only low
		// latency may speed up to 1.04x to catch up.
		if(live) b.setLiveConfiguration(new MediaItem.LiveConfiguration.Builder()
			.setTargetOffsetMs(lowLat?2500:(stable?12000:6000))
			.setMaxPlaybackSpeed(lowLat?1.04f:C.RATE_UNSET).build());
		// Une chaîne préparée en tâche de fond est reprise telle quelle
		if(live&&!mini&&zapPreOpt&&posMs<=0&&u.equals(zapPre().url())){ ExoPlayer taken=zapPre().take(u); if(taken!=null){ adopt(taken,zapPre().takenSel()); Log.i("DNSTV","zapping instantane : chaine preparee reprise"); perfFirstFrame(); bufSince=0; lastPos=-1; lastPosAt=System.currentTimeMillis(); return; } }
		// A player taken from the preloader, or one built before robust changed, is replaced so
		// that the buffer settings apply; the new player loses the track choices, hence the
		// reapply.
		if(fromPre||builtRobust!=robust){
			rebuild(useSw);
			if(item!=null) try{ exo.setTrackSelectionParameters(PlayerTools.applyMem(exo.getTrackSelectionParameters().buildUpon(), rkey(item), audioLang).build()); }catch(Exception ignore){} // le nouveau lecteur reprend les pistes mémorisées
		}
		// wasReady is cleared so that the first buffering of the new source does not count as a
		// stall.
		wasReady=false;
		// C.TIME_UNSET lets the player choose its default start, which for live is near the live
		// edge.
		exo.setMediaItem(b.build(), (posMs<=0||live)?C.TIME_UNSET:posMs);
		exo.prepare(); exo.setPlayWhenReady(true);
		bufSince=0; lastPos=-1; lastPosAt=System.currentTimeMillis();
	}

	/**
	 * Sends the VOD position and duration in seconds to the interface; an unknown or negative
	 * duration is sent as 0.
	 */
	private void report(boolean force){ if(exo==null||item==null||live) return; lastReport=System.currentTimeMillis(); long pos=exo.getCurrentPosition(),dur=exo.getDuration(); if(pos<5000&&!force) return;
		try{ JSONObject n=new JSONObject(); n.put("t","pos"); n.put("url",item.optString("url")); n.put("pos",pos/1000.0); n.put("dur",dur!=C.TIME_UNSET&&dur>=0?dur/1000.0:0); host.js("window.__andPl&&__andPl("+n+")"); }catch(Exception ignore){} }

	void stopAndHide(){ close(false); }

	/**
	 * Hides the full-screen player and tells the interface; it does nothing when already hidden,
	 * so repeated calls have no effect.
	 */
	void close(boolean byUser){
		if(!visible) return;
		generation++;                                   // annule les relances en vol
		handler.removeCallbacks(zapCommit); zapTarget=-1;
		handler.removeCallbacks(preloadTask); if(zapPreloader!=null) zapPreloader.clear();
		if(timeshift!=null) stopShift();                // quitter le lecteur quitte le direct différé
		handler.removeCallbacks(numCommit); numBuf=""; numOv.setVisibility(View.GONE);
		// The position is reported before the player stops, while it is still valid.
		report(true);
		if(afr) host.frameRate(0);
		// TV : le flux reste vivant en aperçu muet, pour une reprise instantanée ; arrêt différé
		boolean keep=tv && live && exo!=null && exo.getPlaybackState()!=Player.STATE_IDLE;
		// The kept stream is muted and stopped after 2.5 s unless play() or preview() cancels
		// miniKillTask first.
		if(keep){ exo.setVolume(0); handler.postDelayed(miniKillTask,2500); }
		else if(exo!=null){ exo.stop(); exo.clearMediaItems(); }
		if(osd!=null){ osd.hide(); osd.hideList(); }
		show(false);
		// mini is set after show(false), so the lingering stream is handled as a preview from here
		// on.
		mini=keep;
		try{ JSONObject ev=new JSONObject(); ev.put("t","closed"); ev.put("user",byUser); host.js("window.__andPl&&__andPl("+ev+")"); }catch(Exception ignore){}
	}

	/**
	 * Switches root from preview geometry back to full screen and restores sound; play() calls it
	 * before show(true).
	 */
	private void fullLayout(){
		miniLimit(false); mini=false; held=false;
		FrameLayout.LayoutParams lp=(FrameLayout.LayoutParams)root.getLayoutParams();
		if(lp.width!=-1||lp.leftMargin!=0){ lp.width=-1; lp.height=-1; lp.leftMargin=0; lp.topMargin=0; root.setLayoutParams(lp); }
		root.setAlpha(1);
		// On a TV the controller is off, and keys go through tvKey and TvOsd instead.
		view.setUseController(!tv); view.setFocusable(!tv);
		if(exo!=null) exo.setVolume(1);
	}

	// ---- aperçu silencieux dans la grille ----
	void preview(JSONObject it, int x, int y, int w, int h, float vol){
		// Shows a preview inside the given rectangle while the full player is hidden; it is
		// ignored while full screen is shown or for rectangles under 20 px.
		if(visible) return;
		if(it==null) return;
		if(w<20||h<20) return;
		build();
		handler.removeCallbacks(miniKillTask); held=false;
		FrameLayout.LayoutParams lp=(FrameLayout.LayoutParams)root.getLayoutParams();
		if(lp.width!=w||lp.height!=h||lp.leftMargin!=x||lp.topMargin!=y){
			lp.width=w; lp.height=h; lp.leftMargin=x; lp.topMargin=y; lp.gravity=Gravity.TOP|Gravity.START;
			root.setLayoutParams(lp);
		}
		view.setUseController(false); view.setFocusable(false);
		top.setVisibility(View.GONE); banner.setVisibility(View.GONE); numOv.setVisibility(View.GONE); err.setVisibility(View.GONE);
		root.setVisibility(View.VISIBLE);
		// The preview volume is clamped to 0..1.
		exo.setVolume(Math.max(0,Math.min(1,vol)));
		String u=it.optString("url");
		if(pvPending!=null && u.equals(pvPendingUrl)){ mini=true; return; } // même cible déjà planifiée
		// Le même flux déjà chargé reste tel quel ; une nouvelle sélection repart d'un aperçu masqué.
		boolean same = mini && pvPending==null && urls.contains(u) && exo.getPlaybackState()!=Player.STATE_IDLE;
		mini=true;
		if(same){ root.setAlpha(1); return; }
		// Alpha 0 hides the old frame; onRenderedFirstFrame reveals the preview unless previewHold
		// was called.
		generation++; root.setAlpha(0); // masqué jusqu'à la première image
		item=it; applyResize(); live=true; urls.clear(); add(u); add(it.optString("alt"));
		JSONArray alts=it.optJSONArray("alts"); if(alts!=null) for(int i=0;i<alts.length();i++) add(alts.optString(i));

		urlIdx=0; fails=0;
		if(pvPending!=null) handler.removeCallbacks(pvPending);
		// Example: a request 200 ms after the last preview load waits 150 ms, and the current
		// stream is stopped meanwhile so no stale picture plays.
		long wait=350-(System.currentTimeMillis()-pvLoadAt); // au plus un chargement d'aperçu toutes les 350 ms
		if(wait>0){ if(exo.getPlaybackState()!=Player.STATE_IDLE) exo.stop();
			// The delayed load runs only if still in preview mode and the full player has not
			// opened.
			pvPendingUrl=u; pvPending=() -> { pvPending=null; pvPendingUrl=null; if(mini&&!visible){ pvLoadAt=System.currentTimeMillis(); prepareDecoder(); miniLimit(true); load(0); } }; handler.postDelayed(pvPending,wait); return; }
		pvLoadAt=System.currentTimeMillis(); prepareDecoder(); miniLimit(true); load(0);
	}
	/**
	 * Tracks whether the cap is set, so the selector parameters change only on a transition.
	 */
	private void miniLimit(boolean on){ if(trackSelector==null||on==limited) return; limited=on; // aperçu plafonné à 720p
		trackSelector.setParameters(on ? trackSelector.buildUponParameters().setMaxVideoSize(1280,720)
		                             : trackSelector.buildUponParameters().clearVideoSizeConstraints()); }
	/**
	 * Hides and mutes the preview without stopping it, so it can come back instantly.
	 */
	void previewHold(){ if(mini&&!visible){ held=true; root.setAlpha(0); if(exo!=null) exo.setVolume(0); } }
	/**
	 * Bumps generation so pending preview retries drop out, then stops the stream only in preview
	 * mode; a shown full-screen player is left alone.
	 */
	void previewStop(){
		generation++;
		if(pvPending!=null){ handler.removeCallbacks(pvPending); pvPending=null; pvPendingUrl=null; }
		handler.removeCallbacks(miniKillTask);
		if(mini&&!visible){ mini=false; if(exo!=null){ exo.stop(); exo.clearMediaItems(); } root.setVisibility(View.GONE); urls.clear(); }
	}

	/**
	 * Final teardown: stops watching the network, drops every posted runnable including the tick,
	 * and releases all players and audio effects.
	 */
	void release(){ netWatch(false); handler.removeCallbacksAndMessages(null); ticking=false; limited=false; if(zapPreloader!=null) zapPreloader.clear(); if(timeshift!=null){ timeshift.stop(); timeshift=null; timeshiftOn=false; } PlayerTools.releaseFx(); if(exo!=null){ exo.release(); exo=null; } }
	void pause(){ if(exo!=null){ exo.pause(); pausedAt=System.currentTimeMillis(); } }
	void resume(){
		if(exo==null||!visible) return;
		if(live&&timeshift==null&&pausedAt>0&&System.currentTimeMillis()-pausedAt>20000) load(0); // direct en pause plus de 20 s : on recharge au direct
		else exo.play();
		pausedAt=0;
	}
	/**
	 * In picture-in-picture the controller and overlays are hidden.
	 */
	void setPip(boolean on){ view.setUseController(!on); if(on){ top.setVisibility(View.GONE); banner.setVisibility(View.GONE); } }

	// ---- état affiché : celui que rend l'interface, rafraîchi au lancement et sur notification ----
	void setState(JSONObject o){
		// A note is only shown as a toast and changes no state; any other update applies only to
		// the item being played.
		if(o!=null&&o.optBoolean("note")){ String m=o.optString("msg",""); if(m.length()>0&&visible) Tr.toast(act,m,Toast.LENGTH_LONG).show(); return; }
		if(item==null||o==null||!o.optString("id").equals(item.optString("id"))) return;
		applyState(o); String m=o.optString("msg",""); if(m.length()>0) flash(m);
	}
	private void applyState(JSONObject o){
		// A null state means unknown, which hides the favourite and REC buttons.
		known=o!=null; rec=o!=null&&o.optBoolean("rec"); fav=o!=null&&o.optBoolean("fav");
		favBtn.setVisibility(known?View.VISIBLE:View.GONE);
		icon(favBtn, fav?R.drawable.ic_pl_star_on:R.drawable.ic_pl_star, fav?0xffffb13d:0xffffffff);
		favBtn.setContentDescription(fav?"Retirer des favoris":"Ajouter aux favoris");
		recBtn.setVisibility((known&&live&&o.optBoolean("canRec",true))?View.VISIBLE:View.GONE); // REC seulement si la chaîne peut être enregistrée
		// The dimming from a REC tap ends here, once the state comes back.
		recBtn.setAlpha(1); recBtn.setText(Tr.t(rec?"Arrêter":"REC")); recBtn.setTextColor(rec?0xffff6b6b:0xffffffff); icon(recBtn,rec?R.drawable.ic_pl_stop:R.drawable.ic_pl_rec,0xffff5252);
		recBadge.setVisibility(rec?View.VISIBLE:View.GONE);
	}
	/**
	 * An answer that cannot be parsed is treated as unknown.
	 */
	private void refreshState(){ if(item==null) return; final JSONObject it=item; host.info(item.optString("id"), v -> { if(it!=item) return; try{ applyState(v!=null&&!"null".equals(v)?new JSONObject(v):null); }catch(Exception e){ applyState(null); } }); } // ignoré si la chaîne a changé entre-temps

	private void icon(TextView b, int res, int color){
		try{
			// mutate() gives this button its own drawable state, so tinting it does not recolour
			// other users of the same resource.
			Drawable d=act.getResources().getDrawable(res,null).mutate(); d.setTint(color);
			int s=dp(26); d.setBounds(0,0,s,s);
			b.setCompoundDrawables(d,null,null,null);
			// Icon padding is added only when the button has text.
			b.setCompoundDrawablePadding(b.getText().length()>0?dp(5):0);
		}catch(Exception ignore){}
	}
	private int dp(int v){ return Math.round(v*act.getResources().getDisplayMetrics().density); }
	private TextView topBtn(Activity a, String s, int sp){
		TextView b=new TextView(a); b.setText(s); b.setTextColor(0xffffffff); b.setTextSize(sp); b.setTypeface(Typeface.DEFAULT_BOLD);
		b.setGravity(Gravity.CENTER); b.setPadding(dp(10),0,dp(10),0); b.setMinHeight(dp(40)); b.setFocusable(true); return b;
	}
	/**
	 * The corner radius is in raw pixels, not dp.
	 */
	private static GradientDrawable round(int color){ GradientDrawable g=new GradientDrawable(); g.setColor(color); g.setCornerRadius(24); return g; }

	boolean visible(){ return visible; }
	private TvOsd osd(){ if(osd==null) osd = new TvOsd(this, act, root); return osd; }

	/**
	 * Central visibility switch: hiding also restores brightness, unlocks and closes the panel,
	 * and every change is reported through onShown.
	 */
	private void show(boolean v){
		visible=v;
		if(!v){ restoreBrightness(); setLocked(false); closePanel(); } // luminosité rendue, verrou et panneau fermés
		root.setVisibility(v?View.VISIBLE:View.GONE);
		if(v) root.bringToFront();
		view.setKeepScreenOn(v);
		host.onShown(v);
		if(v&&!tv) view.requestFocus(); // à la TV, les touches passent par tvKey
		// safeArea runs after 300 ms, once window insets are available.
		if(v) root.postDelayed(this::safeArea,300); // après les WindowInsets
	}

	/**
	 * Phone touch handling: a GestureDetector handles taps, double taps and long press, and a
	 * small state machine in the touch listener handles swipes.
	 */
	private void setupGestures(){
		audioManager=(AudioManager)act.getSystemService(Context.AUDIO_SERVICE);
		gestureHint=new TextView(act); gestureHint.setTextColor(0xffffffff); gestureHint.setTextSize(22);
		gestureHint.setTypeface(Typeface.DEFAULT_BOLD); gestureHint.setGravity(Gravity.CENTER);
		gestureHint.setPadding(dp(22),dp(12),dp(22),dp(12)); gestureHint.setBackground(round(0xb3000000));
		gestureHint.setVisibility(View.GONE);
		root.addView(gestureHint, new FrameLayout.LayoutParams(-2,-2,Gravity.CENTER));

		final GestureDetector gd=new GestureDetector(act, new GestureDetector.SimpleOnGestureListener(){
			// Returning true on down is what lets the detector deliver the later tap and
			// double-tap events.
			@Override public boolean onDown(MotionEvent e){ return true; }
			@Override public boolean onSingleTapConfirmed(MotionEvent e){
				if(locked){ showLockPill(); return true; } // écran verrouillé : on rappelle seulement comment déverrouiller
				if(view.isControllerFullyVisible()){ view.hideController(); }
				else{ view.showController(); if(live) showBanner(); }
				return true;
			}
			@Override public void onLongPress(MotionEvent e){ // appui long : vitesse ×2 jusqu'au relâchement
				if(live||exo==null||locked||gestureMode!=0) return;
				// Acts only while playing; the touch listener restores normal speed on release.
				if(exo.isPlaying()){ fast=true; exo.setPlaybackParameters(new PlaybackParameters(2.0f)); gestureHint.setText("⏩  Vitesse ×2"); gestureHint.setVisibility(View.VISIBLE); handler.removeCallbacks(hideGest); }
			}
			@Override public boolean onDoubleTap(MotionEvent e){
				if(exo==null||locked) return false;
				// direct : double appui = chaîne précédente
				if(live){ if(prevIdx>=0&&prevIdx<list.size()){ flash("↺  Chaîne précédente"); zapTo(prevIdx); } return true; }
				// The right half seeks forward and the left half back, by skip seconds.
				boolean fwd = e.getX() > view.getWidth()/2f;
				seekBy(fwd? skip:-skip);
				flash((fwd?"⏩  +":"⏪  −")+skip+" s");
				return true;
			}
		});

		view.setOnTouchListener((v,e) -> {
			gd.onTouchEvent(e);
			// relâcher l'appui long rend la vitesse normale
			if(fast&&(e.getActionMasked()==MotionEvent.ACTION_UP||e.getActionMasked()==MotionEvent.ACTION_CANCEL)){ fast=false; if(exo!=null) exo.setPlaybackParameters(PlaybackParameters.DEFAULT); hideGest.run(); return true; }
			// While locked or at 2x, events are swallowed so swipes do nothing.
			if(locked||fast) return true;
			float w=v.getWidth(), h=v.getHeight();
			switch(e.getActionMasked()){
				case MotionEvent.ACTION_DOWN:
					gestureX0=e.getX(); gestureY0=e.getY(); gestureMode=0; seekTarget=-1;
					// bandes de 36 dp en haut et en bas, 18 dp sur les côtés : laissées aux gestes du système
					if(gestureY0<dp(36)||gestureY0>h-dp(36)||gestureX0<dp(18)||gestureX0>w-dp(18)) gestureMode=-1; break;
				case MotionEvent.ACTION_MOVE: {
					if(gestureMode<0||exo==null) break;
					float dx=e.getX()-gestureX0, dy=e.getY()-gestureY0;
					// The direction is chosen once per gesture: horizontal means seek or zap,
					// otherwise the left half sets brightness and the right half sets volume.
					if(gestureMode==0){
						if(Math.abs(dx)<dp(18)&&Math.abs(dy)<dp(18)) break; // seuil anti-tremblement
						if(Math.abs(dx)>Math.abs(dy)) gestureMode=1;
						else if(gestureX0<w/2f){ gestureMode=2; gestureBright0=curBrightness(); }
						else { gestureMode=3; gestureVolume0=audioManager.getStreamVolume(AudioManager.STREAM_MUSIC); }
						gestureX0=e.getX(); gestureY0=e.getY();   // repart du point de bascule
						dx=0; dy=0;
					}
					if(gestureMode==1){
						if(live){
							// direct : on signale seulement le sens, le zap se décide au relâchement (ACTION_UP)
							flash(dx<0 ? "Chaîne suivante ▶" : "◀ Chaîne précédente");
						}else{
							long dur=exo.getDuration(), pos=exo.getCurrentPosition();
							// Example: a swipe of half the width moves 90 s; the target is clamped
							// to 0 and to one second before the end.
							seekTarget = Math.max(0, pos + (long)(dx/w*180000)); // toute la largeur = 3 minutes
							if(dur!=C.TIME_UNSET && dur>0) seekTarget=Math.min(seekTarget, dur-1000);
							long dd=(seekTarget-pos)/1000;
							flash((dd>=0?"⏩  +":"⏪  −")+fmt(Math.abs(dd))+"\n"+fmt(seekTarget/1000)+(dur>0&&dur!=C.TIME_UNSET?" / "+fmt(dur/1000):""));
						}
					}else if(gestureMode==2){
						// Moving by 80% of the height changes brightness by 1, within 0.01..1.
						float b=Math.max(0.01f, Math.min(1f, gestureBright0-(dy/(h*0.8f))));
						setBrightness(b); flash("☀  "+Math.round(b*100)+" %");
					}else if(gestureMode==3){
						int max=audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
						// Volume uses the same scale: with max 15 and a start of 5, a swipe up
						// over 40% of the height gives 5 + round(0.5×15) = 13.
						int vol=Math.max(0, Math.min(max, gestureVolume0+Math.round((-dy/(h*0.8f))*max)));
						// The system volume is set only when the value changes, with no system UI
						// flags.
						if(vol!=audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)) audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, vol, 0);
						flash((vol==0?"🔇  ":"🔊  ")+Math.round(vol*100f/Math.max(1,max))+" %");
					}
					break;
				}
				case MotionEvent.ACTION_UP:
					if(gestureMode==1&&exo!=null){
						float dx=e.getX()-gestureX0;
						if(live){
							// Example: on a 1080 px wide view the threshold is the larger of 60 dp
							// and 129.6 px; past it, a left swipe zaps to the next channel and a
							// right swipe to the previous one.
							if(Math.abs(dx)>Math.max(dp(60),w*0.12f)) zap(dx<0?1:-1); else hideGest.run(); // seuil de décision au relâchement
						}else if(seekTarget>=0){ exo.seekTo(seekTarget); }
					}
					// The hint stays 700 ms after release.
					handler.removeCallbacks(hideGest); handler.postDelayed(hideGest,700);
					gestureMode=0; break;
				case MotionEvent.ACTION_CANCEL:
					gestureMode=0; hideGest.run(); break;
			}
			return true;
		});
	}

	/**
	 * The text goes through Tr.t, so callers pass the French source string.
	 */
	private void flash(String s){ s=Tr.t(s); gestureHint.setText(s); gestureHint.setVisibility(View.VISIBLE); gestureHint.bringToFront(); handler.removeCallbacks(hideGest); handler.postDelayed(hideGest,1500); }
	/**
	 * Example: 3725 s gives 1:02:05 and 125 s gives 2:05.
	 */
	private static String fmt(long s){ long h=s/3600, m=(s%3600)/60, sec=s%60; return h>0? String.format(Locale.ROOT,"%d:%02d:%02d",h,m,sec) : String.format(Locale.ROOT,"%d:%02d",m,sec); }

	/**
	 * A negative window brightness means the system default, so the system setting on its 0..255
	 * scale is read instead, with 0.5 if that fails.
	 */
	private float curBrightness(){ float b=act.getWindow().getAttributes().screenBrightness; if(b>=0) return b;
		try{ return Settings.System.getInt(act.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS)/255f; }catch(Exception e){ return 0.5f; } }
	private void setBrightness(float b){ WindowManager.LayoutParams lp=act.getWindow().getAttributes(); lp.screenBrightness=b; act.getWindow().setAttributes(lp); }
	/**
	 * Makes the window follow the system brightness again, undoing swipe changes.
	 */
	private void restoreBrightness(){ WindowManager.LayoutParams lp=act.getWindow().getAttributes(); if(lp.screenBrightness>=0){ lp.screenBrightness=WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE; act.getWindow().setAttributes(lp); } }

	// ============================ panneau chaînes ============================

	private void setupPanel(){
		// The scrim sits under the panel and closes it on tap.
		scrim=new View(act); scrim.setBackgroundColor(0x66000000); scrim.setVisibility(View.GONE);
		scrim.setOnClickListener(v -> closePanel());
		root.addView(scrim, new FrameLayout.LayoutParams(-1,-1));

		panel=new LinearLayout(act); panel.setOrientation(LinearLayout.VERTICAL);
		panel.setBackgroundColor(0xf20e1322); panel.setPadding(dp(12),dp(12),dp(12),dp(8));
		panel.setVisibility(View.GONE); panel.setClickable(true); // ne laisse pas passer le scrim
		TextView hdr=new TextView(act); hdr.setText("Chaînes"); hdr.setTextColor(0xffffffff);
		hdr.setTextSize(18); hdr.setTypeface(Typeface.DEFAULT_BOLD); hdr.setPadding(dp(6),0,0,dp(8));
		panel.addView(hdr);
		panelQuery=new EditText(act); panelQuery.setHint(Tr.t("Rechercher une chaîne…")); panelQuery.setHintTextColor(0xff8f95a6);
		panelQuery.setTextColor(0xffffffff); panelQuery.setSingleLine(true); panelQuery.setTextSize(15);
		panelQuery.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		panelQuery.addTextChangedListener(new TextWatcher(){
			public void beforeTextChanged(CharSequence s,int a,int b,int c){}
			public void onTextChanged(CharSequence s,int a,int b,int c){ filterPanel(); }
			public void afterTextChanged(Editable s){} });
		panel.addView(panelQuery, new LinearLayout.LayoutParams(-1,-2));
		// ListView : les vues sont recyclées, une longue liste de chaînes reste légère
		panelList=new ListView(act); panelList.setDivider(null); panelList.setFastScrollEnabled(true);
		padapter = new BaseAdapter(){
			public int getCount(){ return shown.size(); }
			// Adapter positions map through shown to real indexes in list.
			public Object getItem(int p){ return list.get(shown.get(p)); }
			public long getItemId(int p){ return shown.get(p); }
			public View getView(int p,View cv,ViewGroup par){
				// A recycled view is reused when it is a TextView.
				TextView t=(cv instanceof TextView)?(TextView)cv:new TextView(act);
				int i=shown.get(p); JSONObject it=list.get(i); String n=showNum?it.optString("num",""):"";
				// nom + émission du moment en petit dessous
				String now=nowMap.get(it.optString("id"));
				String base=(n.length()>0&&!"0".equals(n)&&!"null".equals(n)? n+"   ":"")+it.optString("name");
				SpannableStringBuilder ssb=new SpannableStringBuilder(base);
				if(now!=null&&now.length()>0){ int a=ssb.length(); ssb.append("\n").append(now); ssb.setSpan(new ForegroundColorSpan(0xff9aa0b2),a,ssb.length(),0); ssb.setSpan(new RelativeSizeSpan(0.82f),a,ssb.length(),0); }
				t.setText(ssb);
				t.setTextColor(0xffffffff); t.setTextSize(15); t.setPadding(dp(10),dp(10),dp(10),dp(10));
				t.setMaxLines(2); t.setEllipsize(TextUtils.TruncateAt.END);
				t.setBackgroundColor(i==idx?0x40ff8a3d:0x00000000); // la chaîne courante est surlignée
				return t; } };
		panelList.setAdapter(padapter);
		// Tapping the current channel only closes the panel.
		panelList.setOnItemClickListener((par,v,p,id) -> { int i=shown.get(p); closePanel(); if(i!=idx) zapTo(i); });
		panel.addView(panelList, new LinearLayout.LayoutParams(-1,0,1));
		root.addView(panel, new FrameLayout.LayoutParams(dp(340),-1,Gravity.END));
	}
	/**
	 * Matches a name substring case-insensitively or the exact channel number; an empty query
	 * shows every channel.
	 */
	private void filterPanel(){
		String q=panelQuery.getText().toString().trim().toLowerCase(Locale.ROOT);
		shown.clear();
		for(int i=0;i<list.size();i++){ JSONObject it=list.get(i);
			if(q.isEmpty()||it.optString("name").toLowerCase(Locale.ROOT).contains(q)||it.optString("num").equals(q)) shown.add(i); }
		padapter.notifyDataSetChanged();
	}
	private void openPanel(){
		if(!live||list.size()<2) return;
		view.hideController();
		int w=root.getWidth(); boolean land = w>root.getHeight();
		FrameLayout.LayoutParams lp=(FrameLayout.LayoutParams)panel.getLayoutParams();
		// The panel takes 45% of the width in landscape or 86% in portrait, at most 380 dp.
		lp.width=Math.min(dp(380),(int)(w*(land?0.45f:0.86f)));
		// From API 28 the right margin clears a display cutout.
		lp.rightMargin=(Build.VERSION.SDK_INT>=28 && root.getRootWindowInsets()!=null && root.getRootWindowInsets().getDisplayCutout()!=null)?root.getRootWindowInsets().getDisplayCutout().getSafeInsetRight():0;
		panel.setLayoutParams(lp);
		panelQuery.setText(""); filterPanel();
		scrim.setVisibility(View.VISIBLE); panel.setVisibility(View.VISIBLE);
		scrim.bringToFront(); panel.bringToFront();
		// position sur la chaîne courante
		int pos=shown.indexOf(idx); if(pos>=0) panelList.setSelectionFromTop(pos,dp(80));
		// une seule requête groupée pour les émissions du moment de toute la liste
		JSONArray ids=new JSONArray(); for(JSONObject ch:list) ids.put(ch.optString("id"));
		// Results are merged into nowMap and kept across openings, then the list is redrawn.
		host.eval("(function(){try{return window.__andNow?JSON.stringify(__andNow("+ids+")):null}catch(e){return null}})()",v -> { try{ if(v!=null&&!"null".equals(v)){ JSONObject o=new JSONObject(new JSONTokener(v).nextValue().toString()); Iterator<String> k=o.keys(); while(k.hasNext()){ String key=k.next(); nowMap.put(key,o.optString(key)); } padapter.notifyDataSetChanged(); } }catch(Exception ignore){} });
	}
	/**
	 * Also hides the search field's keyboard and hands focus back to the player.
	 */
	void closePanel(){ if(panel!=null&&panel.getVisibility()==View.VISIBLE){ panel.setVisibility(View.GONE); scrim.setVisibility(View.GONE); try{ ((InputMethodManager)act.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(panelQuery.getWindowToken(),0); }catch(Exception ignore){} view.requestFocus(); } }

	private void sleepMenu(){
		// opts and names share indexes, and 0 turns the timer off.
		int[] opts={0,15,30,45,60,90,120};
		String[] names=Tr.t(new String[]{"Désactivé","15 minutes","30 minutes","45 minutes","1 heure","1 h 30","2 heures"});
		// The remaining time is shown as at least 1 minute.
		String current = sleepAt>0? "Minuteur : arrêt dans "+Math.max(1,(sleepAt-System.currentTimeMillis())/60000)+" min" : "Arrêter la lecture dans…";
		new AlertDialog.Builder(act, android.R.style.Theme_DeviceDefault_Dialog_Alert)
			.setTitle(current).setItems(names, (d,w) -> { setSleep(opts[w]);
				if(opts[w]==0){ icon(sleepBtn,R.drawable.ic_pl_sleep,0xffffffff); flash("🌙  Minuteur désactivé"); }
				else { icon(sleepBtn,R.drawable.ic_pl_sleep,0xffff8a3d); flash("🌙  Arrêt dans "+names[w]); } })
			.show();
	}

	// Verrouillage de l'écran : gestes et contrôles ignorés jusqu'à un appui long sur la pilule.
	private void setupLock(){
		lockPill=new TextView(act); lockPill.setText("🔒  Écran verrouillé\nAppui long ici pour déverrouiller");
		lockPill.setTextColor(0xffffffff); lockPill.setTextSize(15); lockPill.setGravity(Gravity.CENTER);
		lockPill.setPadding(dp(22),dp(14),dp(22),dp(14)); lockPill.setBackground(round(0xd9000000));
		lockPill.setVisibility(View.GONE);
		lockPill.setOnLongClickListener(v -> { setLocked(false); flash("🔓  Écran déverrouillé"); return true; });
		FrameLayout.LayoutParams lp=new FrameLayout.LayoutParams(-2,-2,Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL); lp.bottomMargin=dp(60);
		root.addView(lockPill, lp);
	}
	/**
	 * Locking disables the controller and hides the bar and the panel; the locked flag also blocks
	 * gestures in the touch listener.
	 */
	private void setLocked(boolean on){
		if(lockPill==null) return;
		locked=on; view.setUseController(!on);
		if(on){ view.hideController(); top.setVisibility(View.GONE); closePanel(); showLockPill(); }
		else{ handler.removeCallbacks(hideLock); lockPill.setVisibility(View.GONE); }
	}
	/**
	 * The pill hides itself after 2.5 s.
	 */
	private void showLockPill(){ lockPill.setVisibility(View.VISIBLE); lockPill.bringToFront(); handler.removeCallbacks(hideLock); handler.postDelayed(hideLock,2500); }

	private void castNow(){
		// Position in seconds for VOD, 0 for live.
		if(item==null) return; long pos=exo!=null&&!live? exo.getCurrentPosition()/1000 : 0;
		Cast.pickAndPlay(act,item,pos,() -> { if(exo!=null) exo.pause(); }); // la lecture locale se met en pause
	}

	// ---- encoches / barres de navigation ----
	void safeArea(){
		// Pads the top bar and banner around a display cutout and moves some buttons into the
		// overflow menu on narrow screens.
		int l=0,r=0,t=0;
		if(Build.VERSION.SDK_INT>=28&&root.getRootWindowInsets()!=null){ DisplayCutout cu=root.getRootWindowInsets().getDisplayCutout();
			if(cu!=null){ l=cu.getSafeInsetLeft(); r=cu.getSafeInsetRight(); t=cu.getSafeInsetTop(); } }
		top.setPadding(dp(12)+l,dp(10)+t,dp(16)+r,dp(10));
		narrow = act.getResources().getConfiguration().screenWidthDp<520; // écran étroit : le surplus va dans le « … »
		for(View b:narrowBtns) b.setVisibility(narrow?View.GONE:View.VISIBLE);
		FrameLayout.LayoutParams bp=(FrameLayout.LayoutParams)banner.getLayoutParams(); bp.leftMargin=dp(24)+l; banner.setLayoutParams(bp);
	}
	/**
	 * One listener instance is kept, so it can be removed from a player that is being replaced.
	 */
	private Player.Listener listener(){
		if(playerListener==null) playerListener=new Player.Listener(){
			@Override public void onPlaybackStateChanged(int state){ onState(state); }
			// Frame-rate matching is done only for the full-screen player.
			@Override public void onTracksChanged(Tracks tracks){ if(afr&&!mini&&visible) applyAfr(tracks); }
			@Override public void onRenderedFirstFrame(){ Log.i("DNSTV",(mini?"apercu":"plein ecran")+" premiere image en "+(System.currentTimeMillis()-startTime)+" ms"); perfFirstFrame();
				if(mini && !held){ root.setAlpha(1); host.js("window.__andEmit&&__andEmit('preview','playing')"); } } // l'aperçu apparaît à la première image
			// Playback starting resets the failure count and hides the error box.
			@Override public void onIsPlayingChanged(boolean p){ view.setKeepScreenOn(p); if(p){ fails=0; err.setVisibility(View.GONE); } }
			@Override public void onPlayerError(PlaybackException e){ onError(e); }
			@Override public void onPositionDiscontinuity(Player.PositionInfo oldP, Player.PositionInfo newP, int reason){ if(reason==Player.DISCONTINUITY_REASON_SEEK) wasReady=false; } // le buffering après un saut n'est pas une coupure
			@Override public void onAudioSessionIdChanged(int id){
				if(!mini) PlayerTools.audioFx(id,audioMode); }
			@Override public void onTrackSelectionParametersChanged(TrackSelectionParameters p){
				if(visible&&!mini&&item!=null) PlayerTools.remember(rkey(item), p, exo); } // mémorise les pistes choisies pour cette chaîne/série
		};
		return playerListener;
	}
	/**
	 * The PlayerView and the key handlers drive this wrapper, so the live-specific behaviour lives
	 * here.
	 */
	private ForwardingPlayer wrap(ExoPlayer p){
		return new ForwardingPlayer(p){
			// commandes annoncées à l'interface : avance/recul en différé, chaîne suivante/précédente en direct
			@Override public boolean isCommandAvailable(int com){
				// While timeshift is active, seeking and play/pause are declared available even on
				// a live stream.
				if(shifting()&&(com==Player.COMMAND_SEEK_BACK||com==Player.COMMAND_SEEK_FORWARD||com==Player.COMMAND_PLAY_PAUSE)) return true;
				if(live&&(com==Player.COMMAND_SEEK_TO_NEXT||com==Player.COMMAND_SEEK_TO_NEXT_MEDIA_ITEM||com==Player.COMMAND_SEEK_TO_PREVIOUS||com==Player.COMMAND_SEEK_TO_PREVIOUS_MEDIA_ITEM)) return list.size()>1;
				return super.isCommandAvailable(com); }
			@Override public Player.Commands getAvailableCommands(){
				Player.Commands c=super.getAvailableCommands();
				if(shifting()) c=c.buildUpon().add(Player.COMMAND_SEEK_BACK).add(Player.COMMAND_SEEK_FORWARD).add(Player.COMMAND_PLAY_PAUSE).build();
				if(live&&list.size()>=2) c=c.buildUpon().add(Player.COMMAND_SEEK_TO_NEXT).add(Player.COMMAND_SEEK_TO_PREVIOUS).add(Player.COMMAND_SEEK_TO_NEXT_MEDIA_ITEM).add(Player.COMMAND_SEEK_TO_PREVIOUS_MEDIA_ITEM).build();
				return c; }
			// la pause du direct se prend ici, pour tous les déclencheurs (bouton de l'UI, télécommande)
			@Override public void pause(){ if(!shiftPause()) super.pause(); }
			@Override public void play(){ if(!shiftPlay()) super.play(); }
			// setPlayWhenReady is routed the same way, because the controller may call it instead
			// of play or pause.
			@Override public void setPlayWhenReady(boolean pwr){ if(pwr?shiftPlay():shiftPause()) return; super.setPlayWhenReady(pwr); }
			@Override public void seekBack(){ if(timeshift!=null) shiftSeek(-Math.max(10,skip)); else super.seekBack(); }
			@Override public void seekForward(){ if(timeshift!=null) shiftSeek(Math.max(10,skip)); else super.seekForward(); }
			@Override public void seekToNext(){ if(live) zap(1); else super.seekToNext(); }
			@Override public void seekToPrevious(){ if(live) zap(-1); else super.seekToPrevious(); }
			@Override public void seekToNextMediaItem(){ if(live) zap(1); else super.seekToNextMediaItem(); }
			@Override public void seekToPreviousMediaItem(){ if(live) zap(-1); else super.seekToPreviousMediaItem(); } };
	}

	/**
	 * Creates the player only when none exists, and records the settings it was built with so
	 * later code can tell when a rebuild is needed.
	 */
	private void build(){
		if(exo!=null) return; fromPre=false; builtRobust=robust; builtStable=stable; builtLow=lowLat; builtSw=useSw;
		DefaultRenderersFactory rf = new DefaultRenderersFactory(act);
		rf.setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_ON);
		// Decoder fallback lets the player try the next decoder when one fails to initialise.
		rf.setEnableDecoderFallback(true);
		if(useSw) rf.setMediaCodecSelector(SW_FIRST); // chaîne mémorisée comme fautive : logiciel en tête
		DefaultHttpDataSource.Factory http = new DefaultHttpDataSource.Factory()
			.setUserAgent(Net.ua()).setAllowCrossProtocolRedirects(true)
			.setConnectTimeoutMs(15000).setReadTimeoutMs(20000);
		DefaultExtractorsFactory ex = new DefaultExtractorsFactory().setTsExtractorFlags(DefaultTsPayloadReaderFactory.FLAG_ALLOW_NON_IDR_KEYFRAMES | DefaultTsPayloadReaderFactory.FLAG_DETECT_ACCESS_UNITS).setConstantBitrateSeekingEnabled(true);
		// The load error policy is created with a minimum of 6 retries per load.
		DefaultMediaSourceFactory msf = new DefaultMediaSourceFactory(new DefaultDataSource.Factory(act, http), ex)
			.setLoadErrorHandlingPolicy(new DefaultLoadErrorHandlingPolicy(6));

		// Tampon adapté à la stabilité demandée
		int minBuf,maxBuf,playBuf,reBuf;
		// Buffers in ms (min, max, to start, to restart): robust 30/90/3/8 s, low latency
		// 4/15/0.6/2.5 s, stable 20/60/1.2 or 2.5/5 s, otherwise 12/40/0.7 or 1.5/3 s, with TVs
		// starting sooner.
		if(robust){ minBuf=30000;maxBuf=90000;playBuf=3000;reBuf=8000; }          // réseau difficile : réserve agrandie
		else if(lowLat){ minBuf=4000;maxBuf=15000;playBuf=600;reBuf=2500; }       // latence minimale
		else if(stable){ minBuf=20000;maxBuf=60000;playBuf=tv?1200:2500;reBuf=5000; }
		else{ minBuf=12000;maxBuf=40000;playBuf=tv?700:1500;reBuf=3000; }
		// The byte target comes from bufBytes; size thresholds win over time ones, so low-memory
		// devices stop buffering earlier.
		DefaultLoadControl lc = new DefaultLoadControl.Builder()
			.setBufferDurationsMs(minBuf,maxBuf,playBuf,reBuf).setTargetBufferBytes(bufBytes())
			.setPrioritizeTimeOverSizeThresholds(false).build();

		trackSelector = new DefaultTrackSelector(act);
		trackSelector.setParameters(trackSelector.buildUponParameters()
			.setPreferredAudioLanguage("orig".equals(audioLang)?null:audioLang)
			.setPreferredTextLanguage(null));

		exo = new ExoPlayer.Builder(act, rf).setMediaSourceFactory(msf).setLoadControl(lc).setTrackSelector(trackSelector).setHandleAudioBecomingNoisy(true).build();
		exo.setAudioAttributes(new AudioAttributes.Builder().setUsage(C.USAGE_MEDIA).setContentType(C.AUDIO_CONTENT_TYPE_MOVIE).build(), true);
		exo.addListener(listener());
		exo.addAnalyticsListener(analytics);
		wrapped = wrap(exo); view.setPlayer(wrapped);
		// The tick is started only once for the life of this object.
		if(!ticking){ ticking=true; handler.post(tick); }
	}

	/**
	 * A fixed rate wins; otherwise the first selected video track with a known rate is passed to
	 * the host, and an unknown rate changes nothing.
	 */
	private void applyAfr(Tracks tracks){
		if(afrFix>0){ host.frameRate(afrFix); return; } // cadence imposée
		for(Tracks.Group g : tracks.getGroups()){ if(g.getType()!=C.TRACK_TYPE_VIDEO) continue;
			for(int i=0;i<g.length;i++) if(g.isTrackSelected(i)){ float fps=g.getTrackFormat(i).frameRate; if(fps>0) host.frameRate(fps); return; }
		}
	}

	// ============================ commandes ============================

	void cmd(String c){
		// Commands from the interface by short name; unknown names are ignored.
		if(exo==null) return;
		switch(c){
			// Play/pause goes through the wrapper so that a live pause enters timeshift; while
			// paused in timeshift, "pp" resumes from the buffer.
			case "pp": if(wrapped!=null){ if(wrapped.getPlayWhenReady()&&(timeshift==null||timeshiftOn)) wrapped.pause(); else wrapped.play(); } break;
			case "live": goLive(); break;
			case "mute": exo.setVolume(exo.getVolume()>0?0:1); break;
			case "stop": close(true); break;
			// Volume here is the player's own gain, in steps of 0.1 clamped to 0..1, separate from
			// the system volume.
			case "vol+": exo.setVolume(Math.min(1,exo.getVolume()+0.1f)); break;
			case "vol-": exo.setVolume(Math.max(0,exo.getVolume()-0.1f)); break;
			case "zap+": zap(1); break;
			case "zap-": zap(-1); break;
			case "seek+": seekBy(skip); break;
			case "seek-": seekBy(-skip); break;
			default: break;
		}
	}
	void seekBy(int sec){
		if(live||exo==null) return;
		// Example: at 10 s, seeking -30 gives 0; near the end the target stops one second before
		// the duration.
		long dur=exo.getDuration(), to=Math.max(0,exo.getCurrentPosition()+sec*1000L);
		if(dur!=C.TIME_UNSET&&dur>0) to=Math.min(to,dur-1000);
		exo.seekTo(to);
	}
	// zap : appuis rapprochés (moins de 450 ms) cumulés, la chaîne visée part 450 ms après le dernier
	void zap(int dir){
		if(!live||list.size()<2) return;
		zapDir=dir>0?1:-1;
		// During a burst each step counts from the pending target, so three quick presses move
		// three channels.
		int from=zapTarget>=0?zapTarget:(idx>=0?idx:0);
		int n=list.size(), to=((from+dir)%n+n)%n;
		long now=System.currentTimeMillis(); boolean burst=now-lastZapAt<450; lastZapAt=now;
		handler.removeCallbacks(zapCommit);
		// A lone press switches at once; further presses within 450 ms only update the banner and
		// push back the switch.
		if(!burst&&zapTarget<0){ zapTo(to); return; }
		zapTarget=to; banner.setText(label(list.get(to))); banner.setVisibility(View.VISIBLE);
		handler.removeCallbacks(hideBanner); handler.postDelayed(hideBanner,5000);
		handler.postDelayed(zapCommit,450);
	}
	void zapTo(int i){
		// Haptic feedback may be unavailable, and any failure is ignored.
		try{ view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY); }catch(Exception ignore){}
		if(idx>=0&&idx!=i) prevIdx=idx;
		idx=i; JSONObject ch=list.get(i);
		try{
			// A copy of the channel is made with live forced on, so the list entries are not
			// changed.
			JSONObject it=new JSONObject(ch.toString()); it.put("live",true); start(it,0);
			JSONObject ev=new JSONObject(); ev.put("t","zap"); ev.put("id",ch.optString("id")); host.js("window.__andPl&&__andPl("+ev+")");
		}catch(Exception ignore){}
	}
	private void digit(int d){
		// Example: digits 1, 2, 3, 4, 5 leave 2345; each digit restarts the 1.8 s commit delay.
		numBuf+=d; if(numBuf.length()>4) numBuf=numBuf.substring(numBuf.length()-4); // 4 chiffres au plus
		numOv.setText(numBuf); numOv.setVisibility(View.VISIBLE);
		handler.removeCallbacks(numCommit); handler.postDelayed(numCommit,1800);
	}
	void showBanner(){
		if(item==null) return;
		final JSONObject it=item;
		banner.setText(label(it)); banner.setVisibility(View.VISIBLE);
		handler.removeCallbacks(hideBanner); handler.postDelayed(hideBanner,5000);
		// Programme info is added when it arrives, unless the item changed meanwhile.
		host.info(it.optString("id"), v -> {
			try{
				if(it!=item||v==null||"null".equals(v)) return;
				JSONObject o=new JSONObject(v); StringBuilder sb=new StringBuilder(label(it));
				if(o.optString("now").length()>0) sb.append("\n").append(o.optString("now"));
				if(o.optString("next").length()>0) sb.append("\nEnsuite : ").append(o.optString("next"));
				banner.setText(sb.toString());
			}catch(Exception ignore){}
		});
	}
	/**
	 * Cycles fit, zoom and fill, and stores the result globally under playerResize, even on a TV.
	 */
	private void cycleResize(){
		String[] names=Tr.t(new String[]{"Image entière","Plein écran (image rognée)","Plein écran (image étirée)"});
		resize=(resize+1)%RESIZE.length; view.setResizeMode(RESIZE[resize]);
		Cfg.put("playerResize",resize); Cfg.save();
		Tr.toast(act,names[resize],Toast.LENGTH_SHORT).show();
	}

	// touches sur téléphone / tablette (la TV passe par tvKey)
	boolean onKey(KeyEvent e){
		// Phone and tablet key handling; on a TV every key is passed to tvKey instead.
		if(!visible) return false;
		if(tv) return tvKey(e);
		int k=e.getKeyCode(); boolean down=e.getAction()==KeyEvent.ACTION_DOWN;
		boolean ctl=view.isControllerFullyVisible();
		// Back closes one layer at a time: the panel, the lock hint, the error box, the
		// controller, then the player itself; repeats are ignored.
		if(k==KeyEvent.KEYCODE_BACK||k==KeyEvent.KEYCODE_ESCAPE){
			if(down&&e.getRepeatCount()==0){
				if(panel.getVisibility()==View.VISIBLE) closePanel();
				else if(locked) showLockPill();
				else if(err.getVisibility()==View.VISIBLE) close(true);
				else if(ctl) view.hideController();
				else close(true);
			}
			return true;
		}
		// Digits dial a channel only during live playback.
		if(k>=KeyEvent.KEYCODE_0&&k<=KeyEvent.KEYCODE_9&&live){ if(down) digit(k-KeyEvent.KEYCODE_0); return true; }
		// Channel up goes to the previous list entry, and channel down to the next.
		if(k==KeyEvent.KEYCODE_CHANNEL_UP||k==KeyEvent.KEYCODE_PAGE_UP){ if(down) zap(-1); return true; }
		if(k==KeyEvent.KEYCODE_CHANNEL_DOWN||k==KeyEvent.KEYCODE_PAGE_DOWN){ if(down) zap(1); return true; }
		if(k==KeyEvent.KEYCODE_INFO||k==KeyEvent.KEYCODE_GUIDE||k==KeyEvent.KEYCODE_I){ if(down){ if(live) showBanner(); view.showController(); } return true; }
		if(k==KeyEvent.KEYCODE_MENU||k==KeyEvent.KEYCODE_Z){ if(down) cycleResize(); return true; }
		if(k==KeyEvent.KEYCODE_L){ if(down){ if(panel.getVisibility()==View.VISIBLE) closePanel(); else openPanel(); } return true; }
		if(err.getVisibility()==View.VISIBLE&&(k==KeyEvent.KEYCODE_DPAD_CENTER||k==KeyEvent.KEYCODE_ENTER)){ if(down) retry(); return true; }
		// Without the controller, D-pad keys zap or seek; with it, they reach the PlayerView for
		// focus navigation.
		if(!ctl){
			if(live&&(k==KeyEvent.KEYCODE_DPAD_UP||k==KeyEvent.KEYCODE_DPAD_DOWN)){ if(down) zap(k==KeyEvent.KEYCODE_DPAD_UP?-1:1); return true; }
			if(!live&&(k==KeyEvent.KEYCODE_DPAD_LEFT||k==KeyEvent.KEYCODE_DPAD_RIGHT)){ if(down){ seekBy(k==KeyEvent.KEYCODE_DPAD_LEFT?-skip:skip); view.showController(); } return true; }
			if(k==KeyEvent.KEYCODE_DPAD_CENTER||k==KeyEvent.KEYCODE_ENTER||k==KeyEvent.KEYCODE_NUMPAD_ENTER){ if(down){ if(live) showBanner(); view.showController(); } return true; }
			if(k==KeyEvent.KEYCODE_SPACE){ if(down) cmd("pp"); return true; }
		}
		return view.dispatchKeyEvent(e);
	}

	// touches de télécommande TV ; le volume reste au système
	private boolean tvKey(KeyEvent e){
		int k=e.getKeyCode();
		boolean down=e.getAction()==KeyEvent.ACTION_DOWN, first=down&&e.getRepeatCount()==0;
		// Returning false leaves the volume keys to the system.
		if(k==KeyEvent.KEYCODE_VOLUME_UP||k==KeyEvent.KEYCODE_VOLUME_DOWN||k==KeyEvent.KEYCODE_VOLUME_MUTE) return false;
		TvOsd o=osd();
		if(k==KeyEvent.KEYCODE_BACK||k==KeyEvent.KEYCODE_ESCAPE||k==KeyEvent.KEYCODE_BUTTON_B){
			// Back closes the channel list first, then the overlay, and closes the player when
			// nothing is shown.
			if(first){
				if(o.listVisible()) o.hideList();
				else if(!o.visible()&&!o.peeking()) close(true);
				else o.hide();
			}
			return true;
		}
		if(k>=KeyEvent.KEYCODE_0&&k<=KeyEvent.KEYCODE_9&&live){ if(down) digit(k-KeyEvent.KEYCODE_0); return true; }
		// For VOD, channel keys jump six steps, 60 s with the default skip of 10.
		if(k==KeyEvent.KEYCODE_CHANNEL_UP||k==KeyEvent.KEYCODE_PAGE_UP){ if(down){ if(live) zap(-1); else seekBy(skip*6); } return true; }
		if(k==KeyEvent.KEYCODE_CHANNEL_DOWN||k==KeyEvent.KEYCODE_PAGE_DOWN){ if(down){ if(live) zap(1); else seekBy(-skip*6); } return true; }
		if(k==KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE||k==KeyEvent.KEYCODE_MEDIA_PLAY||k==KeyEvent.KEYCODE_MEDIA_PAUSE||k==KeyEvent.KEYCODE_SPACE){
			if(first&&exo!=null){
				if(k==KeyEvent.KEYCODE_MEDIA_PLAY) wrapped.play();
				else if(k==KeyEvent.KEYCODE_MEDIA_PAUSE) wrapped.pause();
				else cmd("pp");
				if(!live&&!o.visible()) o.peek();
			}
			return true;
		}
		if(k==KeyEvent.KEYCODE_MEDIA_FAST_FORWARD||k==KeyEvent.KEYCODE_MEDIA_REWIND){
			// Fast-forward and rewind move in the timeshift buffer by at least 10 s, or seek VOD
			// by skip.
			if(down&&timeshift!=null) shiftSeek(k==KeyEvent.KEYCODE_MEDIA_REWIND?-Math.max(10,skip):Math.max(10,skip));
			else if(down&&!live){ seekBy(k==KeyEvent.KEYCODE_MEDIA_REWIND?-skip:skip); o.peek(); }
			return true;
		}
		if(k==KeyEvent.KEYCODE_LAST_CHANNEL){ if(first) lastChannel(); return true; }
		if(k==KeyEvent.KEYCODE_MEDIA_RECORD||k==KeyEvent.KEYCODE_PROG_RED){ if(first&&live) o.rec(); return true; }
		if(k==KeyEvent.KEYCODE_MEDIA_NEXT||k==KeyEvent.KEYCODE_MEDIA_PREVIOUS){
			if(first){
				if(live) zap(k==KeyEvent.KEYCODE_MEDIA_NEXT?1:-1);
				else if(isSeries()&&k==KeyEvent.KEYCODE_MEDIA_NEXT) next();
			}
			return true;
		}
		if(k==KeyEvent.KEYCODE_INFO||k==KeyEvent.KEYCODE_GUIDE||k==KeyEvent.KEYCODE_I||k==KeyEvent.KEYCODE_MENU||k==KeyEvent.KEYCODE_SETTINGS){
			if(first){ if(o.visible()) o.hide(); else { banner.setVisibility(View.GONE); o.show(); } }
			return true;
		}
		// While the channel list or the overlay has focus, keys go to it, and each key down keeps
		// a shown overlay alive.
		if(o.listVisible()) return false;
		if(o.visible()){ if(down) o.touch(); return false; }
		boolean ok=k==KeyEvent.KEYCODE_DPAD_CENTER||k==KeyEvent.KEYCODE_ENTER||k==KeyEvent.KEYCODE_NUMPAD_ENTER||k==KeyEvent.KEYCODE_BUTTON_A;
		if(err.getVisibility()==View.VISIBLE&&ok){ if(first) retry(); return true; }
		// Key-up events that reach this point are consumed.
		if(!down) return true;
		switch(k){
			case KeyEvent.KEYCODE_DPAD_UP:
			case KeyEvent.KEYCODE_DPAD_DOWN:
				if(live) zap(k==KeyEvent.KEYCODE_DPAD_UP?-1:1);
				else if(first) o.show();
				return true;
			case KeyEvent.KEYCODE_DPAD_LEFT:
			case KeyEvent.KEYCODE_DPAD_RIGHT:
				if(live){
					if(first){ banner.setVisibility(View.GONE); if(k==KeyEvent.KEYCODE_DPAD_LEFT) o.showList(); else o.show(); }
				}else{
					int rc=e.getRepeatCount();
					// Held keys grow the step: ×3 after 6 repeats, ×6 after 20.
					int step=skip*(rc>20?6:rc>6?3:1); // appui maintenu : sauts plus grands
					seekBy(k==KeyEvent.KEYCODE_DPAD_LEFT?-step:step);
					o.peek();
				}
				return true;
			default:
				// OK first skips the intro, then starts the next episode, and otherwise shows the
				// overlay and resumes a paused VOD.
				if(ok&&first&&skipVisible()){ skipIntro(); return true; }
				if(ok&&first&&nextVisible()){ nextPill.setVisibility(View.GONE); next(); return true; }
				if(ok&&first){
					banner.setVisibility(View.GONE);
					if(!live&&exo!=null&&!exo.getPlayWhenReady()) exo.play();
					o.show();
				}
				return true;
		}
	}

	// rang de qualité d'après le nom : 4K 4, FHD 3, HD 2, SD 0, inconnu 1
	static int qRank(String s){
		String n=s==null?"":s.toLowerCase(Locale.ROOT);
		// Checks run from highest to lowest, so a name with both uhd and hd ranks 4; the word
		// boundaries keep hd inside fhd or hdtv from matching the HD rule.
		if(n.matches(".*\\b(4k|uhd|2160p?)\\b.*")) return 4;
		if(n.matches(".*\\b(fhd|1080p?)\\b.*")) return 3;
		if(n.matches(".*\\b(hd|720p?)\\b.*")) return 2;
		if(n.matches(".*\\b(sd|480p?)\\b.*")) return 0;
		return 1;
	}
	// passe à la meilleure source de qualité inférieure à l'actuelle, s'il y en a une
	private boolean lighter(){
		// Needs a live channel in full screen with at least two sources and a known rank for the
		// current one.
		if(urls.size()<2||!live||mini) return false;
		Integer cur=ranks.get(urls.get(Math.min(urlIdx,urls.size()-1)));
		if(cur==null) return false;
		int best=-1, bestRank=-1;
		// Picks the highest rank below the current one: with a current rank of 3 and alternates
		// ranked 2 and 0, the 2 wins.
		for(int i=0;i<urls.size();i++){ Integer r=ranks.get(urls.get(i)); if(r!=null&&r<cur&&r>bestRank){ bestRank=r; best=i; } }
		if(best<0) return false;
		urlIdx=best; chStalls.clear();
		String q=bestRank>=3?"Full HD":bestRank==2?"HD":"qualité réduite";
		Cfg.log("coupures répétées : passage en ".concat(q));
		Tr.toast(act,Tr.t("Coupures répétées : passage en")+" "+q+" "+Tr.t("pour une lecture continue"),Toast.LENGTH_LONG).show();
		final int g=generation;
		// The load is posted, and skipped if another load changed generation before it runs.
		handler.post(() -> { if(g==generation&&visible&&exo!=null) load(0); });
		return true;
	}
	/**
	 * Records each stall in two sliding windows: 3 minutes across channels and 2 minutes for this
	 * channel.
	 */
	private void stalled(){
		long now=System.currentTimeMillis(); stallCount++; stalls.addLast(now);
		while(!stalls.isEmpty()&&now-stalls.peekFirst()>180000) stalls.removeFirst(); // 3 min
		chStalls.addLast(now); while(!chStalls.isEmpty()&&now-chStalls.peekFirst()>120000) chStalls.removeFirst(); // 2 min, pour CETTE chaîne
		Cfg.log("coupure de lecture ("+stalls.size()+" en 3 min) : "+(item!=null?item.optString("name"):""));
		host.js("window.__andPl&&__andPl({t:'perf',k:'stall',ms:1});window.__andPl&&__andPl({t:'cut',why:'stall'})");
		// Three stalls on this channel within 2 minutes first try a lighter source.
		if(chStalls.size()>=3&&lighter()) return; // glissement vers une qualité plus légère
		// Otherwise, three stalls within 3 minutes switch the session to the enlarged buffer and
		// rebuild the player, resuming VOD where it was.
		if(!robust&&stalls.size()>=3&&!mini){
			robust=true; stalls.clear(); if(zapPreloader!=null) zapPreloader.clear();
			Cfg.log("réseau difficile : réserve agrandie pour la suite de la session");
			Tr.toast(act,"Connexion instable : réserve agrandie pour une lecture sans coupure",Toast.LENGTH_LONG).show();
			final long pos=live||exo==null?0:exo.getCurrentPosition();
			handler.post(() -> { if(visible&&exo!=null){ rebuild(useSw); load(pos); } }); // nouveau lecteur avec la réserve agrandie
		}
	}
	/**
	 * Buffering after READY while meant to play in full screen without timeshift counts as a
	 * stall; seeks clear wasReady, so their buffering does not.
	 */
	private void onState(int state){
		if(state==Player.STATE_BUFFERING){ if(bufSince==0) bufSince=System.currentTimeMillis(); if(wasReady&&exo!=null&&exo.getPlayWhenReady()&&visible&&!mini&&timeshift==null) stalled(); }
		else bufSince=0;
		// une coupure ne compte qu'après que la lecture a été prête
		if(state==Player.STATE_READY) wasReady=true; else if(state==Player.STATE_IDLE||state==Player.STATE_ENDED) wasReady=false;
		// Each READY schedules a neighbour preload 2.5 s later.
		if(state==Player.STATE_READY && zapPreOpt && !robust && live && visible && !mini) {
			handler.removeCallbacks(preloadTask);
			handler.postDelayed(preloadTask, 2500);                  // laisse le flux se stabiliser avant de préparer la chaîne voisine
		}
		if(state==Player.STATE_ENDED){
			if(live&&timeshiftOn){ goLive(); return; }   // fin du tampon différé : retour au direct
			if(live){ Cfg.log("flux direct terminé par le serveur");
				host.js("window.__andPl&&__andPl({t:'cut',why:'end'})");
				recover("fin du flux"); }                              // direct : la fin de flux est une coupure, on relance
			else { report(true);
				// VOD end sends a forced final position report and an ended event carrying the
				// item URL.
				try{ JSONObject ev=new JSONObject(); ev.put("t","ended"); ev.put("url",item.optString("url")); host.js("window.__andPl&&__andPl("+ev+")"); }catch(Exception ignore){} }
		}
	}

	/**
	 * Error handling order: decoder fallback, preview fallback, live-window resync, HTTP source
	 * switch, offline wait, then recover.
	 */
	private void onError(PlaybackException pe){
		if(decoderFallback(pe)) return;
		if(mini&&!visible){ if(urlIdx+1<urls.size()){ urlIdx++; load(0);} else { root.setAlpha(0); host.js("window.__andEmit&&__andEmit('preview','error')"); } return; } // aperçu : source suivante, sinon échec signalé à la grille
		Throwable c=pe.getCause(); int code=0;
		// Walks the cause chain for an HTTP status; code stays 0 for errors that are not HTTP.
		while(c!=null){ if(c instanceof HttpDataSource.InvalidResponseCodeException){ code=((HttpDataSource.InvalidResponseCodeException)c).responseCode; break; } c=c.getCause(); }
		Cfg.log("lecteur erreur "+pe.getErrorCodeName()+(code>0?" HTTP "+code:""));
		// Falling behind the live window is resynced at the default position without counting a
		// failure.
		if(pe.errorCode==PlaybackException.ERROR_CODE_BEHIND_LIVE_WINDOW && exo!=null){ exo.seekToDefaultPosition(); exo.prepare(); return; }
		String reason=""; // la cause, en français, pour le message d'erreur
		// The reason text only feeds the error message; it follows the HTTP code first, then the
		// decoder error codes.
		if(code==401||code==403) reason="accès refusé (identifiants, abonnement expiré ou trop de connexions)";
		else if(code==404) reason="contenu introuvable chez le fournisseur";
		else if(code==429||code==458||code==884) reason="trop de connexions simultanées";
		else if(code>=500) reason="serveur du fournisseur indisponible";
		else if(pe.errorCode==PlaybackException.ERROR_CODE_DECODER_INIT_FAILED||pe.errorCode==PlaybackException.ERROR_CODE_DECODING_FORMAT_UNSUPPORTED||pe.errorCode==PlaybackException.ERROR_CODE_DECODING_FORMAT_EXCEEDS_CAPABILITIES) reason="format vidéo non pris en charge par cet appareil";
		// HTTP 401, 403, 404 and 5xx move to the next source after 300 ms, counting fails, so each
		// source is tried at most once here.
		if((code==404||code==403||code==401||code>=500) && urls.size()>1 && fails<urls.size()){ // erreur HTTP : source suivante
			// Example: with 3 sources, urlIdx 2 wraps to 0.
			urlIdx=(urlIdx+1)%urls.size(); fails++;
			if(code!=0) Tr.toast(act,"Flux de secours",Toast.LENGTH_SHORT).show();
			final int g=generation; final long pos=live||exo==null?0:exo.getCurrentPosition();
			handler.postDelayed(() -> { if(g==generation&&visible&&exo!=null) load(pos); },300); return;
		}
		if(!online()){        // hors ligne : le NetworkCallback relance seul au retour du réseau
			offline=true; err.setText(Tr.t("Connexion Internet perdue")+"\n"+Tr.t("Reprise automatique dès le retour du réseau…")); err.setVisibility(View.VISIBLE); return;
		}
		recover(reason);
	}

	/**
	 * Counts as online when the connectivity service is missing or when the check throws; no
	 * active network means offline.
	 */
	private boolean online(){ try{ ConnectivityManager cm=(ConnectivityManager)act.getSystemService(Context.CONNECTIVITY_SERVICE); if(cm==null) return true; NetworkInfo ni=cm.getActiveNetworkInfo();
			return ni!=null&&ni.isConnected(); }catch(Throwable e){ return true; } }      // dans le doute, on se croit en ligne

	/**
	 * Registers at most one callback, which netWatch(false) removes; start() turns watching on and
	 * release() turns it off.
	 */
	void netWatch(boolean on){
		try{
			ConnectivityManager cm=(ConnectivityManager)act.getSystemService(Context.CONNECTIVITY_SERVICE);
			if(cm==null) return;
			if(!on){ if(netCb!=null){ cm.unregisterNetworkCallback(netCb); netCb=null; } return; }
			if(netCb!=null) return;
			netCb=new ConnectivityManager.NetworkCallback(){ @Override public void onAvailable(Network nw){ handler.postDelayed(() -> { // laisse le réseau s'établir avant de relancer
				// Only playback that onError marked offline is resumed; other network changes are
				// ignored.
				if(offline&&exo!=null&&item!=null&&visible){ offline=false; fails=0; err.setVisibility(View.GONE); Cfg.log("réseau rétabli : reprise de la lecture"); Tr.toast(act,"Réseau rétabli : reprise de la lecture",Toast.LENGTH_SHORT).show();
					// reprise 3 s avant le point de coupure ; direct : au direct
					load(live?0:Math.max(0,exo.getCurrentPosition()-3000));
				} },1500); }
				// onLost arrives off the main thread, so the check is posted to it.
				@Override public void onLost(Network nw){ handler.post(() -> { if(!online()) offline=true; }); } };
			cm.registerNetworkCallback(new NetworkRequest.Builder().addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET).build(), netCb);
		}catch(Throwable t){ Cfg.log("surveillance du réseau indisponible : "+t); }
	}
	// relance après erreur, avec une attente croissante ; source de secours tous les 3 échecs
	private void recover(String why){
		if(exo==null||item==null) return;
		if(why.length()>0) lastWhy=why;
		fails++;
		int limit=live?6:5;
		// Every third failure moves to the next source when there are several.
		if(fails%3==0 && urls.size()>1){
			urlIdx=(urlIdx+1)%urls.size(); Tr.toast(act,"Flux de secours",Toast.LENGTH_SHORT).show();
		}
		if(!live&&fails>limit){ err.setText(Tr.t("Lecture impossible")+(lastWhy.length()>0?" : "+Tr.t(lastWhy):"")+"\n\n"+Tr.t("OK / toucher : réessayer · Retour : fermer")); err.setVisibility(View.VISIBLE); return; }   // film/épisode : on s'arrête et on laisse réessayer
		if(live&&fails>limit) { err.setText(Tr.t("Flux indisponible")+(lastWhy.length()>0?" : "+Tr.t(lastWhy):"")+"\n"+Tr.t("Nouvelle tentative automatique…")); err.setVisibility(View.VISIBLE); } // direct : on continue d'essayer
		// VOD resumes from the current position, live from the edge.
		final long pos=live?0:exo.getCurrentPosition();
		// The retry runs only if no load, close or zap changed generation meanwhile; for example,
		// the 6th failure would wait 16 s but is capped at 8 s.
		final int g=generation;
		handler.postDelayed(() -> { if(g==generation&&visible&&exo!=null) load(pos); }, Math.min(500L*(1<<Math.min(5,Math.max(0,fails-1))),live&&fails>limit?15000:8000)); // 0,5 / 1 / 2 / 4 / 8 s, jusqu'à 15 s en direct après la limite
	}
	/**
	 * A manual retry from the error box restarts the failure count.
	 */
	private void retry(){ fails=0; err.setVisibility(View.GONE); load(live?0:exo.getCurrentPosition()); }
}
