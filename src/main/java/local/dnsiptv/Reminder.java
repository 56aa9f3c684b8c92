/*
 * Schedules one alarm per tag with AlarmManager. When the alarm fires, onReceive posts a
 * notification, and tapping it reopens MainActivity with the tag in the notifyTag extra. set and
 * cancel both build the broadcast PendingIntent from the tag through alarm, so cancel finds the
 * alarm that set created. The title and text travel to onReceive as intent extras.
 */
package local.dnsiptv;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

/**
 * Rappels de programme : une alarme par étiquette, puis une notification à l'heure dite ;
 * la toucher rouvre MainActivity avec l'extra notifyTag.
 */
public class Reminder extends BroadcastReceiver {
    static final String CH = "rappels";
    /**
     * With UPDATE_CURRENT, a second set with the same tag replaces the extras of the pending
     * intent instead of creating another one.
     */
    private static final int FLAGS = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;

    private static PendingIntent alarm(Context c, String tag, String title, String text) {
        Intent i = new Intent(c, Reminder.class).putExtra("tag", tag).putExtra("title", title).putExtra("text", text);
        // The request code is the tag's hash, so the same tag always yields the same
        // PendingIntent. Setting it again therefore replaces the alarm, and cancel matches it.
        return PendingIntent.getBroadcast(c, tag.hashCode(), i, FLAGS);
    }

    static boolean set(Context c, String tag, String title, String text, long atMs) {
        try {
            AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
            PendingIntent pi = alarm(c, tag, title, text);
            // Before API 31, exact alarms need no check. From API 31 on, without exact-alarm
            // permission, an inexact alarm is used, and it can still fire while the device is
            // idle.
            if (Build.VERSION.SDK_INT < 31 || am.canScheduleExactAlarms()) am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, atMs, pi);
            else am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, atMs, pi);
            return true;
        } catch (Exception e) {
            Cfg.log("rappel impossible : " + e);
            return false;
        }
    }

    static void cancel(Context c, String tag) {
        // Extras play no part in PendingIntent matching, so the null title and text still find the
        // alarm. A null tag does nothing.
        if (tag != null) ((AlarmManager) c.getSystemService(Context.ALARM_SERVICE)).cancel(alarm(c, tag, null, null));
    }

    @Override public void onReceive(Context c, Intent it) {
        String tag = it.getStringExtra("tag");
        if (tag == null) return;
        NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26, and this one is created the first time it
        // is missing.
        if (Build.VERSION.SDK_INT >= 26 && nm.getNotificationChannel(CH) == null)
            nm.createNotificationChannel(new NotificationChannel(CH, "Rappels de programme", NotificationManager.IMPORTANCE_HIGH));
        Intent open = new Intent(c, MainActivity.class).putExtra("notifyTag", tag)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        Notification n = (Build.VERSION.SDK_INT >= 26 ? new Notification.Builder(c, CH) : new Notification.Builder(c)).setSmallIcon(android.R.drawable.ic_popup_reminder)
                .setContentTitle(it.getStringExtra("title")).setContentText(it.getStringExtra("text"))
                .setAutoCancel(true).setContentIntent(PendingIntent.getActivity(c, tag.hashCode(), open, FLAGS)).build();
        // The tag plus id 1 identifies the notification, so a later reminder with the same tag
        // replaces the one already shown.
        nm.notify(tag, 1, n);
    }
}
