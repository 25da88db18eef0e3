/*
 * Runs as a short-lived activity behind a widget's controls. It reads the widget id, news item id,
 * size and favourites flag from the launching intent, then does one of three things: refreshes the
 * stored auth token on a background thread, marks one news item read, or shows a menu of bulk
 * actions. Each database action goes through CleanDBAdapter and is followed by updateWidget, which
 * sends an UPDATE or SHOW_FAVOURITES control intent for the same widget id to the provider
 * matching the size extra. The fields set in onStart are shared with the dialog callbacks, so
 * onStart must run before any of them.
 */
package com.jv.minimalreader;

import android.accounts.Account;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.SQLException;
import android.os.Bundle;
import android.util.Log;

import com.jv.minimalreader.db.CleanDBAdapter;
import com.jv.minimalreader.greader.AuthHelper;
import com.jv.minimalreader.greader.ImportFeeds;
import com.jv.minimalreader.large.CleanWidgetsProviderLarge;
import com.jv.minimalreader.lesslarge.CleanWidgetsProviderLessLarge;
import com.jv.minimalreader.medium.CleanWidgetsProviderMedium;

public class CleanWidgetDelete extends Activity {

	/**
	 * Widget id from the appWidgetId extra; it stays 0 when the extra is absent, and every
	 * database and widget update below is keyed by it.
	 */
	public int mAppWidgetId;
	public int newsId;
	/**
	 * True when the widget is showing favourites; it picks the favourites menu and the view
	 * redrawn after marking an item read.
	 */
	public boolean showFavsExtra;
	/**
	 * Control action names passed to the providers' makeControlPendingIntent: UPDATE redraws the
	 * normal list and SHOW_FAVOURITES switches to favourites.
	 */
	public static final String UPDATE = "update";
	public static final String SHOW_FAVOURITES = "showfavourites";
	AlertDialog.Builder builder;
	public AlertDialog dialog;
	/**
	 * Latest dialog built by makeListDialog or showHelpDialog; showHelpDialog hides it before
	 * showing its own.
	 */
	public AlertDialog alert;
	/**
	 * Size key where "medium", "lesslarge" and "large" pick the matching provider and any other
	 * value falls back to CleanWidgetsProvider.
	 */
	public String sizeExtra;

	/**
	 * Activity reference usable as a Context inside anonymous listener and thread classes.
	 */
	public Context self = this;

	@Override
	protected void onStop() {
		Log.i("TEST","ON STOP DELETE");
		super.onStop();		
	}


	/**
	 * Called on a background thread from onStart; it reads the saved token and account name from
	 * the private "prefs" file and stores the refreshed token through ImportFeeds.updateTokenPref.
	 */
	private void getFreshToken(Context context) {

		SharedPreferences settings = context.getSharedPreferences("prefs",
				Context.MODE_PRIVATE);
		String tokenValue = settings.getString("tokenPref", "");
		String username = settings.getString("chosenAccountName","");

		// No account chosen yet: fall back to the first Google account
		if (username.equals("")) {
			Account[] accounts = AuthHelper.getAccounts(self);
			// Takes the first account of type com.google; if none matches, username stays empty
			// and is passed on as is.
			for (int i=0;i<accounts.length;i++) {
				Account a = accounts[i];
				Log.w("TESTACCOUNT","Name : "+a.name+" - Type : "+a.type);
				if (a.type.equals("com.google")) {
					username = a.name;
					break;
				}
			}
		}


		String newToken = AuthHelper.getRefreshedAuthToken(context, username, this, tokenValue);
		ImportFeeds.updateTokenPref(context, newToken);

		Log.i("MRP_AUTH","NEW TOKEN VALUE stored");

	}



	@Override
	protected void onStart() {
		super.onStart();

		// Missing extras leave the fields at their defaults of 0, false and null.
		Intent i = getIntent();
		Bundle extras = i.getExtras();

		String action="";

		if (extras != null) {
			mAppWidgetId = extras.getInt("appWidgetId", 0);
			newsId = extras.getInt("com.jv.minimalreader.newsId", 0);
			sizeExtra = extras.getString("com.jv.minimalreader.size");
			showFavsExtra = extras.getBoolean("com.jv.minimalreader.showFavourites");
		}			

		if (i.getAction() != null) {
			action = i.getAction();
		}

		// The refreshToken action needs no widget, so the token work runs on its own thread and
		// the activity finishes at once without a dialog.
		if (action.equals("refreshToken")) {

			Thread t = new Thread() {
				@Override
				public void run() {
					//Get the new token and save it
					getFreshToken(self);

				}
			};
			t.start();
			finish();
		} else {

			if (mAppWidgetId == 0) finish();

			// A positive id means one item was tapped, so newsId 17 marks item 17 read and
			// redraws; otherwise the user gets the bulk-action menu for the current view.
			if (newsId > 0) {
				markAsRead(newsId,showFavsExtra);

			} else {
				if (showFavsExtra) {
					makeListDialogFavView();
				} else {
					makeListDialog();
				}
			}
		}



	}

	/**
	 * An SQLException is only logged, and the widget is still redrawn in the view given by
	 * showfavs before finishing.
	 */
	public void markAsRead(int id, boolean showfavs) {

		CleanDBAdapter mDbHelper = new CleanDBAdapter(getApplicationContext());
		try {
			mDbHelper.open();
			mDbHelper.setReadItem(id);
		}
		catch(SQLException e) {
			Log.i("CLEANWIDGETS", "SQL Exception, Database is locked or busy");
		}
		finally {
			// close runs whether or not open or the update failed.
			mDbHelper.close();
		}

		// Send intent to update widget
		updateWidget(showfavs);
		finish();
	}


	/**
	 * Confirms marking every item of this widget read; the message differs between the favourites
	 * and normal views, but confirming always redraws the normal view.
	 */
	public void showHelpDialog(boolean showFav) {

		alert.hide();

		String tmp;

		if (showFav) {
			tmp = getString(R.string.markreadfav);
		} else {
			tmp =  getString(R.string.markread);
		}

		builder = new AlertDialog.Builder(self);

		builder.setMessage(tmp)
		.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {

				CleanDBAdapter mDbHelper = new CleanDBAdapter(getApplicationContext());
				try {
					mDbHelper.open();
					mDbHelper.markAllItemAsRead(mAppWidgetId);		
					mDbHelper.close();
				}
				catch(SQLException e) {
					Log.i("CLEANWIDGETS", "SQL Exception, Database is locked or busy");
				}

				// Send intent to update widget

				updateWidget(false);

				finish();
			}
		})
		.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				finish();
			}
		});

		// Back or an outside touch ends the activity, the same as the negative button.
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {	
			@Override
			public void onCancel(DialogInterface dialog) {
				finish();
			}
		});

		alert = builder.create();
		alert.setTitle(getString(R.string.tipstitle));
		alert.show();

	}



	/**
	 * Resets the widget's saved position, stored under "position" plus the id (widget 42 uses key
	 * position42), then asks the size-matched provider to show favourites.
	 */
	public void sendShowFavouriteIntent() {
		PendingIntent updatepending;

		//Reset position
		SharedPreferences sp = getApplicationContext().getSharedPreferences("prefs", 0);
		SharedPreferences.Editor edit = sp.edit();
		edit.putInt("position"+mAppWidgetId,0);
		edit.commit();

		if (sizeExtra.equals("medium")) {
			updatepending = CleanWidgetsProviderMedium.makeControlPendingIntent(self, SHOW_FAVOURITES, mAppWidgetId);
		} else if (sizeExtra.equals("lesslarge")){
			updatepending = CleanWidgetsProviderLessLarge.makeControlPendingIntent(self, SHOW_FAVOURITES, mAppWidgetId);
		} else if (sizeExtra.equals("large")) {
			updatepending = CleanWidgetsProviderLarge.makeControlPendingIntent(self, SHOW_FAVOURITES, mAppWidgetId);
		}else {
			updatepending = CleanWidgetsProvider.makeControlPendingIntent(self, SHOW_FAVOURITES, mAppWidgetId);
		}

		try {
			updatepending.send();
		} catch (PendingIntent.CanceledException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The clicked entry is identified by comparing its text with the string resources, so the
	 * labels here must match those resources.
	 */
	public void makeListDialog() {


		final CharSequence[] items = {getString(R.string.markreadmenu), 
				getString(R.string.showfavmenu), 
				getString(R.string.cancelmenu)};

		builder = new AlertDialog.Builder(self);
		builder.setTitle("操作");
		builder.setItems(items, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int item) {
				// Clears unread state for all items of this widget, then redraws the normal view.
				if (items[item].equals(getString(R.string.markreadmenu))) {

					CleanDBAdapter mDbHelper = new CleanDBAdapter(getApplicationContext());
					try {
						mDbHelper.open();
						mDbHelper.markAllItemAsRead(mAppWidgetId);		
					}
					catch(SQLException e) {
						Log.i("CLEANWIDGETS", "SQL Exception, Database is locked or busy");
					}
					finally {
						mDbHelper.close();
					}

					// Send intent to update widget
					updateWidget(false);

					finish();
				} else if (items[item].equals(getString(R.string.showfavmenu))) {
					sendShowFavouriteIntent();
				}
				// Reached for every entry, so Cancel, which has no branch of its own, just closes
				// the activity.
				finish();
			}

		});
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {	
			@Override
			public void onCancel(DialogInterface dialog) {
				finish();
			}
		});

		alert = builder.create();
		alert.show();

	}

	/**
	 * Uses a local builder and dialog, so the alert field is not changed here.
	 */
	public void makeListDialogFavView() {

		final CharSequence[] items = {getString(R.string.unsetfavmenu), 
				getString(R.string.backtonormalmenu), 
				getString(R.string.cancelmenu)};

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("操作");
		builder.setItems(items, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int item) {
				// Removes all favourites from this widget and redraws the favourites view, while
				// back-to-normal only sends UPDATE.
				if (items[item].equals(getString(R.string.unsetfavmenu))) {

					CleanDBAdapter mDbHelper = new CleanDBAdapter(getApplicationContext());
					try {
						mDbHelper.open();
						mDbHelper.removeAllFavouriteItemsFromWidget(mAppWidgetId);		
						mDbHelper.close();
					}
					catch(SQLException e) {
						Log.i("CLEANWIDGETS", "SQL Exception, Database is locked or busy");
					}

					updateWidget(true);

					finish();
				} else if (items[item].equals(getString(R.string.backtonormalmenu))) {
					updateWidget(false);
				}
				finish();
			}
		});
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {	
			@Override
			public void onCancel(DialogInterface dialog) {
				finish();
			}
		});

		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Maps the flag to an action (true gives SHOW_FAVOURITES, false gives UPDATE), builds the
	 * control PendingIntent from the provider matching sizeExtra and sends it; a cancelled intent
	 * is only printed.
	 */
	public void updateWidget(boolean showFavs) {
		String tmp;

		if (showFavs) {
			tmp = CleanWidgetDelete.SHOW_FAVOURITES;
		} else {
			tmp = CleanWidgetDelete.UPDATE;
		}

		PendingIntent updatepending;

		if (sizeExtra.equals("medium")) {
			updatepending = CleanWidgetsProviderMedium.makeControlPendingIntent(self, tmp, mAppWidgetId);
		}else if (sizeExtra.equals("lesslarge")){
			updatepending = CleanWidgetsProviderLessLarge.makeControlPendingIntent(self, tmp, mAppWidgetId);
		} else if (sizeExtra.equals("large")) {
			updatepending = CleanWidgetsProviderLarge.makeControlPendingIntent(self, tmp, mAppWidgetId);
		}else {
			updatepending = CleanWidgetsProvider.makeControlPendingIntent(self, tmp, mAppWidgetId);}

		try {
			updatepending.send();
		} catch (PendingIntent.CanceledException e) {
			e.printStackTrace();
		}
	}
}
