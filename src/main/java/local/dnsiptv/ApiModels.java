/*
 * Thin static wrappers around newer Android platform APIs: each non-empty method passes its
 * arguments unchanged to a single platform constructor, setter or call and returns the result. The
 * methods named prepare and reservedN have empty bodies and do nothing. Other classes call these
 * wrappers instead of the platform APIs. Bio calls prepare and then newBiometricPromptBuilder, and
 * Caps uses checkPermission. Nothing here checks the SDK level, so each caller must do its own
 * version check before calling.
 */
package local.dnsiptv;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.PictureInPictureParams;
import android.content.Context;
import android.hardware.biometrics.BiometricPrompt;
import android.media.audiofx.DynamicsProcessing;
import android.security.keystore.KeyGenParameterSpec;
import android.view.WindowManager;

/**
 * Appels aux API récentes d'Android, isolés dans des méthodes à part ; les méthodes vides n'ont
 * aucun effet.
 */
public final class ApiModels {
    /**
     * Bio.ask calls this just before building its prompt; with an empty body that call changes
     * nothing.
     */
    public static void prepare() {}
    public static void reserved1() {}
    /**
     * Only the field on the given params object is written; nothing is applied to a window here.
     */
    public static void setPreferredDisplayModeId(WindowManager.LayoutParams l, int id) {
        l.preferredDisplayModeId = id;
    }
    public static void reserved2() {}
    /**
     * The mode value is written without any range check.
     */
    public static void setLayoutInDisplayCutoutMode(android.view.WindowManager.LayoutParams l, int m) {
        l.layoutInDisplayCutoutMode = m;
    }
    public static void reserved3() {}
    /**
     * Returns PackageManager.PERMISSION_GRANTED or PERMISSION_DENIED. Caps.get compares the result
     * with PERMISSION_GRANTED for POST_NOTIFICATIONS, and only on SDK 33 and above.
     */
    public static int checkPermission(MainActivity a, String perm) {
        return a.checkSelfPermission(perm);
    }
    /**
     * Returns at once. The result arrives later through the activity's onRequestPermissionsResult
     * with the same request code.
     */
    public static void requestPermissions(MainActivity a, String[] perms, int code) {
        a.requestPermissions(perms, code);
    }
    public static void reserved4() {}
    public static void reserved5() {}
    /**
     * The three-argument startForeground passes the foreground service type through unchanged.
     */
    public static void startPlayForeground(PlayService s, int id, Notification n, int type) {
        s.startForeground(id, n, type);
    }
    public static void stopRecForeground(RecService s, int flags) {
        s.stopForeground(flags);
    }
    public static void startRecForeground(RecService s, int id, Notification n, int type) {
        s.startForeground(id, n, type);
    }

    /**
     * The channel-based constructor. On Android 8 and above, a notification whose channel id was
     * never registered is not shown.
     */
    public static Notification.Builder newNotificationBuilder(Context c, String channelId) {
        return new Notification.Builder(c, channelId);
    }

    public static void reserved6() {}
    public static NotificationChannel newNotificationChannel(String id, CharSequence name, int importance) {
        return new NotificationChannel(id, name, importance);
    }

    public static PictureInPictureParams.Builder newPictureInPictureParamsBuilder() {
        return new PictureInPictureParams.Builder();
    }

    /**
     * The returned boolean reports whether the activity actually entered picture-in-picture.
     */
    public static boolean enterPictureInPictureMode(MainActivity a, PictureInPictureParams p) {
        return a.enterPictureInPictureMode(p);
    }

    public static void reserved8() {}
    public static void reserved7() {}

    /**
     * Bio.ask sets a title and a negative button before build(), which BiometricPrompt requires.
     */
    public static BiometricPrompt.Builder newBiometricPromptBuilder(Context c) {
        return new BiometricPrompt.Builder(c);
    }

    public static void reserved9() {}

    public static DynamicsProcessing.Config.Builder newDynamicsProcessingConfigBuilder(int variant, int channelCount, boolean pre, int preBands, boolean mbc, int mbcBands, boolean post, int postBands, boolean limiter) {
        return new DynamicsProcessing.Config.Builder(variant, channelCount, pre, preBands, mbc, mbcBands, post, postBands, limiter);
    }

    public static DynamicsProcessing.Eq newEq(boolean inUse, boolean enabled, int bands) {
        return new DynamicsProcessing.Eq(inUse, enabled, bands);
    }

    public static DynamicsProcessing.EqBand newEqBand(boolean enabled, float cutoff, float gain) {
        return new DynamicsProcessing.EqBand(enabled, cutoff, gain);
    }

    public static DynamicsProcessing.Limiter newLimiter(boolean inUse, boolean enabled, int link, float attack, float release, float ratio, float threshold, float post) {
        return new DynamicsProcessing.Limiter(inUse, enabled, link, attack, release, ratio, threshold, post);
    }

    public static DynamicsProcessing.MbcBand newMbcBand(boolean enabled, float cutoffFrequency, float attackTime, float releaseTime, float ratio, float threshold, float kneeWidth, float noiseGateThreshold, float expanderRatio, float preGain, float postGain) {
        return new DynamicsProcessing.MbcBand(enabled, cutoffFrequency, attackTime, releaseTime, ratio, threshold, kneeWidth, noiseGateThreshold, expanderRatio, preGain, postGain);
    }

    public static DynamicsProcessing newDynamicsProcessing(int priority, int audioSession, DynamicsProcessing.Config config) {
        return new DynamicsProcessing(priority, audioSession, config);
    }

    /**
     * purposes is a bit mask of KeyProperties.PURPOSE_* flags, passed unchanged.
     */
    public static KeyGenParameterSpec.Builder newKeyGenParameterSpecBuilder(String alias, int purposes) {
        return new KeyGenParameterSpec.Builder(alias, purposes);
    }
}
