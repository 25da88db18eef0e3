/*
 * Supplies the wakeful-alarm library with its listener. It schedules an inexact repeating wakeup
 * alarm from the reader's refresh-rate preference, starts RefreshIntentService as wakeful work
 * when the alarm fires, and reports a one-hour maximum age.
 */
package com.jv.minimalreader.app.data;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.os.SystemClock;
import android.util.Log;

import com.commonsware.cwac.wakeful.WakefulIntentService;
import com.jv.minimalreader.readerpager.ReaderPreferenceActivity;

public class AppListener implements WakefulIntentService.AlarmListener {
	private static final String TAG="AppListener";
	public void scheduleAlarms(AlarmManager mgr, PendingIntent pi, Context ctxt) {
		int refreshRate=Integer.valueOf(ReaderPreferenceActivity.getRefreshRateReader(ctxt));
		Log.v(TAG, "scheduleAlarms :: refreshRate = "+refreshRate);
		// A rate of zero or less schedules nothing. Otherwise the first alarm fires about 5000 ms
		// after now, and later alarms repeat every refreshRate milliseconds; for example, 3600000
		// gives roughly hourly refreshes.
		if(refreshRate>0){
			mgr.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
					SystemClock.elapsedRealtime()+5000, refreshRate, pi);
		}
	}

	public void sendWakefulWork(Context ctxt) {
		WakefulIntentService.sendWakefulWork(ctxt,RefreshIntentService.class);
	}

	public long getMaxAge() {
		return(AlarmManager.INTERVAL_HOUR);
	}
}
