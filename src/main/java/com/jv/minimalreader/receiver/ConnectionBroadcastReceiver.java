/*
 * Logs connectivity changes to the system log and has no other effect. For a CONNECTIVITY_ACTION
 * broadcast it reads the no-connectivity flag and the network-info extras from the intent. When
 * connectivity is present, it asks ConnectivityManager for the active network type and for the
 * mobile network's state and detailed state.
 */
package com.jv.minimalreader.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

public class ConnectionBroadcastReceiver  extends BroadcastReceiver {
	private static final String  TAG= "ConnectionBroadcastReceiver";
	/**
	 * This is true, so every Log.i call in onReceive runs.
	 */
	private static final boolean _debug = true;
	private static final String CONNECTION_CHANGE = ConnectivityManager.CONNECTIVITY_ACTION ;

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (_debug) Log.i(TAG, "---------------------------> Connection recevied ="+ intent.getAction());

		// Broadcasts with any other action are ignored.
		if( action.equals(CONNECTION_CHANGE)) {

			boolean noConnectivity = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);

			NetworkInfo currentNetworkInfo = (NetworkInfo) intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
			if (_debug)Log.i(TAG, "NO CONNECTIVIY : " + noConnectivity);
			if (_debug)Log.i(TAG, "EXTRA_NETWORK_INFO : " + currentNetworkInfo);
			if (_debug)Log.i(TAG, "EXTRA_EXTRA_INFO : " + intent.getStringExtra(ConnectivityManager.EXTRA_EXTRA_INFO));
			boolean not_connected = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);

			if (!not_connected) {
				ConnectivityManager connection = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
				// fetch the network type
				NetworkInfo networkInfo = connection.getActiveNetworkInfo();
				// With no active network the type is -1, which matches no case, so nothing is
				// logged for it.
				int networkType = networkInfo != null ? networkInfo.getType() : -1;


				switch (networkType) {
				case ConnectivityManager.TYPE_MOBILE:
					if (_debug) Log.i(TAG, "networkType : mobile");
					break;
				case ConnectivityManager.TYPE_WIFI:
					if (_debug)Log.i(TAG, "networkType : wifi");
					break;

				}      
		
				// get the different network states
				@SuppressWarnings("deprecation")
				NetworkInfo mobNetInfo = connection.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
				// getNetworkInfo returns null on devices without a mobile radio, so the state is
				// only read when one exists.
				if (mobNetInfo != null) {
					NetworkInfo.State state = mobNetInfo.getState();
					NetworkInfo.DetailedState detailedState = mobNetInfo.getDetailedState();
					if (_debug) Log.i(TAG, "state : " + state);
					if (_debug) Log.i(TAG, "detailedState : " + detailedState);
				}
			}

		}
		
	}


}
