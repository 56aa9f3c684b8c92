/*
 * Obtains an OAuth access token for a Google account through the Play services Identity
 * authorization client, caches it in static fields, and uses it in plain HttpURLConnection calls
 * to the Drive v3 REST API on the account's appDataFolder space. Asynchronous authorization
 * results become blocking calls: each caller creates a CountDownLatch and a one-slot error array,
 * request or onResult fills the array and counts the latch down, and the caller waits off the UI
 * thread. connect runs the interactive consent; tok and withTok reuse the token silently and retry
 * once after a 401. Account state (gdrive, gEmail, gName, gLast, gPending) lives in Cfg, and
 * gPending lets resumeLost finish a consent whose waiting caller is gone. read and write maintain
 * a single sync file, while backupPut uploads dated copies and prunes the older ones.
 */
package local.dnsiptv;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.api.identity.AuthorizationRequest;
import com.google.android.gms.auth.api.identity.AuthorizationResult;
import com.google.android.gms.auth.api.identity.Identity;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Scope;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

// Google Drive : autorisation OAuth 2.0 via Google Play services et synchronisation du fichier
// de réglages dans "appDataFolder" (dossier privé de l'application, portée "drive.appdata"),
// avec des copies de secours datées.
final class Drive {

    private Drive() {}

    /**
     * Set by playServices. status reuses it when it calls playServices(null).
     */
    static Context ctx;                  // application context (nécessaire à GoogleApiAvailability)

    private static final String APPDATA = "https://www.googleapis.com/auth/drive.appdata";
    private static final String FILE = "dns-iptv-sync.json";

    /**
     * Volatile because it is written from Play services callbacks on the UI thread and read by
     * threads blocked on latches.
     */
    private static volatile String token;          // jeton Google (à réobtenir si expiré)
    /**
     * Set whenever setToken runs, even with a null token. tok compares it against 45 minutes.
     */
    private static volatile long tokenAt;
    /**
     * Cleared by connect, off and any 404, so that the next findId queries Drive again.
     */
    private static volatile String fileId;         // cache de l'ID du fichier synchronisé (null = non résolu)

    /**
     * Non-null only while an interactive consent intent is outstanding. onResult takes these two
     * and clears them.
     */
    private static CountDownLatch pendL;           // attente d'un consentement interactif en cours
    private static String[] pendErr;
    static final int REQ = 9;                      // code de requête du consentement Drive
    private static volatile boolean needAuth;      // vrai quand un consentement interactif est requis
    // gPending = horodatage du départ du consentement interactif (0 quand rien n'est en cours).

    private interface Call { String run(String tok) throws Exception; }

    /**
     * Carries the HTTP status, so withTok can branch on 401 and read and write can branch on 404.
     */
    static final class HttpErr extends Exception {
        final int code;
        HttpErr(int code, String msg) { super(msg); this.code = code; }
    }

    /**
     * Turns failures into user-facing French messages. ApiException status codes are mapped
     * explicitly, and other exceptions are matched on Play services marker text in their message,
     * falling back to the raw message or toString.
     */
    private static String why(Exception e) {
        if (e instanceof ApiException) {
            switch (((ApiException) e).getStatusCode()) {
                case 10: return "application non déclarée dans Google Cloud (client Android : nom du paquet + empreinte SHA-1)";
                case 16:
                case 12501: return "connexion annulée";
                case 7: return "pas de connexion Internet";
                case 8:
                case 17: return "Google Play services indisponible, réessayez";
                default: return "erreur Google " + ((ApiException) e).getStatusCode();
            }
        }
        String m = e.getMessage();
        if (m != null && m.contains("SERVICE_MISSING")) return "Google Play services absent de cet appareil";
        if (m != null && m.contains("SERVICE_VERSION_UPDATE_REQUIRED")) return "mettez à jour Google Play services";
        return m != null ? m : e.toString();
    }

    // Demande un jeton d'accès. Si un consentement est nécessaire et permis, l'intention est lancée
    // depuis l'Activity. Terminé ici (succès sans consentement, échec immédiat) ou via onResult.
    private static void request(MainActivity host, boolean interactive, CountDownLatch latch, String[] err) {
        try {
            // Asks for the app-data Drive scope plus email and openid, so the same token can later
            // call the userinfo endpoint.
            AuthorizationRequest req = AuthorizationRequest.builder()
                    .setRequestedScopes(Arrays.asList(new Scope(APPDATA), new Scope("email"), new Scope("openid")))
                    .build();
            Identity.getAuthorizationClient(host).authorize(req)
                    .addOnSuccessListener(res -> {
                        // A resolution means the user must consent. Without interactive mode or a
                        // pending intent, the call fails at once and sets needAuth for status.
                        if (res.hasResolution()) {
                            if (!interactive || res.getPendingIntent() == null) {
                                // Consentement requis mais impossible sans interaction.
                                needAuth = true;
                                err[0] = "reconnectez votre compte Google";
                                latch.countDown();
                                return;
                            }
                            // Hands the latch to onResult. The saved gPending timestamp outlives
                            // the process, so resumeLost can finish the consent if this waiter is
                            // lost.
                            pendL = latch; pendErr = err;
                            Cfg.put("gPending", System.currentTimeMillis());
                            Cfg.save();
                            try {
                                host.startIntentSenderForResult(res.getPendingIntent().getIntentSender(), REQ, null, 0, 0, 0);
                            } catch (Exception e) {
                                // If the intent cannot be launched, pendL is dropped so that a
                                // late onResult does not count down a latch that already fired.
                                err[0] = why(e); pendL = null; latch.countDown();
                            }
                        } else {
                            // No resolution means access was already granted, so the token arrives
                            // directly in the result.
                            setToken(res.getAccessToken());
                            if (token == null) err[0] = "jeton Google indisponible";
                            latch.countDown();
                        }
                    })
                    .addOnFailureListener(e -> { err[0] = why(e); latch.countDown(); });
        } catch (Exception e) { err[0] = why(e); latch.countDown(); }
    }

    /**
     * needAuth is cleared only on a real token. A null token still updates tokenAt but fails the
     * null checks in tok.
     */
    private static void setToken(String t) {
        token = t;
        tokenAt = System.currentTimeMillis();
        if (t != null) needAuth = false;
    }

    // Résultat du consentement interactif (Drive.REQ). Si aucune connexion n'attendait la réponse,
    // complète la connexion hors attente.
    static void onResult(Activity act, int resultCode, Intent data) {
        // Captured before parsing, because pendErr is cleared below whatever the outcome.
        String[] err = pendErr;
        try {
            AuthorizationResult r = Identity.getAuthorizationClient(act).getAuthorizationResultFromIntent(data);
            setToken(r.getAccessToken());
            if (token == null && err != null) err[0] = "connexion annulée";
        } catch (Exception e) {
            // A cancelled activity result is reported as a cancellation rather than as the parsing
            // exception.
            if (err != null) err[0] = resultCode == Activity.RESULT_CANCELED ? "connexion annulée" : why(e);
        }
        // The pending fields are cleared before the latch is released, so a new request cannot see
        // stale ones.
        CountDownLatch l = pendL;
        pendL = null;
        pendErr = null;
        if (l != null) {
            l.countDown();
        } else if (token != null && act instanceof MainActivity) {
            finishLost((MainActivity) act, token);
        }
    }

    // Consentement obtenu alors que l'attente d'origine n'existe plus : retrouve l'adresse du compte
    // en tâche de fond puis prévient l'interface (g:connected), à plusieurs reprises.
    private static void finishLost(MainActivity act, String tok) {
        // gPending is cleared first, so that resumeLost will not start a second recovery for the
        // same consent.
        Cfg.put("gPending", 0L);
        Cfg.save();
        new Thread(() -> {
            try {
                String email = emailOf(tok);
                Cfg.put("gdrive", true);
                Cfg.put("gEmail", email);
                Cfg.save();
                JSONObject data = new JSONObject().put("ok", true).put("email", email);
                // The event is posted at 1.5, 5 and 12 seconds after the lookup, so receivers of
                // g:connected must tolerate duplicates.
                for (int delay : new int[]{1500, 5000, 12000})
                    act.h.postDelayed(() -> act.emit("g:connected", data.toString()), delay);
            } catch (Exception e) {
                Cfg.log("Connexion Google (reprise) : " + e);
            }
        }).start();
    }

    // Reprise d'un consentement interrompu (gPending) : s'il date de moins de 15 min et qu'aucun compte
    // n'est connecté, redemande le jeton sans interaction puis termine la connexion.
    static boolean resumeLost(MainActivity act) {
        // Each recorded consent gets at most one recovery attempt, because gPending is reset and
        // saved before any check.
        long gPending = Cfg.get().optLong("gPending", 0L);
        if (gPending <= 0) return false;
        Cfg.put("gPending", 0L);
        Cfg.save();
        boolean signedIn = Cfg.bool("gdrive");
        // The attempt is skipped if an account is already connected or the consent started more
        // than 900,000 ms (15 minutes) ago. For example, a timestamp 10 minutes old gives 600,000,
        // which is under the limit, so recovery proceeds.
        if (signedIn || System.currentTimeMillis() - gPending > 900_000L) return false;
        CountDownLatch l = new CountDownLatch(1);
        String[] err = {null};
        // The silent request is posted 2.5 seconds later on the Activity's handler, so it runs on
        // the UI thread.
        act.h.postDelayed(() -> request(act, false, l, err), 2500);
        new Thread(() -> {
            try {
                // A background thread waits up to 30 seconds. resumeLost itself returns true at
                // once, before the outcome is known.
                if (l.await(30, TimeUnit.SECONDS) && err[0] == null && token != null) finishLost(act, token);
            } catch (Exception ignored) {}
        }).start();
        return true;
    }

    // Connexion/consentement dans l'UI (sur l'Activity), puis adresse du compte.
    static JSONObject connect(MainActivity act) throws Exception {
        CountDownLatch l = new CountDownLatch(1);
        String[] err = {null};
        // Forgets any previous token and file id, so a different account never reuses them.
        token = null;
        fileId = null;
        act.runOnUiThread(() -> request(act, true, l, err));
        if (!l.await(240, TimeUnit.SECONDS)) err[0] = "délai dépassé";
        JSONObject r = new JSONObject();
        // gPending is cleared on both paths. It is saved immediately on failure, or by the save
        // after the account fields on success.
        Cfg.put("gPending", 0L);
        if (err[0] != null || token == null) {
            Cfg.save();
            r.put("ok", false);
            r.put("error", err[0] != null ? err[0] : "connexion impossible");
            return r;
        }
        // emailOf never throws, so a connection with an unknown address still succeeds with an
        // empty email.
        String email = emailOf(token);
        Cfg.put("gdrive", true);
        Cfg.put("gEmail", email);
        // Nom affiché du compte.
        Cfg.put("gName", nameOf(token));
        Cfg.save();
        r.put("ok", true);
        r.put("email", email);
        return r;
    }

    /**
     * Tries the OpenID userinfo endpoint first, then Drive "about" (email address, else display
     * name), and returns an empty string if both fail.
     */
    private static String emailOf(String tok) {
        // Adresse via l'endpoint OpenID userinfo.
        try {
            JSONObject u = new JSONObject(http("GET", "https://openidconnect.googleapis.com/v1/userinfo", null, null, tok));
            String mail = u.optString("email", "");
            if (!mail.isEmpty()) return mail;
        } catch (Exception ignored) {}
        // Repli via l'API Drive : adresse, sinon nom affiché.
        try {
            JSONObject u = new JSONObject(http("GET", "https://www.googleapis.com/drive/v3/about?fields=user(emailAddress,displayName)", null, null, tok));
            JSONObject user = u.optJSONObject("user");
            if (user != null) return user.optString("emailAddress", user.optString("displayName", ""));
        } catch (Exception ignored) {}
        return "";
    }

    // Nom affiché du compte (API Drive "about").
    private static String nameOf(String tok) {
        try {
            JSONObject u = new JSONObject(http("GET", "https://www.googleapis.com/drive/v3/about?fields=user(displayName)", null, null, tok));
            JSONObject user = u.optJSONObject("user");
            if (user != null) return user.optString("displayName", "");
        } catch (Exception ignored) {}
        return "";
    }

    // Nom du compte pour l'interface (mis en cache dans gName ; jamais de consentement interactif).
    static String name(MainActivity act) {
        // Drive is queried only when no name is cached and an account is connected. tok may block,
        // so name must also run off the UI thread.
        String name = Cfg.str("gName");
        if (name != null && !name.isEmpty()) return name;
        if (!Cfg.bool("gdrive")) return "";
        try { name = nameOf(tok(act)); } catch (Exception e) { return ""; }
        if (!name.isEmpty()) {
            Cfg.put("gName", name);
            Cfg.save();
        }
        return name;
    }

    // Les services Google sont-ils présents sur cet appareil.
    static boolean playServices(Context c) {
        if (c != null) ctx = c.getApplicationContext();
        // Without any known context, availability is assumed, so status can still answer before
        // the first call that passes a Context.
        if (ctx == null) return true;   // contexte inconnu : considéré comme disponible
        try {
            return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(ctx) == ConnectionResult.SUCCESS;
        } catch (Throwable e) {
            return false;               // pas de Play services : Drive indisponible
        }
    }

    // État du compte pour l'interface.
    static JSONObject status() throws Exception {
        JSONObject r = new JSONObject();
        r.put("configured", playServices(null));   // null : réutilise l'application context déjà fixé
        r.put("signedIn", Cfg.bool("gdrive"));
        r.put("email", Cfg.str("gEmail"));
        r.put("name", Cfg.str("gName"));
        r.put("need", needAuth);
        r.put("last", Cfg.get().optLong("gLast", 0));
        return r;
    }

    // Jeton d'accès sans interaction (consentement mémorisé). Si le jeton a plus de 45 min, en
    // redemande un sans UI ; sinon échec.
    private static String tok(MainActivity act) throws Exception {
        if (!Cfg.bool("gdrive")) throw new Exception("compte Google non connecté");
        // A token younger than 2,700,000 ms (45 minutes) is reused. One obtained 44 minutes ago is
        // returned as is; at 46 minutes a silent request is made.
        if (token != null && System.currentTimeMillis() - tokenAt < 2_700_000L) return token;
        CountDownLatch l = new CountDownLatch(1);
        String[] err = {null};
        act.runOnUiThread(() -> request(act, false, l, err));
        // A latch that times out and a request that fails both surface as an exception. tok never
        // opens the consent screen.
        if (!l.await(30, TimeUnit.SECONDS)) err[0] = "Google Play services ne répond pas";
        if (token == null || err[0] != null) throw new Exception(err[0] != null ? err[0] : "compte Google non connecté");
        return token;
    }

    // Déconnexion : oublie le compte et révoque le jeton (sans attendre le résultat).
    static void off(Context c) {
        // The token is captured before the fields are cleared, so it can still be revoked after
        // the local state is gone.
        String tok = token;
        token = null;
        // Le service de connexion garderait le jeton révoqué et le rendrait à la connexion suivante.
        if (tok != null) try { GoogleAuthUtil.clearToken(c, tok); } catch (Exception ignored) {}
        fileId = null;
        needAuth = false;
        Cfg.put("gdrive", false);
        Cfg.put("gEmail", "");
        Cfg.put("gName", "");
        // Si Drive servait de dossier de synchronisation, revient au réglage par défaut.
        if ("gdrive".equals(Cfg.str("syncDir"))) Cfg.put("syncDir", "");
        Cfg.save();
        // Revocation runs on its own thread with an empty form body, and its failure is ignored.
        if (tok != null) new Thread(() -> { try { http("POST", "https://oauth2.googleapis.com/revoke?token=" + URLEncoder.encode(tok, "UTF-8"), "application/x-www-form-urlencoded", new byte[0], null); } catch (Exception ignored) {} }).start();
    }

    private static String http(String method, String url, String contentType, byte[] body, String tok) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        try {
            // The connection may take up to 15 seconds to open, and each read may wait up to 30
            // seconds.
            c.setConnectTimeout(15000);
            c.setReadTimeout(30000);
            if ("PATCH".equals(method)) {
                // HttpURLConnection refuse PATCH : POST + en-tête override.
                c.setRequestMethod("POST");
                c.setRequestProperty("X-HTTP-Method-Override", "PATCH");
            } else {
                c.setRequestMethod(method);
            }
            if (tok != null) c.setRequestProperty("Authorization", "Bearer " + tok);
            if (body != null) {
                c.setDoOutput(true);
                if (contentType != null) c.setRequestProperty("Content-Type", contentType);
                // Fixed-length streaming sends the exact body size. An empty array, as in revoke,
                // still makes a POST with a zero-length body.
                c.setFixedLengthStreamingMode(body.length);
                OutputStream os = c.getOutputStream();
                os.write(body);
                os.close();
            }
            int code = c.getResponseCode();
            // On an error status the body comes from the error stream, which may be null, so the
            // text then falls back to empty.
            InputStream is = code >= 400 ? c.getErrorStream() : c.getInputStream();
            String text = is == null ? "" : new String(Util.readAll(is, 30_000_000), StandardCharsets.UTF_8);
            // The message depends on the error body: a Drive API disabled marker gets its own
            // hint, and 401 or 403 mean access refused. The status code always travels in HttpErr.
            if (code >= 400) {
                String msg = "Google Drive : erreur " + code;
                if (text.contains("accessNotConfigured") || text.contains("SERVICE_DISABLED")) msg = "activez « Google Drive API » dans le projet Google Cloud";
                else if (code == 401 || code == 403) msg = "accès Google Drive refusé";
                throw new HttpErr(code, msg);
            }
            return text;
        } finally {
            // The connection is closed on every path, including thrown errors.
            c.disconnect();
        }
    }

    // Exécute une requête Drive avec le jeton courant ; sur 401 (jeton révoqué/expiré), efface le jeton,
    // le fait réobtenir et rejoue une fois.
    private static String withTok(MainActivity act, Call call) throws Exception {
        // Only a 401 is retried, and only once; a second 401 or any other error propagates to the
        // caller.
        try {
            return call.run(tok(act));
        } catch (HttpErr e) {
            if (e.code != 401) throw e;
            String old = token;
            // Nulling the token makes tok request a new one. clearToken also drops the stale token
            // from the Play services cache so it is not handed back.
            token = null;
            if (old != null) try { GoogleAuthUtil.clearToken(act, old); } catch (Exception ignored) {}
            return call.run(tok(act));
        }
    }

    // ---- Fichier de synchronisation : le plus ancien "dns-iptv-sync.json" dans l'appDataFolder. ----

    private static String findId(MainActivity act) throws Exception {
        // The id is cached for the life of the process and dropped only by connect, off or a 404.
        if (fileId != null) return fileId;
        String q = URLEncoder.encode("name='" + FILE + "' and trashed=false", "UTF-8");
        // Results are sorted by creation time ascending, so when several sync files exist the
        // oldest is always the one used.
        String r = withTok(act, tk -> http("GET", "https://www.googleapis.com/drive/v3/files?spaces=appDataFolder&pageSize=10&orderBy=createdTime&fields=files(id)&q=" + q, null, null, tk));
        JSONArray files = new JSONObject(r).optJSONArray("files");
        // Null when none exists, which makes read return null and write create a new file.
        fileId = files != null && files.length() > 0 ? files.getJSONObject(0).optString("id", null) : null;
        return fileId;
    }

    // Lit le contenu du fichier ; null s'il n'existe pas encore.
    static String read(MainActivity act) throws Exception {
        String id = findId(act);
        if (id == null) return null;
        try {
            return withTok(act, tk -> http("GET", "https://www.googleapis.com/drive/v3/files/" + id + "?alt=media", null, null, tk));
        } catch (HttpErr e) {
            // A file deleted elsewhere is treated as never created, and its stale id is forgotten.
            if (e.code == 404) { fileId = null; return null; }
            throw e;
        }
    }

    // Écrit (crée ou met à jour) le fichier de synchronisation. Retourne true.
    static boolean write(MainActivity act, String content) throws Exception {
        byte[] bytes = content.getBytes(StandardCharsets.UTF_8);
        String id = findId(act);
        // An existing file is updated with a media upload, which replaces the content and keeps
        // the name and parent.
        if (id != null) {
            try {
                withTok(act, tk -> http("PATCH", "https://www.googleapis.com/upload/drive/v3/files/" + id + "?uploadType=media&fields=id", "application/json", bytes, tk));
                Cfg.put("gLast", System.currentTimeMillis());
                return true;
            } catch (HttpErr e) {
                if (e.code != 404) throw e;
                // Falls through to creation, so a file removed remotely is recreated
                // transparently.
                fileId = null;   // l'ancien fichier a disparu : en créer un autre
            }
        }
        // The new file is sent as a multipart/related body: a JSON metadata part naming the file
        // and placing it in appDataFolder, then the content part. The boundary is unique per call
        // because it includes the current time.
        String boundary = "dnsiptv" + System.currentTimeMillis();
        byte[] head = ("--" + boundary + "\r\nContent-Type: application/json; charset=UTF-8\r\n\r\n").getBytes(StandardCharsets.UTF_8);
        byte[] meta = new JSONObject().put("name", FILE).put("parents", new JSONArray().put("appDataFolder")).put("mimeType", "application/json").toString().getBytes(StandardCharsets.UTF_8);
        byte[] mid = ("\r\n--" + boundary + "\r\nContent-Type: application/json\r\n\r\n").getBytes(StandardCharsets.UTF_8);
        byte[] tail = ("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8);
        byte[] body = new byte[head.length + meta.length + mid.length + bytes.length + tail.length];
        int p = 0;
        // Joins the five parts in order into one array, since http needs the full length up front.
        for (byte[] part : new byte[][]{head, meta, mid, bytes, tail}) { System.arraycopy(part, 0, body, p, part.length); p += part.length; }
        String r = withTok(act, tk -> http("POST", "https://www.googleapis.com/upload/drive/v3/files?uploadType=multipart&fields=id", "multipart/related; boundary=" + boundary, body, tk));
        // If the response cannot be parsed, fileId stays null and the next findId looks the file
        // up again.
        try { fileId = new JSONObject(r).optString("id", null); } catch (Exception ignored) {}
        // gLast is updated only in memory here; it reaches cfg.json at the next Cfg.save.
        Cfg.put("gLast", System.currentTimeMillis());
        return true;
    }

    // ---- Copies de secours datées (dns-tv-copie-AAAA-MM-JJ.json) dans l'appDataFolder du compte ;
    // seules les quatre plus récentes sont conservées. ----

    static final String BK = "dns-tv-copie-";

    /**
     * Lists at most 20 backups, newest first. Only those 20 are visible to the pruning in
     * backupPut.
     */
    static JSONArray backupList(MainActivity act) throws Exception {
        String q = URLEncoder.encode("name contains '" + BK + "' and trashed=false", "UTF-8");
        String r = withTok(act, tk -> http("GET", "https://www.googleapis.com/drive/v3/files?spaces=appDataFolder&pageSize=20&orderBy=createdTime%20desc&fields=files(id,name,createdTime,size)&q=" + q, null, null, tk));
        JSONArray files = new JSONObject(r).optJSONArray("files");
        return files != null ? files : new JSONArray();
    }

    static String backupGet(MainActivity act, String id) throws Exception {
        // The id is inserted into the URL path, so only word characters and hyphens are accepted.
        if (id == null || !id.matches("[\\w-]+")) throw new Exception("copie inconnue");
        return withTok(act, tk -> http("GET", "https://www.googleapis.com/drive/v3/files/" + id + "?alt=media", null, null, tk));
    }

    static boolean backupPut(MainActivity act, String content) throws Exception {
        byte[] bytes = content.getBytes(StandardCharsets.UTF_8);
        // Names are per day, for example dns-tv-copie- followed by the date and .json. Two backups
        // on the same day create two files with the same name.
        String name = BK + new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).format(new Date()) + ".json";
        String boundary = "dnstvbk" + System.currentTimeMillis();
        byte[] head = ("--" + boundary + "\r\nContent-Type: application/json; charset=UTF-8\r\n\r\n").getBytes(StandardCharsets.UTF_8);
        byte[] meta = new JSONObject().put("name", name).put("parents", new JSONArray().put("appDataFolder")).put("mimeType", "application/json").toString().getBytes(StandardCharsets.UTF_8);
        byte[] mid = ("\r\n--" + boundary + "\r\nContent-Type: application/json\r\n\r\n").getBytes(StandardCharsets.UTF_8);
        byte[] tail = ("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8);
        byte[] body = new byte[head.length + meta.length + mid.length + bytes.length + tail.length];
        int p = 0;
        for (byte[] part : new byte[][]{head, meta, mid, bytes, tail}) { System.arraycopy(part, 0, body, p, part.length); p += part.length; }
        // The backup is always uploaded as a new file, never as an update to an existing one.
        withTok(act, tk -> http("POST", "https://www.googleapis.com/upload/drive/v3/files?uploadType=multipart&fields=id", "multipart/related; boundary=" + boundary, body, tk));
        JSONArray files = backupList(act);   // tri du plus récent au plus ancien
        // Indexes 0 to 3, the four newest, are kept. With six listed, indexes 4 and 5 are deleted,
        // each failure being ignored.
        for (int i = 4; i < files.length(); i++) {
            String id = files.getJSONObject(i).optString("id");
            try { withTok(act, tk -> http("DELETE", "https://www.googleapis.com/drive/v3/files/" + id, null, null, tk)); } catch (Exception ignored) {}
        }
        return true;
    }
}
