/*
 * Small shared helpers with no shared state. They read a stream or a file in full, test whether a
 * URL is HTTP or points at this device, map a file extension to a MIME type, hash text with SHA-1,
 * guess an image type from its first bytes, and clean up a file name.
 */
package local.dnsiptv;

import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;

/** Petits outils communs : lecture de flux, adresses, types MIME, noms de fichiers. */
final class Util {
    private Util() {}

    /** Lit tout le flux puis le ferme ; max 0 = sans limite, au-delà de max : exception. */
    static byte[] readAll(InputStream in, int max) throws Exception {
        // The try-with-resources closes the caller's stream even when the size limit throws.
        try (InputStream is = in) {
            ByteArrayOutputStream o = new ByteArrayOutputStream();
            byte[] b = new byte[65536]; int n;
            // The loop stops at end of stream, when read returns -1.
            while ((n = is.read(b)) > 0) {
                o.write(b, 0, n);
                // The limit is checked after each chunk, so up to 64 KiB beyond max can be
                // buffered before the throw. For example, with max 1000, a first read of 5000
                // bytes throws at once.
                if (max > 0 && o.size() > max) throw new Exception("trop de données");
            }
            return o.toByteArray();
        }
    }

    static String readText(File f) throws Exception {
        // Decodes the whole file as UTF-8, with no size limit.
        return new String(readAll(new FileInputStream(f), 0), StandardCharsets.UTF_8);
    }

    static boolean isHttp(String u) {
        if (u == null) return false;
        String l = u.toLowerCase(Locale.ROOT);
        return l.startsWith("http://") || l.startsWith("https://");
    }

    /** Adresse de cet appareil même (127.0.0.1 ou localhost). */
    static boolean isLocal(String u) {
        // A null URL gives a null host, so the result is false. Only the parsed host is compared.
        String h = u == null ? null : Uri.parse(u).getHost();
        return "127.0.0.1".equals(h) || "localhost".equalsIgnoreCase(h);
    }

    static String mime(String name) {
        // The extension is the text after the last dot. With no dot, lastIndexOf returns -1, so
        // the whole name is used, and an unknown value falls through to octet-stream.
        String n = name.toLowerCase(Locale.ROOT), e = n.substring(n.lastIndexOf('.') + 1);
        switch (e) {
            case "html": return "text/html; charset=utf-8";
            case "js": return "application/javascript; charset=utf-8";
            case "css": return "text/css; charset=utf-8";
            case "json": return "application/json; charset=utf-8";
            case "txt": return "text/plain; charset=utf-8";
            case "svg": return "image/svg+xml";
            case "png": return "image/png";
            case "jpg": return "image/jpeg";
            case "gif": return "image/gif";
            case "webp": return "image/webp";
            case "ico": return "image/x-icon";
            case "ts": return "video/mp2t";
            case "mp4": case "m4v": return "video/mp4";
            case "mkv": return "video/x-matroska";
            case "mov": return "video/quicktime";
            case "webm": return "video/webm";
            case "m3u8": return "application/vnd.apple.mpegurl";
            default: return "application/octet-stream";
        }
    }

    static String sha1(String s) {
        try {
            StringBuilder sb = new StringBuilder();
            // Each digest byte becomes two lowercase hex digits, 40 characters in all.
            for (byte b : MessageDigest.getInstance("SHA-1").digest(s.getBytes(StandardCharsets.UTF_8)))
                sb.append(String.format(Locale.ROOT, "%02x", b));
            return sb.toString();
        } catch (Exception e) { throw new RuntimeException(e); }
    }

    /** Type d'image d'après les premiers octets. */
    static String sniff(byte[] b) {
        // Each check first makes sure the array is long enough for the bytes it reads. & 0xff lets
        // signed bytes be compared as 0 to 255.
        if (b.length > 3 && (b[0] & 0xff) == 0x89 && b[1] == 'P' && b[2] == 'N' && b[3] == 'G') return "image/png";
        if (b.length > 2 && (b[0] & 0xff) == 0xff && (b[1] & 0xff) == 0xd8) return "image/jpeg";
        if (b.length > 3 && b[0] == 'G' && b[1] == 'I' && b[2] == 'F') return "image/gif";
        // WebP needs the RIFF header and the WEBP tag at offset 8, so the array must hold at least
        // 12 bytes.
        if (b.length > 11 && b[0] == 'R' && b[1] == 'I' && b[2] == 'F' && b[3] == 'F'
                && b[8] == 'W' && b[9] == 'E' && b[10] == 'B' && b[11] == 'P') return "image/webp";
        return "application/octet-stream";
    }

    /** Nom de fichier sûr : sans / \ : * ? " < > | ni caractères de contrôle, 80 caractères au plus. */
    static String safeName(String s) {
        // Removes the listed characters and control characters, then trims the surrounding spaces.
        String n = (s == null ? "" : s).replaceAll("[/\\\\:*?\"<>|\\p{Cntrl}]", "").trim();
        // Trims again after the cut, because cutting can leave trailing spaces.
        if (n.length() > 80) n = n.substring(0, 80).trim();
        // A name that ends up empty gets a fixed default, so callers always receive a name they
        // can use.
        return n.isEmpty() ? "Enregistrement" : n;
    }
}
