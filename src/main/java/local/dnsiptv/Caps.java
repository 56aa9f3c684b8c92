/*
 * Builds a JSON report of what the device can do, read from the package manager, media codec list,
 * display, memory, storage and network services. Keys are filled one after another. An exception
 * stops the filling, and its message is stored under "error" next to the keys already written. Two
 * helpers scan the regular codec list: one counts hardware decoders only, and the other counts any
 * decoder. takeCrash hands back the stored crash report and clears it.
 */
package local.dnsiptv;

import android.Manifest;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.os.StatFs;
import android.view.Display;

import org.json.JSONObject;

/** Collecte les capacités et caractéristiques du téléphone (aucun secret : seulement ce que l'app
 *  peut faire). Aussi : récupération du rapport de plantage. */
final class Caps {
  private Caps() {}

  /**
   * Each key is written only when its source can be read: display and network keys depend on the
   * SDK level and on available services. Callers must allow for missing keys.
   */
  static JSONObject get(MainActivity a) {
    JSONObject o = new JSONObject();
    try {
      PackageManager pm = a.getPackageManager();
      // "tv" is always written as the constant false here.
      o.put("tv", false);
      o.put("sdk", Build.VERSION.SDK_INT);
      o.put("model", Build.MANUFACTURER + " " + Build.MODEL);
      o.put("version", pm.getPackageInfo(a.getPackageName(), 0).versionName);
      boolean gms = Drive.playServices(a);
      o.put("playServices", gms);
      // "cast" copies the Play services result and has no check of its own.
      o.put("cast", gms);
      o.put("voice", new Intent(android.speech.RecognizerIntent.ACTION_RECOGNIZE_SPEECH).resolveActivity(pm) != null);
      o.put("watchNext", WatchNext.supported(a));
      o.put("pip", Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && pm.hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE));
      // Below API 33, posting notifications needs no runtime permission, so the value is true.
      // From 33 on, it reflects the current grant.
      o.put("notif", Build.VERSION.SDK_INT < 33 || ApiModels.checkPermission(a, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED);
      o.put("keystore", Sec.available());
      // Video formats count only hardware decoders, while AC3/EAC3 further down accept software
      // decoders too.
      o.put("avc", hasHardwareCodec(MediaFormat.MIMETYPE_VIDEO_AVC));
      o.put("hevc", hasHardwareCodec(MediaFormat.MIMETYPE_VIDEO_HEVC));
      o.put("vp9", hasHardwareCodec(MediaFormat.MIMETYPE_VIDEO_VP9));
      o.put("av1", hasHardwareCodec(MediaFormat.MIMETYPE_VIDEO_AV1));
      o.put("ac3", hasDecoder(MediaFormat.MIMETYPE_AUDIO_AC3));
      o.put("eac3", hasDecoder(MediaFormat.MIMETYPE_AUDIO_EAC3));
      Display d = a.getWindowManager().getDefaultDisplay();
      // Below API 23 there is no mode, so dispW, dispH and hz are left out entirely.
      Display.Mode m = Build.VERSION.SDK_INT >= 23 ? d.getMode() : null;
      if (m != null) {
        o.put("dispW", m.getPhysicalWidth());
        o.put("dispH", m.getPhysicalHeight());
        // The refresh rate is rounded to an integer; for example, 59.94 Hz becomes 60.
        o.put("hz", Math.round(m.getRefreshRate()));
      }
      // false below API 24, when there are no HDR capabilities, or when the list of supported
      // types is empty.
      o.put("hdr", Build.VERSION.SDK_INT >= 24 && d.getHdrCapabilities() != null && d.getHdrCapabilities().getSupportedHdrTypes().length > 0);
      ActivityManager am = (ActivityManager) a.getSystemService(Context.ACTIVITY_SERVICE);
      ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
      am.getMemoryInfo(mi);
      // Integer division of bytes by 1,048,576 gives MiB; for example, 3,221,225,472 bytes becomes
      // 3072.
      o.put("ramMB", mi.totalMem / (1024 * 1024));
      o.put("lowRam", am.isLowRamDevice());
      // Free space on the filesystem that holds the app's files directory, truncated to whole MiB.
      o.put("freeMB", new android.os.StatFs(a.getFilesDir().getAbsolutePath()).getAvailableBytes() / (1024 * 1024));
      ConnectivityManager cm = (ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE);
      String net = "aucun";
      // "aucun" stays when there is no manager, the SDK is below 23, or no network is active.
      if (cm != null && Build.VERSION.SDK_INT >= 23 && cm.getActiveNetwork() != null) {
        NetworkCapabilities cap = cm.getNetworkCapabilities(cm.getActiveNetwork());
        if (cap != null) {
          // Ethernet is tested first, then Wi-Fi, then cellular, so a network with several
          // transports reports the first one that matches.
          net = cap.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) ? "câble"
              : cap.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ? "Wi-Fi"
              : cap.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ? "données mobiles" : "autre";
          // Integer division truncates; for example, 25,500 kbps becomes 25.
          o.put("downMbps", cap.getLinkDownstreamBandwidthKbps() / 1000);
        }
      }
      o.put("net", net);
      o.put("proxy", Cfg.str("proxyMode"));
    } catch (Exception e) { try { o.put("error", String.valueOf(e.getMessage())); } catch (Exception x) {} }
    return o;
  }

  /** Un décodeur MATÉRIEL (pas un codec logiciel d'AOSP/Google) sait décoder ce type. */
  private static boolean hasHardwareCodec(String mime) {
    try {
      for (MediaCodecInfo c : new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos()) {
        if (c.isEncoder()) continue;
        // From API 29 the codec's own software-only flag decides. Earlier versions fall back to a
        // case-sensitive check of the name prefix.
        boolean hw = Build.VERSION.SDK_INT >= 29 ? !c.isSoftwareOnly()
            : !(c.getName().startsWith("OMX.google.") || c.getName().startsWith("c2.android."));
        if (!hw) continue;
        // MIME types are compared without regard to case, and the first hardware match ends the
        // search.
        for (String t : c.getSupportedTypes()) if (t.equalsIgnoreCase(mime)) return true;
      }
    } catch (Exception ignored) {}
    // Also reached when building the codec list throws, so an error reads as "not supported".
    return false;
  }

  /**
   * Same scan as hasHardwareCodec, but software decoders count too.
   */
  private static boolean hasDecoder(String mime) {
    try {
      for (MediaCodecInfo c : new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos()) {
        if (c.isEncoder()) continue;
        for (String t : c.getSupportedTypes()) if (t.equalsIgnoreCase(mime)) return true;
      }
    } catch (Exception ignored) {}
    return false;
  }

  /** Rapport du dernier PLANTAGE enregistré, ou {@code null} s'il n'y en a pas. Il est effacé en
   *  même temps pour n'être remis qu'UNE fois. */
  static JSONObject takeCrash() {
    String s = Cfg.str("lastCrash");
    // An empty stored string means no crash report is waiting.
    if (s.isEmpty()) return null;
    // The report is cleared and saved before parsing, so even malformed text is handed out only
    // once.
    Cfg.put("lastCrash", "");
    Cfg.save();
    // Text that does not parse as JSON gives null, the same result as when no report exists.
    try { return new JSONObject(s); } catch (Exception e) { return null; }
  }
}
