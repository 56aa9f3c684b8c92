// Stands in for Google's REST endpoints used by Drive.java: openidconnect userinfo, drive/v3 about and appDataFolder files, oauth2 revoke.
package standin;

import com.sun.net.httpserver.HttpExchange;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Files of appDataFolder kept in dir: content in "&lt;id&gt;", metadata (name, t = creation ms) in "&lt;id&gt;.meta".
 * Any non-empty Bearer token is accepted unless revoked or expired (then 401).
 */
public class DriveServer extends Srv {
    public volatile String email = "test@example.com", name = "Test";
    private final Set<String> dead = Collections.synchronizedSet(new HashSet<>());
    private long last;

    /** The next calls with this token get 401. */
    public void expire(String token) { dead.add(token); }

    @Override synchronized void handle(HttpExchange x, String path, Map<String, String> q) throws Exception {
        String m = x.getRequestHeaders().getFirst("X-HTTP-Method-Override");
        if (m == null) m = x.getRequestMethod();
        if (path.equals("/revoke")) { expire(q.get("token")); json(x, 200, "{}"); return; }
        String a = x.getRequestHeaders().getFirst("Authorization");
        if (a == null || !a.startsWith("Bearer ") || a.length() == 7 || dead.contains(a.substring(7))) { err(x, 401, "Invalid Credentials"); return; }
        // With no fields parameter, a file answer carries only id and name, whereas Drive's
        // default also includes kind and mimeType.
        String f = q.getOrDefault("fields", "id,name");
        if (path.equals("/v1/userinfo")) { json(x, 200, new JSONObject().put("sub", "1").put("email", email).put("name", name)); return; }
        if (path.equals("/drive/v3/about")) { json(x, 200, pick(new JSONObject().put("user", new JSONObject().put("emailAddress", email).put("displayName", name)), q.getOrDefault("fields", "user"))); return; }
        if (path.equals("/drive/v3/files") && m.equals("GET")) { list(x, q); return; }
        if (path.equals("/upload/drive/v3/files") && m.equals("POST")) { create(x, f); return; }
        Matcher mm = Pattern.compile("(/upload)?/drive/v3/files/([\\w-]+)").matcher(path);
        if (!mm.matches()) { err(x, 404, "Not Found"); return; }
        String id = mm.group(2);
        File c = new File(dir, id), meta = new File(dir, id + ".meta");
        if (!meta.exists()) { err(x, 404, "File not found: " + id); return; }
        if (mm.group(1) != null && m.equals("PATCH")) { Files.write(c.toPath(), x.getRequestBody().readAllBytes()); json(x, 200, pick(info(id), f)); }
        else if (mm.group(1) == null && m.equals("GET")) {
            if ("media".equals(q.get("alt"))) send(x, 200, "application/octet-stream", Files.readAllBytes(c.toPath()));
            else json(x, 200, pick(info(id), f));
        } else if (mm.group(1) == null && m.equals("DELETE")) { c.delete(); meta.delete(); send(x, 204, null, new byte[0]); }
        else err(x, 405, "Method Not Allowed");
    }

    private void list(HttpExchange x, Map<String, String> q) throws Exception {
        String s = q.getOrDefault("q", "");
        // Only the first name = 'x' term and the first name contains 'x' term of q are read, and
        // any other term, such as parents or trashed, is ignored. No nextPageToken is given, so
        // results past pageSize are dropped.
        Matcher eq = Pattern.compile("name\\s*=\\s*'([^']*)'").matcher(s), co = Pattern.compile("name\\s+contains\\s+'([^']*)'").matcher(s);
        String is = eq.find() ? eq.group(1) : null, has = co.find() ? co.group(1) : null;
        List<JSONObject> l = new ArrayList<>();
        for (String n : dir.list()) if (n.endsWith(".meta")) {
            JSONObject o = info(n.substring(0, n.length() - 5));
            if ((is == null || is.equals(o.getString("name"))) && (has == null || o.getString("name").contains(has))) l.add(o);
        }
        String ob = q.getOrDefault("orderBy", "");
        // Only createdTime ordering is honoured; any other orderBy keeps the directory's listing
        // order.
        if (ob.startsWith("createdTime")) {
            l.sort(Comparator.comparingLong(o -> o.optLong("t")));
            if (ob.endsWith(" desc")) Collections.reverse(l);
        }
        JSONArray r = new JSONArray();
        for (JSONObject o : l.subList(0, Math.min(l.size(), Integer.parseInt(q.getOrDefault("pageSize", "100"))))) r.put(o);
        json(x, 200, pick(new JSONObject().put("files", r), q.getOrDefault("fields", "files(id,name)")));
    }

    private void create(HttpExchange x, String f) throws Exception {
        String ct = x.getRequestHeaders().getFirst("Content-Type"), b = ct.replaceAll(".*boundary=\"?([^\";]+).*", "$1");
        // Octets gardés tels quels : ISO-8859-1 aller et retour.
        String[] parts = new String(x.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1).split("\r?\n?--" + Pattern.quote(b));
        String[] meta = parts[1].split("\r?\n\r?\n", 2), body = parts[2].split("\r?\n\r?\n", 2);
        JSONObject o = new JSONObject(new String(meta[1].getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
        String id = "f" + UUID.randomUUID().toString().replace("-", "").substring(0, 20);
        last = Math.max(System.currentTimeMillis(), last + 1);   // ordre de création strict
        Files.write(new File(dir, id).toPath(), body[1].getBytes(StandardCharsets.ISO_8859_1));
        // Only the name is kept from the metadata part; parents, mimeType and all other fields are
        // dropped.
        Files.write(new File(dir, id + ".meta").toPath(), new JSONObject().put("name", o.optString("name", "Untitled")).put("t", last).toString().getBytes(StandardCharsets.UTF_8));
        json(x, 200, pick(info(id), f));
    }

    private JSONObject info(String id) throws Exception {
        JSONObject o = new JSONObject(new String(Files.readAllBytes(new File(dir, id + ".meta").toPath()), StandardCharsets.UTF_8));
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ROOT);
        df.setTimeZone(TimeZone.getTimeZone("UTC"));
        return o.put("id", id).put("createdTime", df.format(new Date(o.getLong("t")))).put("size", String.valueOf(new File(dir, id).length()));
    }

    /** Keeps the members that a "fields" selector like "files(id,name)" or "user(displayName)" names. */
    static Object pick(Object v, String f) throws Exception {
        // Only the parenthesized form is understood; the slash form, as in files/name, and the *
        // wildcard match no key and are left out.
        if (f.isEmpty()) return v;
        if (v instanceof JSONArray) { JSONArray r = new JSONArray(); for (int i = 0; i < ((JSONArray) v).length(); i++) r.put(pick(((JSONArray) v).get(i), f)); return r; }
        if (!(v instanceof JSONObject)) return v;
        JSONObject o = (JSONObject) v, r = new JSONObject();
        int d = 0, s = 0;
        for (int i = 0; i <= f.length(); i++) {
            char ch = i < f.length() ? f.charAt(i) : ',';
            if (ch == '(') d++; else if (ch == ')') d--;
            else if (ch == ',' && d == 0) {
                String k = f.substring(s, i).trim(), sub = "";
                int p = k.indexOf('(');
                if (p > 0) { sub = k.substring(p + 1, k.length() - 1); k = k.substring(0, p); }
                if (o.has(k)) r.put(k, pick(o.get(k), sub));
                s = i + 1;
            }
        }
        return r;
    }

    private static void err(HttpExchange x, int code, String msg) throws Exception {
        json(x, code, new JSONObject().put("error", new JSONObject().put("code", code).put("message", msg)));
    }
}
