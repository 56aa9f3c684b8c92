/*
 * Keeps the scheduled recordings as a JSON array under the "recSched" config key and turns each
 * entry into an AlarmManager broadcast back to this receiver. add validates, deduplicates, stores
 * and arms an entry; remove and fire take entries out of the list; armAll drops ended entries and
 * re-arms the rest. When an alarm arrives, fire removes the entry, schedules the next occurrence
 * of a repeating entry through next and add, then hands the remaining time to Recorder.start.
 * Every change to the list goes through class-synchronized methods, so reads and rewrites of the
 * stored array happen one at a time.
 */
package local.dnsiptv;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Enregistrements programmés. Chaque enregistrement est armé par
 * AlarmManager ; au déclenchement, Recorder.start tourne à partir
 * d'ici. Toute autre diffusion reçue réarme l'ensemble (armAll).
 */
public class RecSched extends BroadcastReceiver {
	static final String ACT = "local.dnsiptv.REC_ALARM";

	/**
	 * Never returns null: a missing key gives a new empty array, which is only saved once store is
	 * called.
	 */
	static synchronized JSONArray list() {
		JSONArray v = Cfg.get().optJSONArray("recSched");
		return v == null ? new JSONArray() : v;
	}

	private static synchronized void store(JSONArray a) {
		Cfg.put("recSched", a);
		Cfg.save();
	}

	/**
	 * Planifie (ou déduplique). Demande {id optionnel, cid, url, name,
	 * title, s, e, rep?: 'day'|'wd'|'week'}.
	 */
	static synchronized JSONObject add(Context ctx, JSONObject rec) throws Exception {
		JSONObject r = new JSONObject();
		long now = System.currentTimeMillis(), s = rec.optLong("s"), e = rec.optLong("e");
		// Rejects entries that have already ended, that end before they start, or whose url fails
		// Util.isHttp; a start in the past is accepted, so a programme already on air is recorded
		// from now.
		if (e <= now || e <= s || !Util.isHttp(rec.optString("url"))) {
			r.put("ok", false); r.put("reason", "dates");
			return r;
		}
		if (rec.optString("id").isEmpty())
			rec.put("id", "p" + Long.toString(now, 36)); // p = planifié (r + rep = suite récurrente)
		JSONArray all = list();
		JSONArray keep = new JSONArray();
		// An entry with the same cid and a start less than one minute away counts as the same
		// request, e.g. 20:00:00 and 20:00:40; the call then reports ok and dup without storing,
		// arming or returning an id.
		for (int i = 0; i < all.length(); i++) {
			JSONObject x = all.getJSONObject(i);
			// même chaîne et même heure de début : redemande sans effet
			if (x.optString("cid").equals(rec.optString("cid"))
					&& Math.abs(x.optLong("s") - s) < 60000) {
				r.put("ok", true); r.put("dup", true);
				return r;
			}
			keep.put(x);
		}
		keep.put(rec);
		store(keep);
		// Stored before arming, because arm may call fire at once and fire looks the entry up by
		// id in the stored list.
		arm(ctx, rec);
		r.put("ok", true); r.put("id", rec.optString("id"));
		return r;
	}

	static synchronized boolean remove(Context ctx, String id) {
		JSONArray all = list();
		JSONArray keep = new JSONArray();
		boolean hit = false;
		for (int i = 0; i < all.length(); i++) {
			JSONObject x = all.optJSONObject(i);
			if (x == null) continue;
			if (id.equals(x.optString("id"))) { cancel(ctx, x); hit = true; }
			else keep.put(x);
		}
		if (hit) store(keep);
		return hit;
	}

	// code de requête stable (dérivé de l'id) pour pouvoir l'annuler
	private static PendingIntent pendingIntent(Context ctx, JSONObject rec) {
		Intent it = new Intent(ctx, RecSched.class).setAction(ACT)
				.putExtra("id", rec.optString("id"));
		int f = PendingIntent.FLAG_UPDATE_CURRENT
				| (Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_IMMUTABLE : 0);
		// The request code is the id's hashCode, so rebuilding the intent from the same entry
		// gives a PendingIntent that cancel can match; FLAG_UPDATE_CURRENT refreshes the id extra.
		return PendingIntent.getBroadcast(ctx, rec.optString("id").hashCode(), it, f);
	}

	private static void cancel(Context ctx, JSONObject rec) {
		try {
			((AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE))
					.cancel(pendingIntent(ctx, rec));
		} catch (Exception ignored) {}
	}

	private static void arm(Context ctx, JSONObject rec) {
		long now = System.currentTimeMillis(), s = rec.optLong("s");
		if (s <= now + 2000) { // début passé : la fenêtre est bonne, go
			fire(ctx, rec.optString("id"));
			return;
		}
		try {
			AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
			PendingIntent pi = pendingIntent(ctx, rec);
			// Android 12+ : exact soumis à autorisation ; sans elle,
			// alarme "setAndAllowWhileIdle" imprécise mais qui
			// déclenche tout de même en Doze.
			boolean exact = Build.VERSION.SDK_INT < 31 || am.canScheduleExactAlarms();
			if (exact && Build.VERSION.SDK_INT >= 23) am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, s, pi);
			else if (exact) am.setExact(AlarmManager.RTC_WAKEUP, s, pi);
			else if (Build.VERSION.SDK_INT >= 23) am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, s, pi);
			else am.set(AlarmManager.RTC_WAKEUP, s, pi);
		} catch (Exception e) {
			Cfg.log("programmation impossible : " + e);
		}
	}

	/** Réarme tous les enregistrements. Purge les finis ; une récurrence passe à sa prochaine occurrence. */
	static synchronized void armAll(Context ctx) {
		JSONArray all = list(), keep = new JSONArray();
		long now = System.currentTimeMillis();
		boolean moved = false;
		for (int i = 0; i < all.length(); i++) {
			JSONObject x = all.optJSONObject(i);
			if (x != null && x.optLong("e") <= now && !x.optString("rep", "").isEmpty()) try {
				long[] ne = next(x.optLong("s"), x.optLong("e"), x.optString("rep"));
				x.put("s", ne[0]).put("e", ne[1]);
				moved = true;
			} catch (Exception ignored) {}
			if (x != null && x.optLong("e") > now) keep.put(x);
		}
		// Rewrites the list only when something was purged or moved; arming then fires at once any
		// entry whose start has already passed.
		if (moved || keep.length() != all.length()) store(keep);
		for (int i = 0; i < keep.length(); i++) arm(ctx, keep.optJSONObject(i));
	}

	private static synchronized void fire(Context ctx, String id) {
		JSONArray all = list();
		JSONObject rec = null;
		JSONArray keep = new JSONArray();
		for (int i = 0; i < all.length(); i++) {
			JSONObject x = all.optJSONObject(i);
			if (x == null) continue;
			if (id.equals(x.optString("id"))) rec = x;
			else keep.put(x);
		}
		if (rec == null) return; // annulé entre-temps
		// Removed before recording, so a repeated alarm for the same id finds nothing and returns.
		store(keep);
		long now = System.currentTimeMillis();
		// Récurrence : prochaine occurrence planifiée d'abord
		String rep = rec.optString("rep", "");
		if (!rep.isEmpty()) {
			try {
				long[] ne = next(rec.optLong("s"), rec.optLong("e"), rep);
				JSONObject nr = new JSONObject(rec.toString());
				// The follow-up gets a new id ending in r, so its alarm has its own request code;
				// add still reports it as dup if that cid and start are already stored.
				nr.put("id", "p" + Long.toString(now, 36) + "r");
				nr.put("s", ne[0]);
				nr.put("e", ne[1]);
				add(ctx, nr);
			} catch (Exception e) {
				Cfg.log("récurrence : " + e);
			}
		}
		if (rec.optLong("e") <= now) return; // programmation déjà passée
		try {
			JSONObject job = new JSONObject();
			job.put("id", rec.optString("cid"));
			job.put("url", rec.optString("url"));
			String title = rec.optString("title");
			job.put("name", rec.optString("name")
					+ (title.isEmpty() ? "" : " - " + title));
			// Records only the time left, e.g. an end at 21:00 fired at 20:10 gives 3,000,000 ms,
			// so a late start still stops at the planned end.
			job.put("ms", rec.optLong("e") - now);
			JSONObject res = Recorder.start(ctx.getApplicationContext(), job);
			Cfg.log("enregistrement programmé « " + job.optString("name")
					+ " » : " + (res.optBoolean("ok") ? "lancé" : "échec " + res.optString("reason")));
			if (Recorder.events != null) Recorder.events.emit("rec:sched", res);
		} catch (Exception e) {
			Cfg.log("enregistrement programmé : " + e);
		}
	}

	/** [début, fin] de l'occurrence suivante ('day' | 'wd' | 'week'). */
	static long[] next(long s, long e, String rep) {
		// Keeps the length and steps the start by one day, or seven for week. Because && binds
		// tighter than ||, the loop goes on while it is a weekday entry on a weekend or the
		// occurrence has already ended. A 'wd' entry on Friday 20:00 skips Saturday and Sunday and
		// lands on Monday 20:00.
		long dur = e - s;
		java.util.Calendar c = java.util.Calendar.getInstance();
		c.setTimeInMillis(s);
		long now = System.currentTimeMillis();
		int dow;
		do {
			c.add(java.util.Calendar.DAY_OF_YEAR, "week".equals(rep) ? 7 : 1);
			dow = c.get(java.util.Calendar.DAY_OF_WEEK);
		} while ("wd".equals(rep) && (dow == java.util.Calendar.SATURDAY
				|| dow == java.util.Calendar.SUNDAY)
				|| c.getTimeInMillis() + dur <= now);
		return new long[] { c.getTimeInMillis(), c.getTimeInMillis() + dur };
	}

	@Override
	public void onReceive(Context ctx, Intent it) {
		// Runs first because list and store read and write Cfg.
		Cfg.init(ctx.getApplicationContext());
		if (ACT.equals(it == null ? null : it.getAction()))
			fire(ctx, it.getStringExtra("id"));
		else
			armAll(ctx);
	}
}
