package local.dnsiptv;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.hardware.biometrics.BiometricPrompt;
import android.os.Build;
import android.os.CancellationSignal;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Déverrouillage biométrique (empreinte / visage / iris) via {@link BiometricPrompt}, le PIN
 *  restant le recours. */
final class Bio {
  private Bio() {}

  /** Vrai si l'appareil sait lire une empreinte, un visage ou un iris (Android 9 et plus). */
  static boolean available(Activity a) {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) return false;
    PackageManager pm = a.getPackageManager();
    if (pm.hasSystemFeature(PackageManager.FEATURE_FINGERPRINT)) return true;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
      return pm.hasSystemFeature(PackageManager.FEATURE_FACE)
          || pm.hasSystemFeature(PackageManager.FEATURE_IRIS);
    return false;
  }

  /** Demande la biométrie ; bloque le thread appelant jusqu'à succès, erreur, annulation ou 90 s.
   *  Le bouton de repli « Code PIN » termine l'attente (retourne false) pour passer au PIN.
   *  Retourne false sans invite si la biométrie n'est pas disponible. */
  static boolean ask(final Activity a, final String title) throws Exception {
    if (!available(a)) return false;
    final CountDownLatch latch = new CountDownLatch(1);
    final boolean[] ok = {false};
    final CancellationSignal cancel = new CancellationSignal();
    a.runOnUiThread(() -> {
      try {
        ApiModels.prepare();
        BiometricPrompt prompt = ApiModels.newBiometricPromptBuilder(a)
            .setTitle(title == null || title.isEmpty() ? "DNS TV" : title)
            .setDescription(Tr.t("Contrôle parental"))
            .setNegativeButton(Tr.t("Code PIN"), a.getMainExecutor(),
                (d, w) -> latch.countDown())
            .build();
        prompt.authenticate(cancel, a.getMainExecutor(), new BiometricPrompt.AuthenticationCallback() {
          @Override public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult r) { ok[0] = true; latch.countDown(); }
          @Override public void onAuthenticationError(int c, CharSequence s) { latch.countDown(); }
        });
      } catch (Throwable t) { latch.countDown(); }
    });
    if (!latch.await(90, java.util.concurrent.TimeUnit.SECONDS)) cancel.cancel(); // invite refermée : un succès tardif serait perdu
    return ok[0];
  }
}
