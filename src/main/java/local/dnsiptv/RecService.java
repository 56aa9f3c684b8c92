/*
 * Keeps the app in the foreground with a single ongoing notification while recordings run; tapping
 * it reopens MainActivity. Each start command updates the count shown and stops the service when
 * Recorder.RECS is empty.
 */
package local.dnsiptv;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;

/**
 * Notification persistante pendant un enregistrement. Le service
 * s'arrête dès qu'aucun enregistrement n'est en cours.
 */
public class RecService extends Service {
	static final String CH = "rec";

	@Override
	public IBinder onBind(Intent it) { return null; }

	@Override
	public int onStartCommand(Intent it, int flags, int startId) {
		// A missing intent or extra counts as one recording.
		int active = it != null ? it.getIntExtra("n", 1) : 1;
		NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// The channel is created only once, at low importance, and only from API 26, where
		// builders need a channel id.
		if (Build.VERSION.SDK_INT >= 26 && nm.getNotificationChannel(CH) == null)
			nm.createNotificationChannel(new NotificationChannel(CH,
					"Enregistrements", NotificationManager.IMPORTANCE_LOW));
		Intent open = new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		PendingIntent tap = PendingIntent.getActivity(this, 0, open,
				PendingIntent.FLAG_UPDATE_CURRENT
						| (Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_IMMUTABLE : 0));
		Notification.Builder nb = Build.VERSION.SDK_INT >= 26
				? new Notification.Builder(this, CH) : new Notification.Builder(this);
		nb.setSmallIcon(android.R.drawable.ic_media_play)
				.setContentTitle("DNS TV")
				.setContentText(active > 1 ? active + " enregistrements en cours"
						: "Enregistrement en cours")
				.setOngoing(true)
				.setContentIntent(tap);
		Notification n = nb.build();
		// Every start uses id 42, so each call replaces the same notification with the new count.
		try {
			// Android 10+ : type de premier plan dataSync
			if (Build.VERSION.SDK_INT >= 29)
				startForeground(42, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
			else
				startForeground(42, n);
		} catch (Exception e) {
			Cfg.log("premier plan impossible : " + e);
		}
		// Checked after startForeground, so a start with nothing recording enters the foreground
		// and then stops.
		if (Recorder.RECS.isEmpty()) stopSelf();
		// The system does not restart the service after killing it.
		return START_NOT_STICKY;
	}

	@Override
	public void onTimeout(int startId, int fgsType) {
		// Quota de 6 h atteint : la notification est retirée et le
		// service s'arrête.
		Cfg.log("enregistrement : limite de 6 h d'Android atteinte, notification retirée");
		try {
			if (Build.VERSION.SDK_INT >= 24)
				stopForeground(STOP_FOREGROUND_REMOVE);
			else
				stopForeground(true);
		} catch (Exception ignored) {}
		stopSelf();
	}
}
