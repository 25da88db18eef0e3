/*
 * Refreshes feed data for one widget, or for the app when the widget id is 0. It reads the
 * widget's feed sources from the "prefs" shared preferences and fills the database through
 * CleanDBHelper once per source. When a mobile or Wi-Fi connection is present, it also
 * predownloads articles and images. launchRefreshTask does this in a RefreshTask, which broadcasts
 * UI updates as it goes and reschedules the alarm at the end. refreshData does the same work
 * synchronously on the calling thread. Both paths share the context and one CleanDBAdapter.
 */
package com.jv.minimalreader.app.data;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.widget.Toast;

import com.commonsware.cwac.wakeful.WakefulIntentService;
import com.jv.minimalreader.R;
import com.jv.minimalreader.Utils;
import com.jv.minimalreader.app.widgetutils.WidgetUtils;
import com.jv.minimalreader.db.CleanDBAdapter;
import com.jv.minimalreader.db.CleanDBHelper;
import com.jv.minimalreader.readerpager.ReaderPreferenceActivity;
import com.jv.minimalreader.scrollable.AppWidgetService;

import java.util.ArrayList;

public class DataHelper {

	/**
	 * Created once per helper and passed to every fillDataApp call, whichever refresh path runs.
	 */
	private CleanDBAdapter db;
	public Context mContext;
	/**
	 * Gates every toast; the alarm-driven service passes false, so background refreshes stay
	 * silent.
	 */
	private boolean mShowToast = false;

	public static String TAG = "DataHelper";

	public static boolean _log = true;

	public DataHelper(Context cntxt, boolean showToast) {
		this.mContext = cntxt;
		this.db = new CleanDBAdapter(cntxt);
		this.mShowToast = showToast;
	}

	/**
	 * Runs the article predownload off the UI thread, then broadcasts a text-only UI update when
	 * it finishes.
	 */
	public void preDLArticles() {
		
		PreDownloadArticlesTask preDLTask = new PreDownloadArticlesTask();
		preDLTask.execute();

	}

	/**
	 * Any positive rate schedules alarms through AppListener, which reads the rate from
	 * preferences itself; zero or less cancels the alarms. The widget id is not used here.
	 */
	public static void setAlarm(Context context, int appWidgetId, int updateRate) {
		if(updateRate>0){
			WakefulIntentService.scheduleAlarms(new AppListener(), context, false);
		} else {
			WakefulIntentService.cancelAlarms(context);
		}
	}

	/**
	 * The command and widget id are both baked into the data URI, so each command/widget pair gets
	 * a distinct intent. Without that, FLAG_UPDATE_CURRENT with request code appWidgetId would
	 * merge different commands for the same widget into one PendingIntent.
	 */
	public static PendingIntent makeControlPendingIntent(Context context, String command, int appWidgetId) {
		Intent active = new Intent(context, AppWidgetService.class);
		active.setAction(command);
		active.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		Uri data = Uri.withAppendedPath(Uri.parse("cleanwidgets://app/id/#"+command+appWidgetId),String.valueOf(appWidgetId));
		active.setData(data);
		return(PendingIntent.getService(context, appWidgetId, active, PendingIntent.FLAG_UPDATE_CURRENT));
	}

	/**
	 * Source keys are "feedsource" + index + widget id, with the index running from 1 to feedNb.
	 * For example, feedNb 2 and id 12 read "feedsource112" and "feedsource212". Empty entries are
	 * skipped.
	 */
	public void launchRefreshTask(int appWidgetId) {
		// init refresh task
		RefreshTask refresh = new RefreshTask(appWidgetId);

		// get pref from widget
		ArrayList<String> listSources = new ArrayList<String>();
		SharedPreferences prefs = mContext.getSharedPreferences("prefs", 0);
		int feedNb = prefs.getInt("feedNb"+appWidgetId, 0);
		// If feedNb is 0 the array is empty, but the task still predownloads, broadcasts and
		// reschedules the alarm.
		for(int i=1;i<=feedNb;i++){
			if(!"".equals(prefs.getString("feedsource"+i+appWidgetId, ""))){
				listSources.add(prefs.getString("feedsource"+i+appWidgetId, ""));
			}
		}

		// launch refresh
		String[]stockArr = new String[listSources.size()];
		stockArr = listSources.toArray(stockArr);
		refresh.execute(stockArr);
	}

	/**
	 * Everything here runs on the caller's thread, including the network work and a 6-second
	 * sleep, so the caller must not be the UI thread.
	 */
	public void refreshData(int appWidgetId) {

		// get pref from widget
		ArrayList<String> listSources = new ArrayList<String>();
		SharedPreferences prefs = mContext.getSharedPreferences("prefs", 0);
		int feedNb = prefs.getInt("feedNb"+appWidgetId, 0);
		for(int i=1;i<=feedNb;i++){
			if(!"".equals(prefs.getString("feedsource"+i+appWidgetId, ""))){
				listSources.add(prefs.getString("feedsource"+i+appWidgetId, ""));
			}
		}

		// launch refresh
		for(int i=0;i<listSources.size();i++){
			CleanDBHelper.fillDataApp(mContext, db, listSources.get(i), appWidgetId);
		}

		// With id 0, as passed by RefreshIntentService, this immediate refresh is skipped; widgets
		// are still refreshed after the sleep below.
		if(appWidgetId>0){
			WidgetUtils.refreshWidgets(mContext);
			
		}
		
		// Articles are fetched only when a mobile or Wi-Fi connection is reported.
		if(Utils.isOn3GOrWiFI(mContext)){

			CleanDBHelper.predownloadArticles(mContext);
			// pictures wait for Wi-Fi when 仅在 Wi-Fi 下载图片 is set
			if (!ReaderPreferenceActivity.getWifiOnlyImgDlReader(mContext) || Utils.isConnectedOnWifi(mContext))
				CleanDBHelper.downloadImages(mContext, appWidgetId);
		}
		// toast end refresh
		try {
			// If the sleep is interrupted, only a stack trace is printed; the final widget refresh
			// and the toast are skipped.
			Thread.sleep(6000);
			
			WidgetUtils.refreshWidgets(mContext);
			if(mShowToast)Toast.makeText(mContext, mContext.getString(R.string.refreshcomplete),Toast.LENGTH_SHORT).show();
		} catch (InterruptedException e) {

			e.printStackTrace();
		}

	}

	/**
	 * doInBackground returns null, and onPostExecute ignores the result; the broadcast is sent
	 * either way.
	 */
	public class PreDownloadArticlesTask extends AsyncTask<Void, Integer, Boolean> {

		
		@Override
		protected void onPostExecute(Boolean result) {

			Intent myIntent = new Intent("com.jv.minimalreader.updateUIBroadcast");
			myIntent.putExtra("com.jv.minimalreader.textOnly", true);
			mContext.sendBroadcast(myIntent);

			super.onPostExecute(result);
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			
			CleanDBHelper.predownloadArticles(mContext);

			return null;
		}
	};

	/**
	 * doInBackground fills one source at a time and publishes its string as progress.
	 * onProgressUpdate then broadcasts that title to the UI thread, so screens update source by
	 * source.
	 */
	private class RefreshTask extends AsyncTask<String, String, Boolean> {
		private Handler mHandler;
		private int mWidgetId;
		public RefreshTask(int appWidgetId) {
			this.mWidgetId=appWidgetId;
			// The Handler binds to the Looper of the thread that builds the task, so
			// launchRefreshTask must be called on a Looper thread; the delayed refresh below runs
			// on that thread.
			mHandler= new Handler();
		}

		@Override
		protected void onProgressUpdate(String... values) {
			Intent myIntent = new Intent("com.jv.minimalreader.updateUIBroadcast");
			myIntent.putExtra("com.jv.minimalreader.textOnly", false);
			myIntent.putExtra("com.jv.minimalreader.extraTitle", values[0]);
			mContext.sendBroadcast(myIntent);

			if(mWidgetId>0){

				WidgetUtils.refreshWidgets(mContext);
			}
		}

		@Override
		protected void onPostExecute(Boolean result) {
			Intent myIntent = new Intent("com.jv.minimalreader.updateUIBroadcast");
			myIntent.putExtra("com.jv.minimalreader.textOnly", true);
			mContext.sendBroadcast(myIntent);
			if(mWidgetId>0){
				
				WidgetUtils.refreshWidgets(mContext);

				// This condition reduces to: the Wi-Fi-only image preference is off, or the device
				// is on Wi-Fi, which is the same test that gated image downloads.
				if(!ReaderPreferenceActivity.getWifiOnlyImgDlReader(mContext) || (ReaderPreferenceActivity.getWifiOnlyImgDlReader(mContext)&&Utils.isConnectedOnWifi(mContext))){
					if(mShowToast)Toast.makeText(mContext, mContext.getString(R.string.refreshmsg2),Toast.LENGTH_SHORT).show();
				}
				
				// A second widget refresh and the completion toast follow 6 seconds later.
				mHandler.postDelayed(new Runnable() {

					@Override
					public void run() {
						
						WidgetUtils.refreshWidgets(mContext);

						if(mShowToast)Toast.makeText(mContext, mContext.getString(R.string.refreshcomplete),Toast.LENGTH_SHORT).show();
					}
				}, 6*1000);
			}

			// The alarm is re-evaluated after every run, widget or not; a rate of zero or less
			// cancels it.
			int refreshRate=Integer.valueOf(ReaderPreferenceActivity.getRefreshRateReader(mContext));
			setAlarm(mContext, mWidgetId, refreshRate);
			super.onPostExecute(result);
		}

		@Override
		protected Boolean doInBackground(String... params) {

			for (int i = 0; i < params.length; i++) {
				CleanDBHelper.fillDataApp(mContext, db, params[i], mWidgetId);
				// Progress is published after each source is stored, so every broadcast refers to
				// data already in the database.
				publishProgress(params[i]);
			}
			if(Utils.isOn3GOrWiFI(mContext)){

				CleanDBHelper.predownloadArticles(mContext);
				if (!ReaderPreferenceActivity.getWifiOnlyImgDlReader(mContext) || Utils.isConnectedOnWifi(mContext))
					CleanDBHelper.downloadImages(mContext, mWidgetId);
			}
			
			// The result is always true, whatever the individual fetches did.
			return true;
		}

	}
}
