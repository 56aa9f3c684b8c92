package local.dnsiptv;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.widget.RemoteViews;

public class Widget extends AppWidgetProvider {

    // Chaque bouton est un intent "dnstv://go?to=…" ouvert dans MainActivity.
    private static PendingIntent go(Context c, String to, int req) {
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("dnstv://go?to=" + to))
                .setClass(c, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // FLAG_IMMUTABLE is only added from API 23, where it exists. Each button passes its own
        // request code, which keeps the four PendingIntents separate.
        int f = PendingIntent.FLAG_UPDATE_CURRENT
                | (Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_IMMUTABLE : 0);
        return PendingIntent.getActivity(c, req, i, f);
    }

    // Rafraîchit le(s) widget(s) placé(s)
    static void refresh(Context c) {
        try {
            AppWidgetManager m = AppWidgetManager.getInstance(c);
            // With no widget placed, nothing is drawn. Any exception is swallowed, so callers of
            // refresh() are never affected.
            int[] ids = m.getAppWidgetIds(new ComponentName(c, Widget.class));
            if (ids.length > 0) draw(c, m, ids);
        } catch (Exception ignore) {}
    }

    private static void draw(Context c, AppWidgetManager m, int[] ids) {
        Cfg.init(c.getApplicationContext());
        // libellés lus dans la configuration (clés "wTitle" et "wSub")
        String title = Cfg.str("wTitle"), sub = Cfg.str("wSub");
        for (int id : ids) {
            RemoteViews v = new RemoteViews(c.getPackageName(), R.layout.widget);
            // An empty title keeps the layout's own text, while an empty subtitle falls back to
            // "DNS TV".
            if (!title.isEmpty()) v.setTextViewText(R.id.w_t1, title);
            v.setTextViewText(R.id.w_t2, sub.isEmpty() ? "DNS TV" : sub);
            v.setOnClickPendingIntent(R.id.w_resume, go(c, "resume", 1));
            v.setOnClickPendingIntent(R.id.w_fav, go(c, "fav", 2));
            v.setOnClickPendingIntent(R.id.w_search, go(c, "search", 3));
            v.setOnClickPendingIntent(R.id.w_guide, go(c, "guide", 4));
            m.updateAppWidget(id, v);
        }
    }

    @Override
    public void onUpdate(Context c, AppWidgetManager m, int[] ids) {
        draw(c, m, ids);
    }
}
