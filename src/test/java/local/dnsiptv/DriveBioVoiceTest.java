package local.dnsiptv;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.biometrics.BiometricPrompt;
import android.speech.RecognizerIntent;

import java.io.File;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.FutureTask;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowToast;

import standin.DriveServer;
import standin.HostMap;

/** Jobs 18 (Google Drive), 22 (biométrie), 23 (recherche vocale). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = JsLog.class)
public class DriveBioVoiceTest {
    /**
     * Serves the Drive API from the files in dir; end() stops it after each test.
     */
    DriveServer ds = new DriveServer();
    int port;
    File dir;
    MainActivity a;
    Bridge b;

    @After public void end() { ds.stop(); }


    /** Nouveau processus : les statiques de Drive repartent de zéro. */
    void start() throws Exception {
        // These statics outlive an activity and persist from one test to the next, so they are
        // nulled to make every start() look like a fresh process, including the second start() in
        // consentementApresRedemarrage.
        for (String f : new String[]{"token", "fileId", "pendL", "pendErr"}) {
            Field x = Drive.class.getDeclaredField(f);
            x.setAccessible(true); x.set(null, null);
        }
        // dir is null only on the first call in a test; the port returned by ds.start is kept for
        // status() and registered with HostMap.
        if (dir == null) { dir = Files.createTempDirectory("drive").toFile(); HostMap.install(port = ds.start(dir), 0); }
        a = Harness.start().get();
        b = Harness.bridge(a);
    }

    FutureTask<String> connecting() throws Exception {
        // gConnect blocks until consent ends, so it runs on its own thread. The wait ends once the
        // activity has launched an IntentSender request carrying Drive.REQ.
        FutureTask<String> t = Harness.bg(b::gConnect);
        Harness.until(() -> shadowOf(a).getLastIntentSenderRequest() != null);
        assertEquals(Drive.REQ, shadowOf(a).getLastIntentSenderRequest().requestCode);
        return t;
    }

    JSONObject connect(boolean ok) throws Exception {
        FutureTask<String> t = connecting();
        // Code 9 is handed back to the activity: RESULT_OK with an empty Intent grants consent,
        // and RESULT_CANCELED with null refuses it.
        a.onActivityResult(9, ok ? Activity.RESULT_OK : Activity.RESULT_CANCELED, ok ? new Intent() : null);
        Harness.until(t::isDone);
        return new JSONObject(t.get());
    }

    /**
     * Token stored under "gms-auth"; null when no account is signed in.
     */
    String token() { return a.getSharedPreferences("gms-auth", 0).getString("token", null); }

    int status(String tok) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/drive/v3/about").openConnection();
        c.setRequestProperty("Authorization", "Bearer " + tok);
        return c.getResponseCode();
    }

    /** Fichier déposé dans l'appDataFolder du remplaçant (contenu, nom, date de création). */
    void remote(String id, String name, long t, String text) throws Exception {
        // A remote file is two local files: the content under its id, and id.meta holding its name
        // and creation time t.
        Files.write(new File(dir, id).toPath(), text.getBytes("UTF-8"));
        Files.write(new File(dir, id + ".meta").toPath(), new JSONObject().put("name", name).put("t", t).toString().getBytes("UTF-8"));
    }

    @Test public void googleDrive() throws Exception {
        start();
        assertEquals("{\"ok\":true,\"email\":\"test@example.com\"}", connect(true).toString());
        JSONObject s = new JSONObject(b.gStatus());
        assertEquals("true test@example.com Test false", s.get("signedIn") + " " + s.get("email") + " " + s.get("name") + " " + s.get("need"));
        assertEquals("Test", b.gName());
        assertEquals("true", Harness.off(() -> b.gWrite("{\"fav\":[1]}")));
        assertEquals("{\"fav\":[1]}", Harness.off(b::gRead));
        // Empties the remote side; gWrite and gRead must still work after the sync file has
        // vanished.
        for (File f : dir.listFiles()) f.delete();
        assertEquals("true", Harness.off(() -> b.gWrite("v2")));
        assertEquals("v2", Harness.off(b::gRead));
        // Six backups are written but only four are listed, newest first. Index 0 is "copie 6" and
        // index 3 is "copie 3".
        for (int i = 1; i <= 6; i++) { String t = "copie " + i; assertEquals("true", Harness.off(() -> b.gBackupPut(t))); }
        JSONArray l = new JSONArray(Harness.off(b::gBackups));
        assertEquals(4, l.length());
        assertEquals("copie 6", Harness.off(() -> b.gBackupGet(l.getJSONObject(0).getString("id"))));
        assertEquals("copie 3", Harness.off(() -> b.gBackupGet(l.getJSONObject(3).getString("id"))));
        // The ten files are five remote files (the sync file plus four backups), each with its
        // .meta. The two oldest backups were deleted on the server.
        assertEquals(10, dir.list().length);
        String tok = token();
        b.gOff();
        assertFalse(new JSONObject(b.gStatus()).getBoolean("signedIn"));
        Harness.until(() -> { try { return status(tok) == 401; } catch (Exception e) { return false; } });
        assertTrue(Harness.off(b::gRead).contains("compte Google non connecté"));
        // Reconnecting after gOff returns the same account but stores a new token.
        assertEquals("test@example.com", new JSONObject(Harness.off(b::gConnect)).getString("email"));   // jeton neuf
        assertNotEquals(tok, token());
    }

    /** Consentement refusé ; le plus ancien fichier de synchro est lu ; élagage des copies ; jeton expiré renouvelé. */
    @Test public void driveRegles() throws Exception {
        start();
        assertEquals("connexion annulée", connect(false).getString("error"));
        assertTrue(connect(true).getBoolean("ok"));
        // Two files share the sync name. gRead must return the one with the oldest t (s1,
        // "vieux"). autre.json is never touched.
        remote("s2", "dns-iptv-sync.json", 2000, "neuf");
        remote("s1", "dns-iptv-sync.json", 1000, "vieux");
        remote("x", "autre.json", 1, "{}");
        // Five backups b1..b5 with times 101..105, named Drive.BK plus a date.
        for (int i = 1; i <= 5; i++) remote("b" + i, Drive.BK + "2020-01-0" + i + ".json", 100 + i, "c" + i);
        assertEquals("vieux", Harness.off(b::gRead));
        assertEquals("true", Harness.off(() -> b.gBackupPut("neuve")));
        JSONArray l = new JSONArray(Harness.off(b::gBackups));
        assertEquals("neuve", Harness.off(() -> b.gBackupGet(l.getJSONObject(0).getString("id"))));
        // After "neuve" is added, four backups remain: neuve, b5, b4, b3. b1 and b2 are deleted;
        // s1, s2 and x stay.
        assertEquals("b5 b4 b3", l.getJSONObject(1).get("id") + " " + l.getJSONObject(2).get("id") + " " + l.getJSONObject(3).get("id"));
        assertEquals(Arrays.asList(false, false, true, true, true), Arrays.asList(new File(dir, "b1").exists(),
                new File(dir, "b2").exists(), new File(dir, "s1").exists(), new File(dir, "s2").exists(), new File(dir, "x").exists()));
        // An id that climbs out of the folder is refused with "copie inconnue" without any wait.
        assertEquals("copie inconnue", new JSONObject(b.gBackupGet("../x")).getString("error"));
        String old = token();
        ds.expire(old);
        assertEquals("true", Harness.off(() -> b.gWrite("maj")));
        assertNotEquals(old, token());
        assertEquals("maj", new String(Files.readAllBytes(new File(dir, "s1").toPath()), "UTF-8"));
    }

    /** Consentement terminé après un redémarrage : l'adresse est retrouvée et la page prévenue. */
    @Test public void consentementApresRedemarrage() throws Exception {
        start();
        // Abandoning the waiting call leaves a gPending timestamp in Cfg.
        connecting().cancel(true);
        assertTrue(Cfg.get().optLong("gPending") > 0);
        // The restart clears the Drive and Cfg statics. Once the activity is up, gPending reads 0.
        start();
        assertEquals(0, Cfg.get().optLong("gPending"));
        a.onActivityResult(9, Activity.RESULT_OK, new Intent());
        // With no caller left waiting, the consent result reaches the page as a g:connected event.
        Harness.until(() -> JsLog.JS.contains("window.__andEmit&&__andEmit(\"g:connected\",{\"ok\":true,\"email\":\"test@example.com\"})"));
        JSONObject s = new JSONObject(b.gStatus());
        assertEquals("true test@example.com", s.get("signedIn") + " " + s.get("email"));
    }

    @Test public void biometrie() throws Exception {
        start();
        // Without the fingerprint feature, bio returns false and no prompt is shown.
        assertFalse(Harness.off(() -> b.bio("x")));
        assertNull(ShadowBiometricPrompt.getCurrentPrompt());
        shadowOf(a.getPackageManager()).setSystemFeature(PackageManager.FEATURE_FINGERPRINT, true);
        // p keeps the previous prompt, so each round waits for a new prompt instance rather than
        // the old one.
        BiometricPrompt[] p = {null};
        for (int k = 0; k < 3; k++) {
            // Round 0 uses a custom title; the empty title in rounds 1 and 2 must fall back to
            // "DNS TV". The negative button always reads "Code PIN".
            String ti = k == 0 ? "Contrôle" : "";
            FutureTask<Boolean> t = Harness.bg(() -> b.bio(ti));
            BiometricPrompt was = p[0];
            Harness.until(() -> (p[0] = ShadowBiometricPrompt.getCurrentPrompt()) != null && p[0] != was);
            assertEquals((k == 0 ? "Contrôle" : "DNS TV") + " Code PIN", p[0].getTitle() + " " + p[0].getNegativeButtonText());
            // Round 0 succeeds and yields true; round 1 fails with lockout and round 2 presses the
            // negative button, both yielding false.
            if (k == 0) ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
            else if (k == 1) ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_LOCKOUT, "trop d'essais");
            else {
                // The negative button is pressed by reading its listener from the prompt's private
                // mNegativeButtonInfo and calling it with BUTTON_NEGATIVE.
                Field f = BiometricPrompt.class.getDeclaredField("mNegativeButtonInfo");
                f.setAccessible(true);
                Object bi = f.get(p[0]);
                f = bi.getClass().getDeclaredField("listener");
                f.setAccessible(true);
                ((DialogInterface.OnClickListener) f.get(bi)).onClick(null, DialogInterface.BUTTON_NEGATIVE);
            }
            Harness.until(t::isDone);
            assertEquals(k == 0, t.get());
        }
    }

    @Test public void rechercheVocale() throws Exception {
        start();
        b.voice();
        ShadowActivity.IntentForResult r = shadowOf(a).getNextStartedActivityForResult();
        // voice() starts speech recognition with request code 11.
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH + " 11", r.intent.getAction() + " " + r.requestCode);
        // Only the first result is sent to the page, with its quotes escaped as a JSON string.
        a.onActivityResult(11, Activity.RESULT_OK, new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS,
                new ArrayList<>(Arrays.asList("chaîne \"météo\"", "chaine meteo"))));
        assertTrue(JsLog.JS.contains("window.__andEmit&&__andEmit(\"voice\",\"chaîne \\\"météo\\\"\")"));
        // A cancelled recognition emits null as the last script.
        a.onActivityResult(11, Activity.RESULT_CANCELED, null);
        assertEquals("window.__andEmit&&__andEmit(\"voice\",null)", JsLog.JS.get(JsLog.JS.size() - 1));
        // The shadow now refuses intents that no activity resolves, so voice() must show the
        // "unavailable" toast.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        b.voice();
        assertEquals("Reconnaissance vocale indisponible", ShadowToast.getTextOfLatestToast());
    }
}
