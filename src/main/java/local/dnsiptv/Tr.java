package local.dnsiptv;

import android.content.Context;
import android.widget.Toast;

/** Textes de l'interface : livrée en français seulement, le texte est rendu tel quel. */
final class Tr {
    private Tr() {}

    static String t(String s) { return s; }

    static String[] t(String[] s) { return s; }

    static Toast toast(Context c, String s, int len) { return Toast.makeText(c, t(s), len); }
}
