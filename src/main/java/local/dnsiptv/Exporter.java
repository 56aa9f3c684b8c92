package local.dnsiptv;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Sauvegardes : export d'un texte vers Téléchargements (Android 10+) puis
 * proposition de partage du fichier.
 */
final class Exporter {
    private Exporter() {
    }

    /**
     * Écrit le texte dans Téléchargements/DNS TV via MediaStore (Android 10+),
     * puis propose toujours le partage d'une copie placée dans le cache.
     * Retourne le chemin affichable, ou « partagé » si l'écriture dans
     * Téléchargements n'a pas eu lieu.
     */
    static Object save(Activity a, String name, String body, String mime) throws Exception {
        name = name.replaceAll("[\\\\/:*?\"<>|]", "_");
        byte[] data = body.getBytes(StandardCharsets.UTF_8);
        String shown = "";
        // Téléchargements via MediaStore : aucune permission sur Android 10+
        if (Build.VERSION.SDK_INT >= 29) {
            try {
                ContentValues cv = new ContentValues();
                cv.put(MediaStore.Downloads.DISPLAY_NAME, name);
                cv.put(MediaStore.Downloads.MIME_TYPE, mime);
                cv.put(MediaStore.Downloads.RELATIVE_PATH, "Download/DNS TV");
                Uri u = a.getContentResolver().insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, cv);
                if (u != null) {
                    try (OutputStream os = a.getContentResolver().openOutputStream(u)) {
                        if (os != null) os.write(data);
                    }
                    shown = "Téléchargements/DNS TV/" + name;
                }
            } catch (Exception e) {
                Cfg.log("export : " + e);
            }
        }
        File dir = new File(a.getCacheDir(), "exports");
        dir.mkdirs();
        File f = new File(dir, name);
        try (FileOutputStream os = new FileOutputStream(f)) {
            os.write(data);
        }
        Uri uri = FileProvider.getUriForFile(a, a.getPackageName() + ".files", f);
        a.runOnUiThread(() -> {
            try {
                a.startActivity(Intent.createChooser(new Intent(Intent.ACTION_SEND)
                        .setType(mime).putExtra(Intent.EXTRA_STREAM, uri)
                        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION), Tr.t("Envoyer le fichier")));
            } catch (Exception ignored) {
            }
        });
        return shown.isEmpty() ? "partagé" : shown;
    }
}
