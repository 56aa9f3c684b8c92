/*
 * Drives the app's loopback HTTP server and the page-side host code. Covered: asset rules, /rec
 * ranges, the /img proxy and its cache, request parsing, WebView interception and link routing,
 * config, user agents, proxy modes, Net redirects, the remote server, export, device report, page
 * helpers, keys and lifecycle. Tests start MainActivity through Harness.start and send raw
 * requests via Harness.get or http, then read status and body with st and body. serve() starts an
 * upstream server that logs each request to LOG; HostMap points test host names at it. end()
 * unmaps those names, stops it and restores the system proxy mode.
 */
package local.dnsiptv;

import static local.dnsiptv.Harness.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.*;
import android.content.pm.*;
import android.content.res.Configuration;
import android.graphics.*;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.*;
import android.webkit.*;

import com.sun.net.httpserver.HttpServer;

import java.io.*;
import java.net.*;
import java.time.Duration;
import java.util.*;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.*;

import org.json.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.*;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;

import standin.HostMap;

/** Jobs 1-5, 15, 16, 19-21, 27 : serveur local (page, /img, /rec), requêtes sortantes, réglages, télécommande, export,
 *  accueil, rapport de l'appareil, aides de la page ; règles de parse, Range et Net. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = JsLog.class)
public class ServerPageTest {
	/**
	 * Runs pending main-looper work so posted JavaScript reaches JsLog before it is checked.
	 */
	static void idle() { shadowOf(Looper.getMainLooper()).idle(); }
	/**
	 * The exact JS string expected for event e with raw JSON data; the window.__andEmit&& prefix
	 * skips pages without the hook.
	 */
	static String ev(String e, String data) { return "window.__andEmit&&__andEmit(\"" + e + "\"," + data + ")"; }
	/**
	 * Last JS string sent to the page; fails if none was sent.
	 */
	static String lastJs() { return JsLog.JS.get(JsLog.JS.size() - 1); }

	static final List<String> LOG = new CopyOnWriteArrayList<>();   // "uri|UA|X-T|Accept-Encoding"
	/**
	 * The 400x200 PNG made by serve(), compared with /img output when no width is asked.
	 */
	static byte[] png;
	HttpServer srv;

	/**
	 * Everything after the first blank line of a raw response.
	 */
	static String body(String r) { return r.substring(r.indexOf("\r\n\r\n") + 4); }
	/**
	 * Characters 9 to 11 of "HTTP/1.1 200 ..." are the status code.
	 */
	static int st(String r) { return Integer.parseInt(r.substring(9, 12)); }
	static String req(int p, String line, String extra) throws Exception { return http(p, line + " HTTP/1.1\r\nHost: 127.0.0.1\r\n" + extra + "\r\n"); }
	static int port(MainActivity a) { return LocalServer.get(a).port(); }

	// /png/* image 400x200, /small/* 100 octets, /json, /n/k : k redirections, /noloc, /nm : 304, sinon 404
	int serve() throws Exception {
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, o);
		png = o.toByteArray();
		srv = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// Picks a body by path, then the status: 200 with a body, 302 for /n/ and /noloc, 304 for
		// /nm, otherwise 404.
		srv.createContext("/", x -> {
			String p = x.getRequestURI().getPath();
			com.sun.net.httpserver.Headers h = x.getRequestHeaders(), rh = x.getResponseHeaders();
			LOG.add(x.getRequestURI() + "|" + h.getFirst("User-Agent") + "|" + h.getFirst("X-T") + "|" + h.getFirst("Accept-Encoding"));
			byte[] b = p.startsWith("/png/") ? png : p.startsWith("/small/") ? new byte[100] : p.equals("/n/0") ? "fin".getBytes() : null;
			int code = b != null ? 200 : p.startsWith("/n/") || p.equals("/noloc") ? 302 : p.equals("/nm") ? 304 : 404;
			if (p.equals("/json")) {
				code = 200; b = "{\"a\":1}".getBytes();
				// Headers that interception must rewrite, keep or drop, as requetesDeLaPage
				// checks.
				rh.add("Content-Type", "application/json; charset=\"utf-8\""); rh.add("Access-Control-Allow-Origin", "http://x"); rh.add("Set-Cookie", "s=1"); rh.add("X-Keep", "1");
			}
			// /n/k redirects to k-1. /n/3 uses an absolute URL to /n/2, the others a relative
			// "k-1" resolved against /n/, so both forms are followed down to /n/0.
			if (p.startsWith("/n/") && code == 302) { int k = Integer.parseInt(p.substring(3)); rh.add("Location", k == 3 ? "http://127.0.0.1:" + x.getLocalAddress().getPort() + "/n/2" : "" + (k - 1)); }
			if (code == 404) b = "absent".getBytes();
			// -1 sends no body, as for 302 and 304.
			x.sendResponseHeaders(code, b == null ? -1 : b.length);
			if (b != null) x.getResponseBody().write(b);
			x.close();
		});
		srv.start();
		LOG.clear();
		HostMap.install(0, 0);
		// Returned so callers can map host names to this port.
		return srv.getAddress().getPort();
	}

	@After public void end() {
		if (srv != null) srv.stop(0);
		// Removes every host mapping the tests add, so a later test cannot reach a stopped server
		// through them.
		for (String h : new String[]{"img.test", "api.test", "down.test", "fonts.googleapis.com", "cdn.jsdelivr.net", "evilgoogle.com"}) HostMap.map(h, 0);
		// A test may leave a custom or direct proxy selector installed; this puts back system
		// mode.
		Cfg.put("proxyMode", "system"); Net.applyProxy();
	}

	@Test public void demarrageEtPage() throws Exception {
		boolean free;
		// Probes whether the preferred port is free on loopback, since only then can the server be
		// required to use it.
		try (ServerSocket t = new ServerSocket(LocalServer.PREF_PORT, 1, InetAddress.getByName("127.0.0.1"))) { free = true; } catch (Exception e) { free = false; }
		MainActivity a = start().get();
		int p = port(a);
		if (free) assertEquals(LocalServer.PREF_PORT, p);
		// The private listening socket must be bound to loopback only.
		assertTrue(((ServerSocket) ReflectionHelpers.getField(LocalServer.get(a), "ss")).getInetAddress().isLoopbackAddress());
		assertEquals("http://127.0.0.1:" + p + "/", shadowOf(web(a.getWindow().getDecorView())).getLastLoadedUrl());
		String home = body(get(p, "/"));
		// Relative src/href values only, since the pattern excludes quotes, colons and #. Each
		// must be served with a non-empty body, and there must be at least two.
		Matcher m = Pattern.compile("(?:src|href)=\"([^\":#]+)\"").matcher(home);
		int n = 0;
		for (; m.find(); n++) { String r = get(p, "/" + m.group(1)); assertTrue(m.group(1), st(r) == 200 && body(r).length() > 0); }
		assertTrue(home.contains("<html") && n >= 2);
		// With the preferred port held (bind may fail if something already owns it), a new server
		// must choose another port.
		try (ServerSocket hold = new ServerSocket()) {   // port préféré pris : port libre
			try { hold.bind(new InetSocketAddress("127.0.0.1", LocalServer.PREF_PORT)); } catch (Exception ignored) {}
			p = port(start().get());
			assertTrue(p > 0 && p != LocalServer.PREF_PORT && st(get(p, "/index.html")) == 200);
		}
	}

	@Test public void reglesDesFichiers() throws Exception {
		MainActivity a = start().get();
		int p = port(a);
		String r = get(p, "/index.html");
		// The page is served as UTF-8 HTML, not cached, with nosniff.
		assertTrue(r, st(r) == 200 && r.contains("Content-Type: text/html; charset=utf-8\r\n") && r.contains("Cache-Control: no-cache\r\n") && r.contains("X-Content-Type-Options: nosniff"));
		int len = body(r).getBytes("UTF-8").length;
		// The first non-HTML asset must get a one-year cache and the type from Util.mime.
		String js = Arrays.stream(a.getAssets().list("web")).filter(f -> !f.endsWith(".html")).findFirst().get();
		r = get(p, "/" + js);
		assertTrue(r, st(r) == 200 && r.contains("Cache-Control: max-age=31536000") && r.contains("Content-Type: " + Util.mime(js)));
		r = req(p, "HEAD /index.html", "");
		// HEAD returns the GET body's UTF-8 byte length with no body.
		assertTrue(r, st(r) == 200 && r.contains("Content-Length: " + len + "\r\n") && body(r).isEmpty());
		r = get(p, "/absent.js");
		assertEquals("404 Introuvable", st(r) + " " + body(r));
		// Traversal, raw or percent-encoded, is refused with 403.
		assertEquals(403, st(get(p, "/../AndroidManifest.xml")));
		assertEquals(403, st(get(p, "/%2e%2e/web/index.html")));
		// The Host header must name the loopback server; lookalike names and suffixes get 403,
		// while localhost with the port is accepted.
		for (String h : new String[]{"evil.example", "localhost.evil.example", "127.0.0.1.evil.example:" + p})
			assertEquals(h, 403, st(http(p, "GET / HTTP/1.1\r\nHost: " + h + "\r\n\r\n")));
		assertEquals(200, st(http(p, "GET / HTTP/1.1\r\nHost: localhost:" + p + "\r\n\r\n")));
		// /vendor scripts are 302 redirects to a versioned jsdelivr npm URL.
		for (String v : new String[]{"hls", "mpegts"})
			assertTrue(v, (r = get(p, "/vendor/" + v + ".js")).matches("(?s)HTTP/1.1 302 .*Location: https://cdn\\.jsdelivr\\.net/npm/" + v + "\\.js@[^\r]*\\.js\r\n.*"));
		assertEquals(503, st(get(p, "/tx")));
		// /sub and /thumb for an unknown file give 404 with an empty body.
		for (String x : new String[]{"/sub", "/thumb"}) assertEquals(x, "404 ", st(r = get(p, x + "?f=a")) + " " + body(r));
	}

	/**
	 * Writes 1000 bytes cycling a to z. The ISO-8859-1 string maps one char per byte, so substring
	 * indices equal byte offsets.
	 */
	static String recFile(MainActivity a, String name) throws Exception {
		File d = Recorder.recDir(a); d.mkdirs();
		byte[] b = new byte[1000];
		for (int i = 0; i < b.length; i++) b[i] = (byte) ('a' + i % 26);
		try (FileOutputStream o = new FileOutputStream(new File(d, name))) { o.write(b); }
		return new String(b, "ISO-8859-1");
	}

	@Test public void enregistrementParRec() throws Exception {
		MainActivity a = start().get();
		int p = port(a);
		String all = recFile(a, "Film 1.ts"), r = get(p, "/rec?f=Film%201.ts");
		assertTrue(r, st(r) == 200 && r.contains("Content-Length: 1000") && r.contains("Accept-Ranges: bytes") && r.contains("Content-Type: video/mp2t") && body(r).equals(all));
		r = req(p, "GET /rec?f=Film%201.ts", "Range: bytes=100-199\r\n");
		// Inclusive range 100-199 gives bytes 100 to 199, i.e. substring(100, 200).
		assertTrue(r, st(r) == 206 && r.contains("Content-Range: bytes 100-199/1000") && body(r).equals(all.substring(100, 200)));
		File out = new File(Recorder.recDir(a).getParentFile(), "secret.ts");   // hors du dossier
		new FileOutputStream(out).close();
		// Relative and encoded traversal, an absolute path and an empty name all give 404, so
		// secret.ts beside the folder stays unreachable.
		for (String f : new String[]{"../secret.ts", "..%2Fsecret.ts", out.getAbsolutePath(), ""}) assertEquals(f, 404, st(get(p, "/rec?f=" + f)));
		// "../Film 1.ts" is reduced to its final component and serves the file inside the folder.
		assertEquals(all, body(get(p, "/rec?f=..%2FFilm%201.ts")));
	}

	@Test public void arithmetiqueDesRanges() throws Exception {
		MainActivity a = start().get();
		int p = port(a);
		String all = recFile(a, "e.mp4"), r;
		// Each case is "requested range=served inclusive range" on the 1000-byte file. "-10" is
		// the last 10 bytes, 990-999; "990-" runs to the end; an end past the size is clamped to
		// 999. A suffix longer than the file gives all of it; "7-7" is one byte. Content-Length is
		// end minus start plus one.
		for (String c : new String[]{"-10=990-999", "990-=990-999", "900-5000=900-999", "-5000=0-999", "7-7=7-7"}) {
			String[] k = c.split("="), se = k[1].split("-");
			int s = Integer.parseInt(se[0]), e = Integer.parseInt(se[1]);
			r = req(p, "GET /rec?f=e.mp4", "Range: bytes=" + k[0] + "\r\n");
			assertTrue(c + " " + r, st(r) == 206 && r.contains("Content-Range: bytes " + k[1] + "/1000\r\n") && r.contains("Content-Length: " + (e - s + 1) + "\r\n") && body(r).equals(all.substring(s, e + 1)));
		}
		for (String bad : new String[]{"bytes=1000-", "bytes=500-400", "bytes=-0"}) {
			r = req(p, "GET /rec?f=e.mp4", "Range: " + bad + "\r\n");
			assertTrue(bad + " " + r, st(r) == 416 && r.contains("Content-Range: bytes */1000") && body(r).isEmpty());
		}
		// A malformed range or a unit other than bytes is ignored and the whole file is served.
		for (String ign : new String[]{"bytes=x-y", "items=0-9"}) assertEquals(200, st(req(p, "GET /rec?f=e.mp4", "Range: " + ign + "\r\n")));
		r = req(p, "HEAD /rec?f=e.mp4", "Range: bytes=0-9\r\n");
		assertTrue(r, st(r) == 206 && r.contains("Content-Length: 10\r\n") && body(r).isEmpty());
	}

	@Test public void parseDesRequetes() throws Exception {
		// The path is percent-decoded while query stays raw. q() decodes + and % escapes, nested
		// URLs included. Header names are lowercased and values trimmed, so " v 1 " becomes "v 1".
		// A line without a colon is dropped, leaving two headers.
		InputStream in = new ByteArrayInputStream(("GET /a%20b/c.html?x=1&y=%C3%A9t%C3%A9+ok&u=https%3A%2F%2Fh%2Fi.png%3Fk%3D1%26j%3D2 HTTP/1.1\r\n"
				+ "Host: 127.0.0.1\r\nX-Mixed-Case:  v 1 \r\nsans deux-points\r\n\r\nBODY").getBytes("UTF-8"));
		LocalServer.Req r = LocalServer.parse(in);
		assertEquals("GET /a b/c.html", r.method + " " + r.path);
		assertTrue(r.query.startsWith("x=1&y=%C3%A9t%C3%A9+ok&"));
		assertEquals("1|été ok|https://h/i.png?k=1&j=2|null", r.q("x") + "|" + r.q("y") + "|" + r.q("u") + "|" + r.q("z"));
		assertEquals("v 1 2", r.h.get("x-mixed-case") + " " + r.h.size());
		// Parsing stops at the blank line, leaving the body unread in the stream.
		assertEquals('B', in.read());
		// Bare LF line ends are accepted; with no query, query is an empty string.
		r = LocalServer.parse(new ByteArrayInputStream("HEAD /rec HTTP/1.0\nRange: bytes=1-2\n\n".getBytes()));
		assertEquals("HEAD /rec  bytes=1-2", r.method + " " + r.path + " " + r.query + " " + r.h.get("range"));
		// Empty input or a request line without method and path gives null.
		assertNull(LocalServer.parse(new ByteArrayInputStream(new byte[0])));
		assertNull(LocalServer.parse(new ByteArrayInputStream("JUNK\r\n\r\n".getBytes())));
	}

	/**
	 * Calls /img with an optional width prefix, bypassing proxies. Returns status, body (only
	 * below 400), Content-Type and Cache-Control.
	 */
	static Object[] img(String base, String u, String w) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(base + "/img?" + w + "u=" + Uri.encode(u)).openConnection(Proxy.NO_PROXY);
		int code = c.getResponseCode();
		return new Object[]{code, code < 400 ? Util.readAll(c.getInputStream(), 0) : null, c.getHeaderField("Content-Type"), c.getHeaderField("Cache-Control")};
	}

	@Test public void proxyImages() throws Exception {
		MainActivity a = start().get();
		String base = LocalServer.get(a).base(), u = "https://img.test/png/logo.png", bad = "https://img.test/absent.png";
		HostMap.map("img.test", serve());
		// With w=100 the image is resized to width 100, typed from its sniffed bytes and cached
		// for a week.
		Object[] r = img(base, u, "w=100&");
		byte[] small = (byte[]) r[1];
		assertEquals(Arrays.asList(200, Util.sniff(small), "max-age=604800"), Arrays.asList(r[0], r[2], r[3]));
		BitmapFactory.Options o = new BitmapFactory.Options(); o.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(small, 0, small.length, o);
		assertEquals(100, o.outWidth);
		// One upstream fetch, with the Chrome user agent and identity encoding.
		assertEquals(Arrays.asList("/png/logo.png|" + Net.UA_CHROME + "|null|identity"), LOG);
		assertArrayEquals(small, (byte[]) img(base, u, "w=100&")[1]);   // depuis le disque
		// The second identical call is served from disk without a new upstream request.
		assertEquals(1, LOG.size());
		assertArrayEquals(png, (byte[]) img(base, u, "")[1]);   // sans largeur : autre clé
		// A failed URL is remembered in imgBad about 10 minutes ahead; the repeat gets 404 without
		// reaching upstream. LOG ends at 3: two image variants and one failed fetch.
		assertEquals(404, img(base, bad, "")[0]);   // échec gardé 10 min
		assertEquals(404, img(base, bad, "")[0]);
		long until = ((Map<String, Long>) ReflectionHelpers.getField(LocalServer.get(a), "imgBad")).get(bad);
		assertTrue(Math.abs(until - System.currentTimeMillis() - 600000) < 5000);
		// Non-http schemes, file URLs, loopback, localhost and empty addresses get 400 and are
		// never fetched.
		for (String no : new String[]{"ftp://img.test/png/a.png", "file:///etc/hosts", "http://127.0.0.1:1/png/a.png", "http://localhost/png/a.png", ""})
			assertEquals(no, 400, img(base, no, "")[0]);
		assertEquals(3, LOG.size());
	}

	@Test public void cacheImagesReglages() throws Exception {
		MainActivity a = start().get();
		Bridge b = bridge(a);
		String base = LocalServer.get(a).base();
		HostMap.map("img.test", serve());
		b.setCfg("{\"imgCache\":false}");
		// With imgCache off, each of the two calls goes upstream and nothing is written to the
		// cache folder.
		for (int i = 0; i < 2; i++) assertEquals(200, img(base, "https://img.test/small/x", "")[0]);
		File dir = LocalServer.imgDir(a);
		assertTrue(LOG.size() == 2 && (!dir.exists() || dir.list().length == 0));
		// purge tous les 150 fichiers écrits : au-delà de imgMaxMB, les plus anciens d'abord, jusqu'à 80 %
		b.setCfg("{\"imgCache\":true,\"imgMaxMB\":1}");
		dir.mkdirs();
		File[] old = new File[3];
		for (int i = 0; i < 3; i++) {
			// Three 400 000-byte files aged 3, 2 and 1 hours, so old[0] is the oldest.
			try (FileOutputStream o = new FileOutputStream(old[i] = new File(dir, "vieux" + i))) { o.write(new byte[400000]); }
			old[i].setLastModified(System.currentTimeMillis() - (3 - i) * 3600000L);
		}
		((java.util.concurrent.atomic.AtomicInteger) ReflectionHelpers.getField(LocalServer.get(a), "imgWrites")).set(140);   // 140 images déjà écrites
		for (int i = 0; i < 9; i++) img(base, "https://img.test/small/" + i, "");
		// Gives any purge time to run before checking that old[0] survived.
		Thread.sleep(300);
		assertTrue(old[0].exists());
		// The 150th write starts a purge in the background, hence the polling below.
		img(base, "https://img.test/small/9", "");
		for (int i = 0; i < 100 && old[0].exists(); i++) Thread.sleep(50);
		// Removing only old[0] leaves 800 000 bytes plus ten 100-byte images, which must be under
		// the 80 % target for old[1] to survive. Two old files plus ten images make 12.
		assertTrue(!old[0].exists() && old[1].exists() && old[2].exists() && dir.list().length == 12);
	}

	/**
	 * A minimal WebResourceRequest with the given URL, method and main-frame flag, and a
	 * User-Agent header only when ua is not null.
	 */
	static WebResourceRequest rq(String url, String method, boolean main, String ua) {
		Map<String, String> h = new HashMap<>();
		if (ua != null) h.put("User-Agent", ua);
		return new WebResourceRequest() {
			public Uri getUrl() { return Uri.parse(url); }
			public boolean isForMainFrame() { return main; }
			public boolean isRedirect() { return false; }
			public boolean hasGesture() { return false; }
			public String getMethod() { return method; }
			public Map<String, String> getRequestHeaders() { return h; }
		};
	}
	static WebResourceRequest rq(String url) { return rq(url, "GET", false, null); }

	@Test public void requetesDeLaPage() throws Exception {
		MainActivity a = start().get();
		WebView w = web(a.getWindow().getDecorView());
		WebViewClient c = shadowOf(w).getWebViewClient();
		int port = serve();
		for (String h : new String[]{"api.test", "fonts.googleapis.com", "cdn.jsdelivr.net", "evilgoogle.com"}) HostMap.map(h, port);
		// A cross-origin GET subresource is fetched by the app and returned as a
		// WebResourceResponse.
		WebResourceResponse r = c.shouldInterceptRequest(w, rq("https://api.test/json", "GET", false, "PageUA/1"));
		// Mime type and encoding come from Content-Type, with the charset's quotes removed.
		assertEquals("200 application/json utf-8", r.getStatusCode() + " " + r.getMimeType() + " " + r.getEncoding());
		Map<String, String> h = new HashMap<>();
		r.getResponseHeaders().forEach((k, v) -> h.put(k.toLowerCase(), v));
		// The allowed origin becomes *, expose-headers is added as *, custom headers pass and
		// Set-Cookie is dropped.
		assertEquals("* * 1 null", h.get("access-control-allow-origin") + " " + h.get("access-control-expose-headers") + " " + h.get("x-keep") + " " + h.get("set-cookie"));
		assertEquals("{\"a\":1}", new String(Util.readAll(r.getData(), 0)));
		// user agent : celui de la page, sinon celui de la WebView ; profil choisi : le sien
		c.shouldInterceptRequest(w, rq("https://api.test/json"));
		Cfg.put("ua", "vlc");
		c.shouldInterceptRequest(w, rq("https://api.test/json", "GET", false, "PageUA/1"));
		String wua = w.getSettings().getUserAgentString();
		assertTrue(wua.endsWith(" DNSIPTV-Android"));
		// Without a page user agent, the WebView's is used; once a profile such as vlc is chosen,
		// Net.ua() replaces the page's. Encoding is always forced to identity.
		assertEquals(Arrays.asList("/json|PageUA/1|null|identity", "/json|" + wua + "|null|identity", "/json|" + Net.ua() + "|null|identity"), LOG);
		r = c.shouldInterceptRequest(w, rq("https://api.test/absent"));
		// Upstream error status and body pass through unchanged.
		assertEquals("404 absent", r.getStatusCode() + " " + new String(Util.readAll(r.getData(), 0)));
		// A host that merely contains "google" is still intercepted.
		assertNotNull(c.shouldInterceptRequest(w, rq("https://evilgoogle.com/json")));
		LOG.clear();
		// down.test points at port 1, where nothing listens, so its fetch fails and returns null.
		HostMap.map("down.test", 1);
		// Not intercepted: POST, main-frame loads, loopback, fonts.googleapis.com,
		// cdn.jsdelivr.net even with :443, data URLs and unreachable hosts. LOG stays empty.
		for (WebResourceRequest q : new WebResourceRequest[]{rq("https://api.test/json", "POST", false, null), rq("https://api.test/json", "GET", true, null),
				rq("http://127.0.0.1:" + port + "/json"), rq("https://fonts.googleapis.com/json"), rq("https://cdn.jsdelivr.net:443/json"), rq("data:text/plain,x"), rq("https://down.test/json")})
			assertNull(q.getUrl().toString(), c.shouldInterceptRequest(w, q));
		assertEquals(0, LOG.size());
		// liens : externe → navigateur, local → WebView
		assertTrue(c.shouldOverrideUrlLoading(w, rq("https://example.org/page", "GET", true, null)));
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW + " https://example.org/page", i.getAction() + " " + i.getDataString());
		assertFalse(c.shouldOverrideUrlLoading(w, rq(LocalServer.get(a).base() + "/#x", "GET", true, null)));
		// mailto is consumed without starting any activity.
		assertTrue(c.shouldOverrideUrlLoading(w, rq("mailto:a@b.c", "GET", true, null)));
		assertNull(shadowOf(a).getNextStartedActivity());
	}

	@Test public void reglagesEtJournal() throws Exception {
		MainActivity a = start().get();
		Bridge b = bridge(a);
		int port = serve();
		// Unknown keys such as bogus are dropped, and remoteToken cannot be set from the page.
		assertEquals("{\"ok\":true}", b.setCfg("{\"ua\":\"vlc\",\"proxyMode\":\"custom\",\"proxyHost\":\"127.0.0.1:" + port + "\",\"remoteToken\":\"x\",\"bogus\":1}"));
		JSONObject c = new JSONObject(b.cfg());
		assertEquals("vlc", c.getString("ua"));
		for (Iterator<String> it = c.keys(); it.hasNext(); ) assertTrue(Arrays.asList(Cfg.KEYS).contains(it.next()));
		// cfg() returns every key in Cfg.KEYS and nothing else.
		assertEquals(Cfg.KEYS.length, c.length());   // toutes, celles sans valeur comprises (bgAudio…)
		assertTrue(!Cfg.get().has("bogus") && Cfg.str("remoteToken").isEmpty());
		assertTrue(Util.readText(new File(a.getFilesDir(), "cfg.json")).contains("\"ua\":\"vlc\""));
		// une requête de l'application : par le proxy, avec l'user agent choisi
		assertEquals(200, img(LocalServer.get(a).base(), "http://tv.example/png/a.png", "")[0]);
		assertEquals(Arrays.asList("http://tv.example/png/a.png|VLC/3.0.20 LibVLC/3.0.20|null|identity"), LOG);
		b.log("note de test 42");
		assertTrue(b.journal().contains(" note de test 42\n"));
	}

	@Test public void userAgents() throws Exception {
		start();
		String ch = Net.UA_CHROME;
		// Each case is "profile|custom value|expected UA|customUa". An empty or unknown profile
		// falls back to Chrome; the custom value is trimmed, and a blank one gives Chrome.
		// customUa is false only for "chrome" and the empty profile.
		for (String c : new String[]{"chrome||" + ch + "|false", "||" + ch + "|false", "vlc||VLC/3.0.20 LibVLC/3.0.20|true",
				"kodi||Kodi/21.0 (Linux; Android 12) App_Bitness/64 Version/21.0|true", "smarters||IPTVSmartersPro|true", "okhttp||okhttp/4.12.0|true",
				"custom| Mon/1.0 |Mon/1.0|true", "custom|  |" + ch + "|true", "inconnu||" + ch + "|true"}) {
			String[] k = c.split("\\|");
			Cfg.put("ua", k[0]); Cfg.put("uaCustom", k[1]);
			assertEquals(c, k[2] + "|" + k[3], Net.ua() + "|" + Net.customUa());
		}
	}

	/**
	 * The first proxy the current default selector picks for u.
	 */
	static Proxy sel(String u) { return ProxySelector.getDefault().select(URI.create(u)).get(0); }
	static void mode(String m, String h) { Cfg.put("proxyMode", m); Cfg.put("proxyHost", h); Net.applyProxy(); }

	@Test public void modesDeProxy() throws Exception {
		start();
		ProxySelector sys = ProxySelector.getDefault();
		for (String c : new String[]{"custom|127.0.0.1:3128|HTTP @ 127.0.0.1:3128", "manual| 127.0.0.1 |HTTP @ 127.0.0.1:8080",
				"custom|socks5://127.0.0.1:1080|SOCKS @ 127.0.0.1:1080"}) {
			String[] k = c.split("\\|");
			mode(k[0], k[1]);
			assertEquals(k[2], sel("http://tv.example/a.ts").toString().replace("/", ""));
			// Loopback and localhost always go direct, whatever the mode.
			assertEquals(Proxy.NO_PROXY, sel("http://127.0.0.1:47831/img"));
			assertEquals(Proxy.NO_PROXY, sel("http://localhost/x"));
		}
		mode("system", "");
		// System mode puts back the selector that was in place before.
		assertSame(sys, ProxySelector.getDefault());
		mode("direct", "");
		assertEquals(Proxy.NO_PROXY, sel("http://tv.example/a.ts"));
		ProxySelector direct = ProxySelector.getDefault();
		// An unparsable host keeps the previous selector and logs "proxy : " to the journal.
		mode("custom", "ht tp://mauvais hôte");   // erreur journalisée, sélecteur inchangé
		assertSame(direct, ProxySelector.getDefault());
		assertTrue(Util.readText(Cfg.journalFile()).contains("proxy : "));
		// A blank custom host falls back to the system selector.
		mode("custom", "  ");
		assertSame(sys, ProxySelector.getDefault());
	}

	@Test public void redirectionsSuivies() throws Exception {
		start();
		String base = "http://127.0.0.1:" + serve();
		Cfg.put("ua", "kodi");
		Map<String, String> h = new HashMap<>();
		h.put("X-T", "1"); h.put("Accept-Encoding", "gzip");
		HttpURLConnection c = Net.open(base + "/n/5", h, 5000, 5000);
		// /n/5 follows five redirects to /n/0, six requests in all. Each carries X-T, the kodi
		// user agent and identity encoding, even though gzip was asked.
		assertEquals("200 " + base + "/n/0 fin", c.getResponseCode() + " " + c.getURL() + " " + new String(Util.readAll(c.getInputStream(), 0)));
		assertEquals(6, LOG.size());
		for (int k = 0; k < 6; k++) assertEquals("/n/" + (5 - k) + "|" + Net.ua() + "|1|identity", LOG.get(k));
		LOG.clear();
		// /n/6 would need six redirects and fails after six requests, so five redirects are the
		// most followed.
		try { Net.open(base + "/n/6", h, 5000, 5000); fail(); } catch (Exception e) { assertEquals("trop de redirections", e.getMessage()); }
		assertEquals(6, LOG.size());
		try { Net.open(base + "/noloc", null, 5000, 5000); fail(); } catch (Exception e) { assertEquals("redirection sans adresse", e.getMessage()); }
		// 304 is returned to the caller, not raised as an error.
		assertEquals(304, Net.open(base + "/nm", null, 5000, 5000).getResponseCode());
		// Net.get turns an error status into "HTTP <code>".
		try { Net.get(base + "/absent", null, 0); fail(); } catch (Exception e) { assertEquals("HTTP 404", e.getMessage()); }
	}

	@Test public void telecommande() throws Exception {
		Bridge b = bridge(start().get());
		int port;
		// Finds a free port by binding to 0 and closing.
		try (ServerSocket s = new ServerSocket(0)) { port = s.getLocalPort(); }
		// remote() is empty while remote control is off.
		assertEquals("", b.remote());
		b.setCfg("{\"remote\":true,\"remotePort\":" + port + "}");
		String t = Cfg.str("remoteToken"), r = get(port, "/?t=" + t);
		// Enabling generates a 24-hex-digit token; remote() gives a numeric-IP URL with the port
		// and token.
		assertTrue(t.matches("[0-9a-f]{24}") && b.remote().matches("http://[0-9.]+:" + port + "/\\?t=" + t));
		assertTrue(r.startsWith("HTTP/1.1 200") && r.contains("text/html") && r.contains("<html"));
		// Pairs of path and expected JS. The first, key:down, dispatches a key event instead and
		// is checked in JsLog.KEYS.
		String[] gets = {"/cmd?c=key:down", "", "/cmd?c=pp", ev("remote:cmd", "\"pp\""), "/src?u=" + Uri.encode("http://h/l.m3u"), ev("remote:src", JSONObject.quote("http://h/l.m3u")),
				"/open?id=42", ev("remote:open", "42"), "/search?q=journal%20du%20soir", ev("remote:search", "\"journal du soir\"")};
		for (int i = 0; i < gets.length; i += 2) {
			// Each path already has a query, so the token is appended with &; every accepted
			// command answers "ok".
			assertTrue(get(port, gets[i] + "&t=" + t).endsWith("\r\n\r\nok"));
			idle();
			if (i > 0) assertEquals(gets[i], gets[i + 1], lastJs());
		}
		assertEquals(KeyEvent.KEYCODE_DPAD_DOWN, (int) JsLog.KEYS.get(0));
		String m3u = "#EXTM3U\n#EXTINF:-1,Une\nhttp://h/1.ts\n", sub = "{\"name\":\"a b.srt\",\"text\":\"1\\n00:00:01,000 --> 00:00:02,000\\nSalut\\n\"}";
		// POST bodies: the playlist is forwarded as a JSON string, the subtitle JSON
		// re-serialized. Content-Length counts UTF-8 bytes.
		for (String[] p : new String[][]{{"/import", m3u, ev("remote:import", JSONObject.quote(m3u))}, {"/sub", sub, ev("remote:sub", new JSONObject(sub).toString())}}) {
			assertTrue(http(port, "POST " + p[0] + "?t=" + t + " HTTP/1.1\r\nContent-Length: " + p[1].getBytes("UTF-8").length + "\r\n\r\n" + p[1]).endsWith("ok"));
			idle();
			assertEquals(p[2], lastJs());
		}
		// A missing or wrong token gives 403; /cmd without c gives 404.
		assertTrue(get(port, "/cmd?c=pp").startsWith("HTTP/1.1 403") && get(port, "/cmd?c=pp&t=" + t + "0").startsWith("HTTP/1.1 403"));
		assertTrue(get(port, "/cmd?t=" + t).startsWith("HTTP/1.1 404"));
		b.setCfg("{\"remote\":false}");
		assertEquals("", b.remote());
		// Disabling closes the remote server; up to 20 tries 50 ms apart allow for a connection
		// accepted just after close.
		for (int i = 0; ; i++) {   // la JVM peut encore accepter une connexion juste après close()
			try { get(port, "/?t=" + t); } catch (ConnectException e) { break; }
			assertTrue(i < 20); Thread.sleep(50);
		}
	}

	@Test public void exportEtAccueil() throws Exception {
		MainActivity a = start().get();
		Bridge b = bridge(a);
		ByteArrayOutputStream dl = new ByteArrayOutputStream();
		// Captures what is written to the first Downloads insert, which gets id 1.
		shadowOf(a.getContentResolver()).registerOutputStream(Uri.parse(MediaStore.Downloads.EXTERNAL_CONTENT_URI + "/1"), dl);
		// The / in the name becomes _, and the reply is the display path of the saved file.
		assertEquals("Téléchargements/DNS TV/fav_1.json", b.export("fav/1.json", "[\"é\"]", "application/json"));
		assertEquals("[\"é\"]", dl.toString("UTF-8"));
		ContentValues cv = shadowOf(a.getContentResolver()).getInsertStatements().get(0).getContentValues();
		assertEquals("Download/DNS TV", cv.getAsString(MediaStore.Downloads.RELATIVE_PATH));
		// Export also opens a chooser around a SEND intent of the same type, whose stream URI uses
		// the local.dnsiptv.files authority.
		Intent ch = shadowOf(a).getNextStartedActivity(), send = ch.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_CHOOSER + " " + Intent.ACTION_SEND + " application/json", ch.getAction() + " " + send.getAction() + " " + send.getType());
		assertEquals("local.dnsiptv.files", ((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getAuthority());
		// The shared copy lives under exports in the cache folder.
		assertEquals("[\"é\"]", Util.readText(new File(a.getCacheDir(), "exports/fav_1.json")));
		b.homeSave("films", "[{\"id\":\"1\",\"t\":\"Un\"}]");   // flux d'accueil par clé
		b.homeSave("series", "[2]");
		// Invalid JSON is not saved, so "films" keeps its earlier value.
		b.homeSave("films", "pas du json");
		assertEquals("Un", new JSONArray(b.homeLoad("films")).getJSONObject(0).getString("t"));
		// An unknown key loads as [].
		assertEquals("[2] []", b.homeLoad("series") + " " + b.homeLoad("autre"));
	}

	@Test public void rapportAppareil() throws Exception {
		Bridge b = bridge(start().get());
		JSONObject caps = new JSONObject(b.caps());
		// caps() has no error and reports a non-TV device.
		assertFalse(caps.toString(), caps.has("error") || caps.getBoolean("tv"));
		assertEquals(35, caps.getInt("sdk"));
		for (String k : new String[]{"version", "keystore", "pip", "notif", "avc", "ramMB", "net"}) assertTrue(k, caps.has(k));
		// "null" when no crash is pending.
		assertEquals("null", b.crash());
		// An uncaught exception in a thread is recorded with the thread name and message; reading
		// it clears it, and the journal keeps a trace.
		Thread t = new Thread(() -> { throw new IllegalStateException("boum"); }, "fil-test");
		t.start(); t.join();
		JSONObject cr = new JSONObject(b.crash());
		assertEquals("fil-test", cr.getString("thread"));
		assertTrue(cr.getString("msg").contains("IllegalStateException: boum"));
		assertEquals("null", b.crash());
		assertTrue(b.journal().contains("PLANTAGE (fil-test)"));
		// moteur de rendu arrêté, appli à l'écran : rapporté une fois, WebView libérée
		MainActivity a = start().get();
		WebView w = web(a.getWindow().getDecorView());
		b = bridge(a);
		// A crashed renderer is handled (returns true), the WebView is removed from the window and
		// reported once under "WebView".
		assertTrue(shadowOf(w).getWebViewClient().onRenderProcessGone(w, new RenderProcessGoneDetail() {
			@Override public boolean didCrash() { return true; }
			@Override public int rendererPriorityAtExit() { return 0; }
		}));
		assertNull(web(a.getWindow().getDecorView()));
		cr = new JSONObject(b.crash());
		assertEquals("WebView", cr.getString("thread"));
		assertTrue(cr.getString("msg").contains("(plantage)"));
		assertEquals("null", b.crash());
	}

	@Test public void aidesDeLaPage() throws Exception {
		MainActivity a = start().get();
		Bridge b = bridge(a);
		b.prompt("p1", "{\"label\":\"Nom\",\"value\":\"abc\"}");
		// OK sends the field's value to __andPrompt, Cancel sends null; p1 must never also get
		// null.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		b.prompt("p2", null);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		String pr = "window.__andPrompt&&__andPrompt(";
		assertTrue(JsLog.JS.contains(pr + "\"p1\",\"abc\")") && JsLog.JS.contains(pr + "\"p2\",null)") && !JsLog.JS.contains(pr + "\"p1\",null)"));
		String shot = b.shot(null);
		byte[] head = new byte[8];
		try (FileInputStream in = new FileInputStream(shot)) { assertEquals(8, in.read(head)); }
		// shot() returns a .png path whose first 8 bytes sniff as PNG.
		assertTrue(shot.endsWith(".png") && Util.sniff(head).equals("image/png"));
		b.keepAwake(true);
		// keepAwake toggles FLAG_KEEP_SCREEN_ON on the window.
		assertTrue((a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
		b.keepAwake(false);
		assertEquals(0, a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		b.setFull(true);
		// setFull toggles fullscreen system UI flags, clearing all of them on false.
		assertTrue((a.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_FULLSCREEN) != 0);
		b.setFull(false);
		assertEquals(0, a.getWindow().getDecorView().getSystemUiVisibility());
		b.openUrl("https://example.org/aide");
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW + " https://example.org/aide", i.getAction() + " " + i.getDataString());
		// ftp addresses, and http addresses with no video player installed, return false.
		assertFalse(b.openExternal("ftp://h/v.mp4") || b.openExternal("http://h/v.mp4"));   // pas de lecteur
		ResolveInfo ri = new ResolveInfo();
		ri.activityInfo = new ActivityInfo();
		ri.activityInfo.packageName = "org.lecteur"; ri.activityInfo.name = "org.lecteur.Lire";
		// Registers a player for http video so openExternal finds one.
		shadowOf(a.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse("http://h/v.mp4"), "video/*"), ri);
		assertTrue(b.openExternal("http://h/v.mp4"));
		i = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("http://h/v.mp4 video/*", i.getDataString() + " " + i.getType());
		b.notifPermission();
		idle();
		// Notification permission is requested with request code 8.
		assertEquals(8, shadowOf(a).getLastRequestedPermission().requestCode);
		assertArrayEquals(new String[]{android.Manifest.permission.POST_NOTIFICATIONS}, shadowOf(a).getLastRequestedPermission().requestedPermissions);
		JSONObject env = new JSONObject(b.env());
		assertTrue(!env.getBoolean("tv") && env.getInt("sdk") == 35 && env.getInt("w") > 0 && env.getInt("h") > 0 && env.has("version"));
	}

	@Test public void touchesEtCycleDeVie() throws Exception {
		ActivityController<MainActivity> c = start();
		MainActivity a = c.get();
		ShadowWebView w = shadowOf(web(a.getWindow().getDecorView()));
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		// Back is handed to the page's __andBack, and the page's answer decides what follows.
		assertTrue(a.dispatchKeyEvent(back));
		assertTrue(w.getLastEvaluatedJavascript().contains("__andBack"));
		// "true" means the page closed something, so no exit toast appears.
		w.getLastEvaluatedJavascriptCallback().onReceiveValue("true");   // la page a fermé quelque chose
		assertNull(ShadowToast.getLatestToast());
		// With "false" twice, the first shows the exit toast and only the second moves the task to
		// the back.
		for (int k = 0; k < 2; k++) {
			a.dispatchKeyEvent(back);
			w.getLastEvaluatedJavascriptCallback().onReceiveValue("false");
			assertEquals(k == 1, shadowOf(a).isTaskMovedToBack());
		}
		assertEquals("Appuyez encore sur Retour pour quitter", ShadowToast.getTextOfLatestToast());
		JsLog.JS.clear();
		// Menu and Search are forwarded to the page as __andKey.
		assertTrue(a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU)) && a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SEARCH)));
		a.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_MODERATE);
		a.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW);
		// A moderate trim emits nothing; a low one emits mem:low with 10.
		assertEquals("[window.__andKey&&__andKey(\"menu\"), window.__andKey&&__andKey(\"search\"), " + ev("mem:low", "10") + "]", JsLog.JS.toString());
		// A short pause and resume emits no power event.
		c.pause().resume().pause();
		// pausedAt is private; set by reflection so the next resume sees a 61-second pause.
		ReflectionHelpers.setField(a, "pausedAt", System.currentTimeMillis() - 61000);   // en pause depuis 61 s
		c.resume();
		// Only the long pause yields power:event "resume", exactly once.
		assertEquals(1, JsLog.JS.stream().filter(s -> s.contains("power:event")).count());
		assertEquals(ev("power:event", "\"resume\""), lastJs());
		// app:pause is emitted with single-quoted JS, unlike ev().
		assertTrue(JsLog.JS.contains("window.__andEmit&&__andEmit('app:pause',null)"));
		Configuration land = new Configuration(a.getResources().getConfiguration());
		land.orientation = Configuration.ORIENTATION_LANDSCAPE;
		land.screenWidthDp = 470; land.screenHeightDp = 320;
		// A landscape configuration change keeps the same activity and re-emits env after about
		// 300 ms.
		c.configurationChange(land);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		assertSame(a, c.get());
		assertTrue(lastJs().startsWith("window.__andEmit&&__andEmit(\"env\",{\"tv\":false,"));
	}
}
