// Stands in for the OpenSubtitles REST API used by OpenSubs.java (api/v1 subtitles search, download link, then the file).
package standin;

import com.sun.net.httpserver.HttpExchange;
import java.io.File;
import java.nio.file.Files;
import java.util.*;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Serves the .srt files of dir named "&lt;title&gt;[ (&lt;year&gt;)] [&lt;lang&gt;][ S&lt;season&gt;E&lt;episode&gt;].srt",
 * e.g. "Le Bureau [fr] S01E02.srt", "Amélie (2001) [en].srt"; other files are ignored. A file's file_id is
 * derived from its name; download_count counts the downloads served. /api/v1 needs an Api-Key header (403).
 */
public class OpenSubsServer extends Srv {
    static final Pattern NAME = Pattern.compile("(.+?)(?: \\((\\d{4})\\))? \\[([\\w-]+)\\](?: [sS](\\d+)[eE](\\d+))?\\.srt");
    private final Map<String, Integer> count = new HashMap<>();
    private volatile int fail;

    /** Every /api/v1 call answers this status (401, 403, 406, 429…) until fail(0). */
    public void fail(int code) { fail = code; }

    @Override synchronized void handle(HttpExchange x, String path, Map<String, String> q) throws Exception {
        if (path.startsWith("/file/")) {
            File f = find(Long.parseLong(path.substring(6)));
            if (f == null) { json(x, 404, "{}"); return; }
            count.merge(f.getName(), 1, Integer::sum);
            send(x, 200, "application/x-subrip; charset=UTF-8", Files.readAllBytes(f.toPath()));
        } else if (x.getRequestHeaders().getFirst("Api-Key") == null) json(x, 403, "{\"message\":\"You cannot consume this service\"}");
        else if (fail != 0) json(x, fail, "{\"message\":\"error " + fail + "\"}");
        else if (path.equals("/api/v1/subtitles")) {
            String qq = q.getOrDefault("query", "").toLowerCase(Locale.ROOT);
            List<String> langs = Arrays.asList(q.getOrDefault("languages", "").split(","));
            List<File> l = new ArrayList<>();
            for (File f : files()) {
                Matcher m = NAME.matcher(f.getName());
                m.matches();
                if (m.group(1).toLowerCase(Locale.ROOT).contains(qq) && (!q.containsKey("languages") || langs.contains(m.group(3)))
                    && (m.group(2) == null || same(q.get("year"), m.group(2))) && same(q.get("season_number"), m.group(4)) && same(q.get("episode_number"), m.group(5))) l.add(f);
            }
            l.sort(Comparator.comparing((File f) -> -count.getOrDefault(f.getName(), 0)).thenComparing(File::getName));
            JSONArray d = new JSONArray();
            for (File f : l) {
                Matcher m = NAME.matcher(f.getName());
                m.matches();
                String rel = f.getName().substring(0, f.getName().length() - 4);
                // hearing_impaired is fixed to false in this stub, whereas the OpenSubtitles API
                // reports each subtitle's own flag.
                d.put(new JSONObject().put("id", String.valueOf(id(f))).put("type", "subtitle").put("attributes", new JSONObject()
                    .put("language", m.group(3)).put("release", rel).put("hearing_impaired", false).put("download_count", count.getOrDefault(f.getName(), 0))
                    .put("files", new JSONArray().put(new JSONObject().put("file_id", id(f)).put("file_name", f.getName())))));
            }
            // This stub returns every match in one response with only total_count, unlike the
            // OpenSubtitles API, which pages its results and also gives page, per_page and
            // total_pages.
            json(x, 200, new JSONObject().put("total_count", d.length()).put("data", d));
        } else if (path.equals("/api/v1/download") && x.getRequestMethod().equals("POST")) {
            long id = new JSONObject(new String(x.getRequestBody().readAllBytes(), "UTF-8")).optLong("file_id");
            File f = find(id);
            if (f == null) { json(x, 404, "{\"message\":\"file not found\"}"); return; }
            // This stub answers with only link and file_name, whereas the OpenSubtitles API also
            // reports the caller's remaining download quota.
            json(x, 200, new JSONObject().put("link", "http://" + x.getRequestHeaders().getFirst("Host") + "/file/" + id).put("file_name", f.getName()));
        } else json(x, 404, "{}");
    }

    private static boolean same(String want, String have) {
        return want == null || have != null && Integer.parseInt(want) == Integer.parseInt(have);
    }

    private List<File> files() {
        List<File> l = new ArrayList<>();
        File[] fs = dir.listFiles();
        if (fs != null) for (File f : fs) if (NAME.matcher(f.getName()).matches()) l.add(f);
        return l;
    }

    private static long id(File f) { return f.getName().hashCode() & 0x7fffffffL; }

    private File find(long id) {
        for (File f : files()) if (id(f) == id) return f;
        return null;
    }
}
