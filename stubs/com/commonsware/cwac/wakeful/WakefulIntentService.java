/*
 * Stand-in for the WakefulIntentService library, which no registry serves: written here from
 * what the app calls. A service that does its work under a wake lock, and alarms that hand
 * their work to an AlarmListener, re-armed after a reboot by AlarmReceiver.
 */
package com.commonsware.cwac.wakeful;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.util.Log;

public abstract class WakefulIntentService extends IntentService {

	/** What the alarms of an app do: how they are set, and the work each one sends. */
	public interface AlarmListener {
		void scheduleAlarms(AlarmManager mgr, PendingIntent pi, Context ctxt);

		void sendWakefulWork(Context ctxt);

		long getMaxAge();
	}

	private static final String PREFS = "wakeful";
	private static final String LISTENER = "listener";
	private static PowerManager.WakeLock lock;

	protected abstract void doWakefulWork(Intent intent);

	public WakefulIntentService(String name) {
		super(name);
		setIntentRedelivery(true);
	}

	private static synchronized PowerManager.WakeLock getLock(Context ctxt) {
		if (lock == null) {
			PowerManager pm = (PowerManager) ctxt.getApplicationContext().getSystemService(Context.POWER_SERVICE);
			lock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, PREFS);
			lock.setReferenceCounted(true);
		}
		return lock;
	}

	/** Takes the wake lock and starts the service; the service lets it go when its work is done. */
	public static void sendWakefulWork(Context ctxt, Class<?> clsService) {
		getLock(ctxt).acquire();
		ctxt.startService(new Intent(ctxt, clsService));
	}

	/**
	 * Remembers the listener, so that the alarms can be set again after a reboot, and lets it set
	 * them on the one PendingIntent of this app, which replaces any earlier alarm.
	 */
	public static void scheduleAlarms(AlarmListener listener, Context ctxt, boolean force) {
		ctxt.getSharedPreferences(PREFS, 0).edit().putString(LISTENER, listener.getClass().getName()).commit();
		AlarmManager mgr = (AlarmManager) ctxt.getSystemService(Context.ALARM_SERVICE);
		listener.scheduleAlarms(mgr, alarmIntent(ctxt), ctxt);
	}

	public static void cancelAlarms(Context ctxt) {
		AlarmManager mgr = (AlarmManager) ctxt.getSystemService(Context.ALARM_SERVICE);
		mgr.cancel(alarmIntent(ctxt));
	}

	private static PendingIntent alarmIntent(Context ctxt) {
		return PendingIntent.getBroadcast(ctxt, 0, new Intent(ctxt, AlarmReceiver.class), 0);
	}

	@Override
	protected final void onHandleIntent(Intent intent) {
		try {
			doWakefulWork(intent);
		} finally {
			PowerManager.WakeLock l = getLock(this);
			if (l.isHeld()) l.release();
		}
	}

	/** Gets the alarms and BOOT_COMPLETED, and hands them to the remembered listener. */
	public static class AlarmReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context ctxt, Intent intent) {
			String name = ctxt.getSharedPreferences(PREFS, 0).getString(LISTENER, null);
			if (name == null) return;
			try {
				AlarmListener listener = (AlarmListener) Class.forName(name).newInstance();
				if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
					scheduleAlarms(listener, ctxt, true);
				} else {
					listener.sendWakefulWork(ctxt);
				}
			} catch (Exception e) {
				Log.e("WakefulIntentService", "listener " + name, e);
			}
		}
	}
}
