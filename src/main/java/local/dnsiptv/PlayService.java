/*
 * Keeps playback alive while the app is in the background by running as a foreground service with
 * an ongoing notification that shows the stream title. start and stop are the entry points for
 * other code. The notification's button sends the STOP action back to onStartCommand, which runs
 * the static onStop hook before shutting the service down.
 */
package local.dnsiptv;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;

/**
 * Service de lecture en arrière-plan : service de premier plan qui garde
 * l'application active pendant qu'un flux tourne. Une notification montre
 * le titre et un bouton « Arrêter ».
 */
public class PlayService extends Service {

    private static final String CH = "lecture";
    /**
     * Action string carried by the notification's stop intent and matched at the top of
     * onStartCommand.
     */
    static final String STOP = "local.dnsiptv.PLAY_STOP";

    /** Action du bouton « Arrêter » de la notification. */
    static Runnable onStop;

    /** Démarre (ou met à jour) le service de premier plan avec le titre donné. */
    static void start(Context c, String title) {
        // On API 26 and later the service is started as a foreground service, which onStartCommand
        // honours by calling startForeground; a repeated start posts the same notification again
        // with the new title.
        Intent i = new Intent(c, PlayService.class).putExtra("t", title);
        try {
            if (Build.VERSION.SDK_INT >= 26) c.startForegroundService(i);
            else c.startService(i);
        } catch (Exception e) {
            Cfg.log("lecture en arrière-plan : " + e);
        }
    }

    /** Arrête le service et retire la notification. */
    static void stop(Context c) {
        try {
            c.stopService(new Intent(c, PlayService.class));
        } catch (Exception ignored) { }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && STOP.equals(intent.getAction())) {
            if (onStop != null) onStop.run();   // prévient le lecteur
            stopForeground(true);
            stopSelf();
            return START_NOT_STICKY;            // pas de redémarrage intempestif
        }
        NotificationManager nm = (NotificationManager)
            getSystemService(NOTIFICATION_SERVICE);
        // The channel is created on the first start only; later starts find it and reuse it.
        if (Build.VERSION.SDK_INT >= 26 && nm.getNotificationChannel(CH) == null) {
            nm.createNotificationChannel(new NotificationChannel(
                CH, "Lecture en arrière-plan", NotificationManager.IMPORTANCE_LOW));
        }
        // FLAG_UPDATE_CURRENT refreshes the existing pending intents on each start, and the
        // distinct request codes 0 and 1 keep the open and stop intents from replacing each other.
        int piFlags = PendingIntent.FLAG_UPDATE_CURRENT
            | (Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_IMMUTABLE : 0);
        // Toucher la notification ramène MainActivity (SINGLE_TOP)…
        PendingIntent open = PendingIntent.getActivity(this, 0,
            new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), piFlags);
        // …et « Arrêter » renvoie l'action STOP au service.
        PendingIntent stop = PendingIntent.getService(this, 1,
            new Intent(this, PlayService.class).setAction(STOP), piFlags);
        Notification.Builder b = Build.VERSION.SDK_INT >= 26
            ? new Notification.Builder(this, CH) : new Notification.Builder(this);
        // When there is no title extra, or no intent at all, the title falls back to "DNS TV".
        b.setSmallIcon(android.R.drawable.ic_media_play)
            .setContentTitle(intent != null && intent.getStringExtra("t") != null
                ? intent.getStringExtra("t") : "DNS TV")
            .setContentText(Tr.t("Lecture en arrière-plan"))
            .setContentIntent(open)
            .setOngoing(true)
            .addAction(new Notification.Action.Builder(
                android.R.drawable.ic_media_pause, Tr.t("Arrêter"), stop).build());
        // Type de service de premier plan : lecture multimédia (API 29+).
        if (Build.VERSION.SDK_INT >= 29) {
            // Both branches use notification id 7, so each start replaces the one notification
            // instead of adding another.
            startForeground(7, b.build(), ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
        } else {
            startForeground(7, b.build());
        }
        return START_NOT_STICKY;
    }
}
