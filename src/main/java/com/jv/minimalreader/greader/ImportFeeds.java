/*
 * Imports feeds from a Reader-style web API into the local feed database for one home-screen
 * widget or for the app. onCreate checks the launch extras, picks a per-feed item limit and starts
 * a worker thread that gets an auth token and then, depending on the action, either fetches the
 * subscription or label list for the user to pick from or imports the reading list or favourites
 * at once. Worker results come back to the UI thread through a Handler. For picked sources, a
 * second worker appends them to numbered per-widget preference keys and fills the database through
 * fillDataCreate. The loading dialog's dismiss listener is what shows the success dialog, and the
 * shared lists and counter are written on worker threads.
 */
package com.jv.minimalreader.greader;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.SQLException;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.jv.minimalreader.Constants;
import com.jv.minimalreader.CleanWidgetSettings;
import com.jv.minimalreader.R;
import com.jv.minimalreader.Utils;
import com.jv.minimalreader.app.style.StyleUtils;
import com.jv.minimalreader.db.CleanDBAdapter;
import com.jv.minimalreader.rss.RSSFeed;
import com.jv.minimalreader.rss.RSSItem;
import com.jv.minimalreader.rss.RSSReader;

import java.io.IOException;
import java.util.ArrayList;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class ImportFeeds extends SherlockActivity {
	private CleanDBAdapter mDbHelper;
	public static final String _SUBSCRIPTION_URL = Constants._SUBSCRIPTION_URL;
	public static final String _USER_LABEL = "user/-/label/";
	public static final String _API_URL = Constants._API_URL;
	public final static String _SUBSCRIPTION_LIST_URL = _API_URL + "subscription/list";
	public final static String _EDIT_TAG_URL = _API_URL + "tag/edit";
	public final static String _DISABLE_TAG_URL = _API_URL + "disable-tag";
	public final static String _RENAME_TAG_URL = _API_URL + "rename-tag";
	public final static String _USER_INFO_URL = _API_URL + "user-info";
	public final static String _TAG_LIST_URL = _API_URL + "tag/list";
	public final static String _TOKEN_URL = _API_URL + "token";
	public static final String _GOOGLE_LOGIN_URL = "https://www.google.com/accounts/ClientLogin";
	public static final String _READER_BASE_URL = Constants._READER_BASE_URL;
	public static final String _AUTHPARAMS = "GoogleLogin auth=";
	/**
	 * Turns on debug logging; most log calls in this class check it first.
	 */
	public static boolean _log = false;
	/**
	 * Reset to false on every launch and set to true only when the user confirms a success dialog;
	 * callers read it through isGoToManageTab.
	 */
	public static boolean goToManageTab;

	public static boolean isGoToManageTab() {
		return goToManageTab;
	}

	/**
	 * Writes the token only when it differs from the stored one. The token must not be null,
	 * because equals is called on it.
	 */
	public static void updateTokenPref(Context context, String _TOKEN) {
		SharedPreferences prefs = context.getSharedPreferences("prefs", 0);
		String _TOKENPREF = prefs.getString("tokenPref", "");

		if (!_TOKEN.equals(_TOKENPREF)) {
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString("tokenPref", _TOKEN);
			editor.commit();	
		}
		if (_log)
			Log.i("TEST TOKEN", "Token updated");
	}

	/**
	 * Used as a suffix in preference keys, so widget 15's third feed source is stored under
	 * "feedsource315".
	 */
	public int mAppWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
	public Context self = this;
	public Thread widgetRefreshThread;
	final Handler uiThreadCallback =  new Handler();
	public ProgressDialog loadingDialog;
	public ArrayList<String> listSources;
	public ArrayList<String> listSourcesTitles;
	public ListView lv;
	public AlertDialog alertdialog;
	public String chosenAccountName = "";
	public String importAction = "";
	public String sizeExtra = "";
	public int maxItemsPerFeed = 20;
	/**
	 * The number of sources appended by the last import click, read by the dismiss listener from
	 * prepareAlertDialog to build its message.
	 */
	public int added;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		getSherlock().getActionBar().setBackgroundDrawable(getResources().getDrawable(StyleUtils.setHeader(self)));
		super.onCreate(savedInstanceState);

		setContentView(R.layout.importgreader);
		goToManageTab = false;
		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		if (extras != null) {
			mAppWidgetId  = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID,AppWidgetManager.INVALID_APPWIDGET_ID);
			chosenAccountName  = extras.getString("com.jv.minimalreader.chosenAccountName");
			importAction = extras.getString("com.jv.minimalreader.importAction");
			sizeExtra = extras.getString("com.jv.minimalreader.size");
		}

		// The account name is required. Without it the activity finishes and returns, so no dialog
		// or thread is started.
		if(!"".equals(chosenAccountName) && chosenAccountName!=null) {
			SharedPreferences prefs = self.getSharedPreferences("prefs", 0);
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString("chosenAccountName","" + chosenAccountName);
			editor.commit();
		}
		else {
			finish();
			return;
		}

		if(importAction == null || importAction.equals("")) {
			finish();
			return;
		}


		mDbHelper = new CleanDBAdapter(this);

		// The widget size picks the limit from a stored preference string parsed with
		// Integer.valueOf. For "app" the action decides instead: all gives 100, label or
		// favourites 50, feed 20. An unrecognised size keeps the default of 20.
		if (sizeExtra != null) {
			if (sizeExtra.equals("large"))
				maxItemsPerFeed = Integer.valueOf(CleanWidgetSettings.getMaxItemsPerFeedPref_large(self));
			else if (sizeExtra.equals("medium"))
				maxItemsPerFeed = Integer.valueOf(CleanWidgetSettings.getMaxItemsPerFeedPref_medium(self));
			else if (sizeExtra.equals("lesslarge"))
				maxItemsPerFeed = Integer.valueOf(CleanWidgetSettings.getMaxItemsPerFeedPref_lesslarge(self));
			else if (sizeExtra.equals("scrollable"))
				maxItemsPerFeed = Integer.valueOf(CleanWidgetSettings.getMaxItemsPerFeedPref_scrollable(self));
			else if (sizeExtra.equals("app")) {
				if (importAction.equals("all"))
					maxItemsPerFeed = 100;
				else if (importAction.equals("label") || importAction.equals("favourites"))
					maxItemsPerFeed = 50;
				else if (importAction.equals("feed"))
					maxItemsPerFeed = 20;
			}
		}
		else
			maxItemsPerFeed = Integer.valueOf(CleanWidgetSettings.getMaxItemsPerFeedPref(self));

		// One alert dialog is created here and reused for every success message.
		alertdialog = new AlertDialog.Builder(this).create();
		// The dialog can be cancelled. Cancelling fires the same dismiss listener as a finished
		// import does.
		loadingDialog = ProgressDialog.show(self, "", getString(R.string.grimportmsg), true);
		loadingDialog.setCancelable(true);

		// The all and favourites actions show no list, so dismissing the loading dialog, by the
		// worker or by the user, goes straight to the success dialog.
		if (importAction.equals("all") || importAction.equals("favourites")) {
			loadingDialog.setOnDismissListener(new OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					alertdialog.setMessage(getString(R.string.importsuccessall));
					alertdialog.setButton("确定", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							goToManageTab = true;
							setResult(Activity.RESULT_OK);
							onBackPressed();
						}
					});

					alertdialog.show();
				}
			});
		}
		// Used for the feed and label actions: it hides the loader and shows the fetched list. No
		// dismiss listener is set for those actions, so no success dialog appears yet.
		Runnable runInUIThread = new Runnable() {
			@Override
			public void run() {
				loadingDialog.dismiss();
				buildDisplay();
			}
		};
		// A refused token or a failed Reader request ends the import with a notice; the loading
		// dialog then goes without its success dialog.
		final Runnable importFailed = new Runnable() {
			@Override
			public void run() {
				loadingDialog.setOnDismissListener(null);
				loadingDialog.dismiss();
				Toast.makeText(self, R.string.importerror, Toast.LENGTH_LONG).show();
				finish();
			}
		};
		widgetRefreshThread = new Thread() {
			@Override
			public void run() {
				listSources = new ArrayList<String>();
				listSourcesTitles = new ArrayList<String>();

				// This is always true here, since onCreate finished earlier on an empty name.
				if (!chosenAccountName.equals("")) {
					String token = AuthHelper.getAuthToken(self, chosenAccountName, ImportFeeds.this);
					String _TOKEN = "";

					updateTokenPref(self, token);

					// The token endpoint works as a check on the auth token. Any IOException, not
					// only a refusal, leads to the refresh path below.
					try {
						Document doc = Jsoup.connect(_TOKEN_URL)
								.header("Authorization", _AUTHPARAMS + token)
								.userAgent("Minimal Reader Pro")
								.timeout(4000).get();

						_TOKEN = doc.body().text();
						if(_log)
							Log.w("TESTACCOUNT", "_TOKEN received");
					}
					catch (IOException e) {
						// Token rejected: fetch a refreshed one
						try {
							token = AuthHelper.getRefreshedAuthToken(self, chosenAccountName, ImportFeeds.this, token);
							updateTokenPref(self, token);
						}
						catch (RuntimeException ee) {
							ee.printStackTrace();
							uiThreadCallback.post(importFailed);
							return;
						}
					}

					try {
						if(importAction.equals("feed")) {
							Document doc;
							doc = Jsoup.connect(_SUBSCRIPTION_LIST_URL)
									.header("Authorization", _AUTHPARAMS + token)
									.userAgent("Minimal Reader Pro")
									.timeout(4000).get();
							// The response lists "string" elements whose name attribute marks them
							// as an id or a title.
							Elements feeds = doc.select("string");

							int i = 0;
							for (Element feed : feeds) {
								String att = feed.attr("name");
								String text = feed.text();
								if(att.equals("id") && text.startsWith("feed/")) {
									listSources.add(text.substring(5));
									i++;
								}
								else if(att.equals("title") && listSourcesTitles.size() == i-1) {
									listSourcesTitles.add(text);
								}

							}
							uiThreadCallback.post(runInUIThread);
						}
						else if(importAction.equals("label")) {
							Document doc;
							doc = Jsoup.connect(_TAG_LIST_URL)
									.header("Authorization", _AUTHPARAMS + token)
									.userAgent("Minimal Reader Pro")
									.timeout(4000).get();
							Elements tags_a = doc.select("string");

							int i = 0;
							for (Element tag : tags_a) {
								String att = tag.attr("name");
								String text = tag.text();
								// For an id like "user/1/label/Tech", both the title and the
								// source become "label/Tech". Later, buildDisplay relies on that
								// prefix to import the source as a label.
								if(att.equals("id") && text.startsWith("user/") && text.contains("label")) {
									listSourcesTitles.add(text.substring(text.lastIndexOf("label/"), text.length()));
									listSources.add(text.substring(text.lastIndexOf("label/"), text.length()));
									if (_log)
										Log.i("TESTSUBSTRING", text.substring(text.lastIndexOf("label/"), text.length()));
									i++;
								}
							}

							uiThreadCallback.post(runInUIThread);
						}
						else if(importAction.equals("all")) {
							// The reading list becomes the next numbered feed of the widget. With
							// feedNb at 2 it is written to slot 3 and the count becomes 3.
							SharedPreferences prefs = self.getSharedPreferences("prefs", 0);
							int feedNb = prefs.getInt("feedNb" + mAppWidgetId, 0);
							if (_log)
								Log.w("TESTTHREAD","Found and added : Reading List");
							SharedPreferences.Editor editor = prefs.edit();
							editor.putString("feed" + (feedNb+1) + mAppWidgetId,Constants.READING_LIST);
							editor.putString("feedsource" + (feedNb+1) + mAppWidgetId,Constants.READING_LIST);
							editor.putInt("feedNb" + mAppWidgetId, feedNb +1);
							editor.commit();

							// fillDataCreate returns null when no feed was fetched and an empty
							// string when offline; either way the import counts as failed.
							if (TextUtils.isEmpty(fillDataCreate(Constants.READING_LIST,Constants.READING_LIST,mAppWidgetId,maxItemsPerFeed,"all"))) {
								uiThreadCallback.post(importFailed);
								return;
							}

							// This dismissal triggers the success dialog set up in onCreate.
							loadingDialog.dismiss();
						}
						else if(importAction.equals("favourites")) {
							if (_log)
								Log.w("TESTTHREAD","Found and added : Favourites");
							// Unlike the all action, favourites are only filled into the database;
							// no numbered preference entry is written.
							if (TextUtils.isEmpty(fillDataCreate(Constants.SOURCE_FAVORITES,"收藏",mAppWidgetId,maxItemsPerFeed,"favourites"))) {
								uiThreadCallback.post(importFailed);
								return;
							}

							loadingDialog.dismiss();
						}
					}
					catch (IOException e) {
						e.printStackTrace();
						uiThreadCallback.post(importFailed);
					}
				}
			}
		};

		widgetRefreshThread.start();
		setResult(Activity.RESULT_OK);
	}

	/**
	 * Reads the sources from slot 1 to feedNb. A count of zero or less gives an empty list, and a
	 * missing key gives "".
	 */
	public ArrayList<String> getFeedsInWidget(SharedPreferences prefs, int feedNb) {
		ArrayList<String> alreadyInWidget =  new ArrayList<String>();
		if (feedNb > 0) {
			for (int i=1;i <= feedNb ;i++) {
				String source = prefs.getString("feedsource" + i + mAppWidgetId,"");
				alreadyInWidget.add(source);
			}
		}
		else {
			return alreadyInWidget;
		}
		return alreadyInWidget;
	}

	public ArrayList<String> getFeedsInDB() {
		ArrayList<String> alreadyInWidget =  new ArrayList<String>();

		// The database is opened only for this one query and closed again before returning.
		mDbHelper.open();
		alreadyInWidget = mDbHelper.getAllSourcesUrls(0);
		mDbHelper.close();
		return alreadyInWidget;
	}

	/**
	 * Must run on the UI thread after the worker has filled both lists. The list view's rows
	 * follow listSourcesTitles, and row i maps to listSources entry i.
	 */
	public void buildDisplay() {
		lv = (ListView) findViewById(R.id.subscriptionlist);
		lv.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		lv.setAdapter(new ArrayAdapter<String>(self, android.R.layout.simple_list_item_multiple_choice, listSourcesTitles));
		Button importbutton = (Button) findViewById(R.id.importsavebutton);
		importbutton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// This must come before the new thread starts, because the thread dismisses
				// whichever dialog loadingDialog holds.
				prepareAlertDialog();
				widgetRefreshThread = new Thread() {
					@Override
					public void run() {						
						SharedPreferences prefs = self.getSharedPreferences("prefs", 0);
						int feedNb = prefs.getInt("feedNb" + mAppWidgetId, 0);	
						ArrayList<String> alreadyInWidget = getFeedsInWidget(prefs, feedNb);
						ArrayList<String> alreadyInDB = getFeedsInDB();
						
						if (_log)
							Log.w("TESTTHREAD", "already in wigdget size " + alreadyInWidget.size());
						if (_log)
							Log.w("TESTTHREAD", "alreadyInDB size " + alreadyInDB.size());

						SharedPreferences.Editor editor = prefs.edit();
						added = 0;
						String action = "";

						if (_log)
							Log.w("TESTTHREAD", listSourcesTitles.size() + " : " + listSources.size());
						// When the two lists differ in size, nothing is added. The count is
						// written back unchanged and the dialog reports 0.
						if (listSourcesTitles.size() == listSources.size()) {
							for (int i=0;i < listSourcesTitles.size();i++) {
								// Sources already in this widget are skipped. added is incremented
								// before use, so with feedNb at 2 and two new picks the slots are
								// 3 and 4 and the count becomes 4.
								if(lv.isItemChecked(i) && !alreadyInWidget.contains(listSources.get(i))) {									
									if (_log)
										Log.w("TESTTHREAD","Found and added : " + listSources.get(i));
									added++;				
									editor.putString("feed" + (added + feedNb) + mAppWidgetId,listSourcesTitles.get(i));
									editor.putString("feedsource" + (added + feedNb) + mAppWidgetId,listSources.get(i));

									action = "";
									// Only sources from the label listing carry the "label/"
									// prefix, and it switches fillDataCreate to label import.
									if(listSources.get(i).startsWith("label/")) {
										action = "label";
									}

									// A source already in the database is moved to this widget
									// rather than fetched again. The result of fillDataCreate is
									// not checked, so a failed fetch still counts as added.
									if(alreadyInDB.contains(listSources.get(i))) {
										if (_log)
											Log.i("ImportFeeds", "Source already present In DB, setting new widget ID");
										updateSourceWidgetId(mAppWidgetId, listSources.get(i));
									} else {
										if (_log)
											Log.i("ImportFeeds", "Source already present In DB, setting new widget ID");
										fillDataCreate(listSources.get(i), listSourcesTitles.get(i), mAppWidgetId,
												maxItemsPerFeed, action);
									}
								}
							}
						}
						editor.putInt("feedNb" + mAppWidgetId, (added + feedNb));
						editor.commit();
						// This dismissal shows the "added" message from prepareAlertDialog.
						loadingDialog.dismiss();
					}
				};		
				widgetRefreshThread.start();
			}
		});
	}

	/**
	 * Replaces the loading dialog with a new one whose dismissal reports how many sources were
	 * added, then offers to return with a result.
	 */
	public void prepareAlertDialog() {
		loadingDialog = ProgressDialog.show(self, "", getString(R.string.importloading), true);
		loadingDialog.setOnDismissListener(new OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				dialog.dismiss();
				alertdialog.setMessage(added + " " + getString(R.string.importsuccess));
				alertdialog.setButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						goToManageTab = true;
						setResult(Activity.RESULT_OK);
						onBackPressed();
					}
				});

				alertdialog.show();
			}
		});

	}

	/**
	 * The affected count is logged at verbose level whether or not _log is set.
	 */
	private void updateSourceWidgetId(int widgetId, String source) {
		int rowId;
		mDbHelper.open();
		rowId = mDbHelper.updateSourceWidgetId(widgetId, source);
		mDbHelper.close();
		Log.v("ImportFeeds","updateSourceWidgetId :: affected = " + rowId);
	}

	/**
	 * Fetches one source with the stored token and writes each of its items for the widget. It
	 * returns null when the fetch fails, an empty string when offline, and otherwise the feed
	 * title, or the last non-empty item source. A SQLException ends the loop early but still
	 * closes the database and returns the current value.
	 */
	private String fillDataCreate(String selectedFeed, String feedTitle, int widgetid, int maxItemsPerFeed, String importType) {
		RSSReader reader = new RSSReader();
		RSSFeed feed = null;
		String feedsource = "";
		try{
			boolean isAtom = false;
			mDbHelper.open();

			if (Utils.isConnectedToInternet(self)) {
				try {
					SharedPreferences prefs = self.getSharedPreferences("prefs", 0);
					String tokenPref = prefs.getString("tokenPref", "");

					feed = reader.getFeed(selectedFeed, maxItemsPerFeed, "", (long) 0, importType, tokenPref);
				} catch (Exception e) {
					Log.e("FillMethod", "EXCEPTION : " + e.getMessage());
				}

				if (_log)
					Log.i("FillMethod", "Filling database with feed : " + feedTitle);
				// The database is closed before this early return, since the close at the end is
				// skipped.
				if (feed == null) {
					mDbHelper.close();
					return null;
				} else {
					feedsource = feedTitle;
				}
				int minRow = 0;
				int maxRow = feed.getItemCount();
				int i = minRow;
				for (i = minRow; i < maxRow; i++) {             			  		
					try{
						RSSItem feedItem = feed.getItem(i);
						String rsspubdate = feedItem.getPubDate();
						String atomupdate = feedItem.getAtomupdate();
						String feedpubdate = null;
						String googleId = feedItem.get_googleId();
						String feedId = feedItem.get_feedId();

						// A non-empty item source replaces the title for this item and every later
						// one.
						if(!feedItem.get_source().equals("")) {
							feedsource = feedItem.get_source();
						}

						// The RSS publication date is preferred, and the Atom update date marks
						// the item as Atom. When an item has neither, its date stays null and
						// isAtom keeps the previous item's value.
						if (rsspubdate != null) {
							isAtom = false;
							feedpubdate = rsspubdate;
						} else if (atomupdate != null) {
							isAtom = true;
							feedpubdate = atomupdate;
						}
						String feedtitle = feedItem.getTitle();
						String feeddescription = feedItem.getDescription();
						String feedcontent = feedItem.getCategory();
						String feedlink = feedItem.getLink();
						String imgURL = feedItem.get_img();

						// The category field, when present, is stored as the content in place of
						// the description.
						if (feedcontent != null) {
							mDbHelper.createFeedItem(widgetid, feedsource, feedtitle, feedcontent, feedpubdate, feedlink,
									selectedFeed, googleId, feedId, imgURL, isAtom);
						} else {
							mDbHelper.createFeedItem(widgetid, feedsource, feedtitle, feeddescription, feedpubdate, feedlink,
									selectedFeed, googleId, feedId, imgURL, isAtom);
						}

					}
					catch(Exception e) {
						Log.e("FillMethod","Feed item error");
						e.printStackTrace();
					}
				}
			}
		}
		catch (SQLException e) {
			Log.i("CLEANWIDGETS","SQL Exception, Database is locked or busy");
		}
		mDbHelper.close();
		if (_log)
			Log.i("FillMethod","Base updated");

		return feedsource;
	}
}
