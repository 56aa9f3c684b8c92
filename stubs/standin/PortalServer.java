// Stands in for an IPTV middleware portal used by the page's portal sources (app.js): portal.php handshake, get_all_channels, create_link.
package standin;

import com.sun.net.httpserver.HttpExchange;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.*;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Channels kept in dir/channels.txt, one "name&lt;TAB&gt;address" line each (created with two channels that this
 * stand-in serves itself under /flux/; an address that is a path is on this server). handshake hands out a token
 * for the MAC address given (query "mac", a page's fetch can't set a cookie); get_all_channels and create_link
 * need that token (Authorization: Bearer) and MAC (401). create_link gives the channel's address with a fresh
 * token; /flux/ serves MPEG-TS null packets only for a token that it handed out (403). CORS open for the page.
 */
public class PortalServer extends Srv {
    private final Map<String, String> tokens = new HashMap<>();
    private final Set<String> links = new HashSet<>();

    @Override public synchronized int start(File dir) throws Exception {
        int p = super.start(dir);
        File f = new File(dir, "channels.txt");
        if (!f.exists()) Files.write(f.toPath(), "Portail Un\t/flux/1.ts\nPortail Deux\t/flux/2.ts\n".getBytes(StandardCharsets.UTF_8));
        return p;
    }

    @Override synchronized void handle(HttpExchange x, String path, Map<String, String> q) throws Exception {
        x.getResponseHeaders().set("Access-Control-Allow-Origin", "*");
        x.getResponseHeaders().set("Access-Control-Allow-Headers", "Authorization");
        if (x.getRequestMethod().equals("OPTIONS")) { send(x, 204, null, new byte[0]); return; }
        if (path.startsWith("/flux/")) {
            if (!links.contains(q.get("token"))) { send(x, 403, "text/plain", "jeton inconnu".getBytes(StandardCharsets.UTF_8)); return; }
            byte[] b = new byte[188 * 5000];
            Arrays.fill(b, (byte) 0xff);
            for (int i = 0; i < b.length; i += 188) { b[i] = 0x47; b[i + 1] = 0x1f; b[i + 3] = 0x10; }
            send(x, 200, "video/mp2t", b);
            return;
        }
        String a = q.getOrDefault("action", ""), mac = q.getOrDefault("mac", ""), au = x.getRequestHeaders().getFirst("Authorization");
        if (!path.equals("/portal.php")) { json(x, 404, "{}"); return; }
        if (a.equals("handshake") && !mac.isEmpty()) {
            String t = UUID.randomUUID().toString().replace("-", "");
            tokens.put(t, mac);
            json(x, 200, new JSONObject().put("js", new JSONObject().put("token", t)));
            return;
        }
        if (au == null || !mac.equals(tokens.get(au.replaceFirst("^Bearer ", "")))) { json(x, 401, "{\"js\":null}"); return; }
        List<String[]> ch = new ArrayList<>();
        for (String l : Files.readAllLines(new File(dir, "channels.txt").toPath(), StandardCharsets.UTF_8))
            if (l.contains("\t")) ch.add(l.split("\t", 2));
        if (a.equals("get_all_channels")) {
            JSONArray d = new JSONArray();
            for (int i = 0; i < ch.size(); i++) d.put(new JSONObject().put("name", ch.get(i)[0]).put("cmd", "ch" + (i + 1)));
            json(x, 200, new JSONObject().put("js", new JSONObject().put("data", d)));
        } else if (a.equals("create_link") && q.getOrDefault("cmd", "").matches("ch[1-9]\\d*") && Integer.parseInt(q.get("cmd").substring(2)) <= ch.size()) {
            String u = ch.get(Integer.parseInt(q.get("cmd").substring(2)) - 1)[1].trim(), t = UUID.randomUUID().toString().replace("-", "");
            if (u.startsWith("/")) u = "http://" + x.getRequestHeaders().getFirst("Host") + u;
            links.add(t);
            json(x, 200, new JSONObject().put("js", new JSONObject().put("cmd", u + (u.contains("?") ? "&" : "?") + "token=" + t)));
        } else json(x, 404, "{\"js\":null}");
    }
}
