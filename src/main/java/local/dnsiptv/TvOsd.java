/*
 * Builds the TV player overlay: a title bar at the top, an action menu on the right, and a channel
 * list on the left. All three are added to the given root and start hidden. peek shows only the
 * title bar, show fills the menu with actions that call the NativePlayer, and showList fills the
 * channel list from it. A single hide task on the main-thread handler clears the bar and the menu.
 * peek, show and touch cancel that task and post it again, so the latest call sets the delay.
 */
package local.dnsiptv;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/** Affichage à l'écran du lecteur sur TV : bandeau de titre, actions du lecteur et liste des chaînes. */
final class TvOsd {
    private final NativePlayer np;
    private final Activity act;
    private final TextView bar;
    private final LinearLayout menu;
    private final ListView chans;
    private final Handler h = new Handler(Looper.getMainLooper());
    /**
     * A single shared instance, so that removeCallbacks can find and cancel the pending hide.
     */
    private final Runnable hideR = this::hide;

    TvOsd(NativePlayer np, Activity act, FrameLayout root) {
        this.np = np; this.act = act;
        bar = new TextView(act); bar.setTextColor(0xffffffff); bar.setTextSize(20); bar.setBackgroundColor(0xcc000000);
        bar.setPadding(32, 20, 32, 20); bar.setVisibility(View.GONE);
        // -1 and -2 are match_parent and wrap_content, so the bar spans the full width at the top.
        root.addView(bar, new FrameLayout.LayoutParams(-1, -2, Gravity.TOP));
        menu = new LinearLayout(act); menu.setOrientation(LinearLayout.VERTICAL); menu.setBackgroundColor(0xe0141a2c);
        menu.setPadding(16, 16, 16, 16); menu.setVisibility(View.GONE);
        root.addView(menu, new FrameLayout.LayoutParams(-2, -2, Gravity.END | Gravity.CENTER_VERTICAL));
        chans = new ListView(act); chans.setBackgroundColor(0xe0141a2c); chans.setVisibility(View.GONE);
        // Picking a row closes the list and zaps to that row's index. The index matches the order
        // of np.list(), which showList used to build the rows.
        chans.setOnItemClickListener((p, v, i, id) -> { hideList(); np.zapTo(i); });
        root.addView(chans, new FrameLayout.LayoutParams(600, -1, Gravity.START));
    }

    /**
     * The title is empty when nothing is playing.
     */
    private void title() { JSONObject it = np.item(); bar.setText(it == null ? "" : np.label(it)); }

    /** Bandeau de titre seul, 3 s. */
    void peek() {
        // If the menu is already open, only its hide delay is extended, so the 3 s peek delay does
        // not cut it short.
        if (visible()) { touch(); return; }
        title(); bar.setVisibility(View.VISIBLE);
        h.removeCallbacks(hideR); h.postDelayed(hideR, 3000);
    }

    /** Bandeau et actions du lecteur. */
    void show() {
        title(); bar.setVisibility(View.VISIBLE);
        // The menu is rebuilt on every show because its entries depend on the current state; for
        // example, the back-to-live action appears only while shiftPlaying is true.
        menu.removeAllViews();
        PlayerTools.Dialogs d = np.phoneDialogs();
        add("Lecture / pause", () -> np.cmd("pp"));
        // Cycles through the three resize modes: 0, 1, 2, then back to 0.
        add("Format de l'image", () -> np.setResize((np.resizeMode() + 1) % 3));
        add("Son", () -> PlayerTools.volumeMenu(act, d, np.audioMode(), np::setAudioMode));
        add("Taille des sous-titres", () -> PlayerTools.subSizeMenu(act, d, np.subSize(), np::setSubSize));
        add("Qualité", () -> np.quality(d));
        add("Infos techniques", () -> np.techInfo(d));
        add("Minuteur de mise en veille", this::sleep);
        if (np.shiftPlaying()) add("Retour au direct", np::goLive);
        add("Ouvrir avec…", np::openWith);
        add("Continuer sur…", () -> np.handoff(d));
        menu.setVisibility(View.VISIBLE);
        // Focus goes to the first action, so the remote's arrow keys work at once.
        if (menu.getChildCount() > 0) menu.getChildAt(0).requestFocus();
        touch();
    }

    private void add(String label, Runnable r) {
        TextView t = new TextView(act); t.setText(Tr.t(label)); t.setTextColor(0xffffffff); t.setTextSize(18);
        t.setPadding(24, 14, 24, 14); t.setFocusable(true); t.setBackgroundColor(0);
        t.setOnFocusChangeListener((v, f) -> v.setBackgroundColor(f ? 0xff3d8bff : 0));
        // The overlay is hidden first, and then the action runs.
        t.setOnClickListener(v -> { hide(); r.run(); });
        menu.addView(t);
    }

    private void sleep() {
        // The index chosen in the dialog reads from mins, so the labels and mins must stay in the
        // same order. The first entry, 0, matches the disabled label.
        final int[] mins = {0, 15, 30, 60, 90};
        long left = np.sleepLeft();
        // The remaining time is rounded up to whole minutes: 60001 ms gives (60001 + 59999) /
        // 60000 = 2 min.
        new AlertDialog.Builder(act).setTitle(left > 0 ? Tr.t("Arrêt dans") + " " + (left + 59999) / 60000 + " min" : Tr.t("Minuteur de mise en veille"))
                .setItems(Tr.t(new String[]{"Désactivé", "15 min", "30 min", "1 h", "1 h 30"}), (di, w) -> np.setSleep(mins[w])).show();
    }

    /**
     * The channel list is left alone; hideList closes it.
     */
    void hide() { h.removeCallbacks(hideR); bar.setVisibility(View.GONE); menu.setVisibility(View.GONE); }
    boolean visible() { return menu.getVisibility() == View.VISIBLE; }
    /**
     * True when only the title bar is showing, as after peek.
     */
    boolean peeking() { return bar.getVisibility() == View.VISIBLE && !visible(); }
    /** Garde le bandeau affiché 6 s de plus. */
    void touch() { h.removeCallbacks(hideR); h.postDelayed(hideR, 6000); }

    void showList() {
        List<String> l = new ArrayList<>();
        for (JSONObject it : np.list()) l.add(np.label(it));
        chans.setAdapter(new ArrayAdapter<>(act, android.R.layout.simple_list_item_1, l));
        chans.setVisibility(View.VISIBLE);
        // Selects the current channel when there is one. An index of -1 means there is none, and
        // nothing is selected.
        if (np.idx() >= 0) chans.setSelection(np.idx());
        chans.requestFocus();
    }
    void hideList() { chans.setVisibility(View.GONE); }
    boolean listVisible() { return chans.getVisibility() == View.VISIBLE; }

    /** Comme le bouton REC : la page démarre ou arrête l'enregistrement de la chaîne. */
    void rec() {
        JSONObject it = np.item();
        // Sends the item's id to the page's record handler. The && guard skips the call when the
        // page has not defined that handler.
        if (it != null) np.host().js("window.__andRec&&__andRec(" + JSONObject.quote(it.optString("id")) + ")");
    }
}
