/*
 * Sends a connectivity broadcast on Wi-Fi and expects the receiver to log "networkType : wifi"
 * under its tag. The 100 ms idle lets the broadcast be delivered before the log is read. On
 * failure, the assertion message lists every logged line.
 */
package com.jv.minimalreader.receiver;

import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.ConnectivityManager;

import com.jv.minimalreader.StartApp;
import com.jv.minimalreader.TestData;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ConnectionBroadcastReceiverTest {

	@Test
	public void aConnectivityChangeIsLoggedWithTheNetworkType() throws Exception {
		TestData.network(ConnectivityManager.TYPE_WIFI);
		TestData.context().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		StartApp.idle(100);
		List<String> logged = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("ConnectionBroadcastReceiver")) logged.add(item.msg);
		assertTrue(String.valueOf(logged), logged.contains("networkType : wifi"));
	}
}
