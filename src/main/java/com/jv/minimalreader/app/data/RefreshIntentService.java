/*
 * Runs when the wakeful alarm fires. It checks connectivity against the Wi-Fi-only preference:
 * Wi-Fi is required when the preference is set, and any internet connection is enough otherwise.
 * If connected, it runs DataHelper's synchronous refresh with widget id 0 and no toasts.
 */
package com.jv.minimalreader.app.data;

import android.content.Intent;
import android.util.Log;

import com.commonsware.cwac.wakeful.WakefulIntentService;
import com.jv.minimalreader.Utils;
import com.jv.minimalreader.readerpager.ReaderPreferenceActivity;

public class RefreshIntentService extends WakefulIntentService {
	public RefreshIntentService() {
		super("RefreshIntentService");
	}

	@Override
	protected void doWakefulWork(Intent intent) {
		Log.v("RefreshIntentService", "RefreshIntentService :: doWakefulWork");
		boolean connectionState=false;
		boolean wifiOnlyPref=ReaderPreferenceActivity.getWifiOnlyPrefReader(this);
		if(wifiOnlyPref){
			connectionState=Utils.isConnectedOnWifi(this);
		}else{
			connectionState=Utils.isConnectedToInternet(this);
		}

		if(connectionState){
			DataHelper d = new DataHelper(getApplicationContext(), false);
			// This runs on the service's worker thread, so refreshData's network work and 6-second
			// sleep do not block the UI.
			d.refreshData(0);
		}
	}
}
