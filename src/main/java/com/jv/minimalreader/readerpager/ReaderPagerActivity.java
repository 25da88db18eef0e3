/*
 * Shows feed items from the local database in a swipeable pager, opened from a home-screen widget
 * whose extras give the widget id, its size variant, the starting position and whether favourites
 * were shown. The activity reads those extras and the filter settings for that size, loads the
 * list on a background thread, then builds the pager on the main thread. Each page shown updates
 * the title and queues a delayed run that marks the item read and may refresh the widget. The menu
 * opens, shares or stars the current item, or reloads the list as all, unread or favourites, with
 * itemList and position shared by all of these paths.
 */
package com.jv.minimalreader.readerpager;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.jv.minimalreader.CleanWidgetDisplay;
import com.jv.minimalreader.CleanWidgetSettings;
import com.jv.minimalreader.CleanWidgetsProvider;
import com.jv.minimalreader.R;
import com.jv.minimalreader.app.HostActivity;
import com.jv.minimalreader.app.style.StyleUtils;
import com.jv.minimalreader.db.CleanDBAdapter;
import com.jv.minimalreader.db.CleanDBHelper;
import com.jv.minimalreader.large.CleanWidgetsProviderLarge;
import com.jv.minimalreader.lesslarge.CleanWidgetsProviderLessLarge;
import com.jv.minimalreader.medium.CleanWidgetsProviderMedium;
import com.jv.minimalreader.newscroll.NewScrollWidgetProvider;
import com.jv.minimalreader.rss.RSSItem;
import com.jv.minimalreader.scrollable.AppWidget;

import java.util.ArrayList;

public class ReaderPagerActivity extends SherlockFragmentActivity {
	private static final boolean _log = false;
	private static final String TAG = "ReaderPagerActivity";

	private Thread mThread;
	/**
	 * Created in onCreate on the main thread, so the loader's result and every delayed
	 * read-marking run are executed on the UI thread through it.
	 */
	private Handler mHandler;
	/**
	 * Picks the initial query (favourites or all) and the action string sent to the widget
	 * provider when an item is marked read.
	 */
	public boolean showFavsExtra = false;
	/**
	 * Action names handed to makeControlPendingIntent; UpdateRunnable sends SHOW_FAVOURITES when
	 * favourites were shown, else UPDATE.
	 */
	public static final String SHOW_FAVOURITES = "showfavourites";
	public static final String UPDATE = "update";
	public static final String PLUSAUTO = "plusauto";
	public static final String MINUSAUTO = "minusauto";
	int displayWidth;
	private ArrayList<RSSItem> itemList;
	private int maxItems;
	/**
	 * Age cutoff passed to the query only when filterReader is set; otherwise the query receives
	 * 0.
	 */
	private long maxDate;
	private boolean filterReader;
	private boolean filterOld;
	ReaderFragmentAdapter mAdapter;
	ViewPager mPager;
	private int mAppWidgetId;
	/**
	 * Index of the current page in itemList; it is also passed to the database queries, as
	 * position + 1 for all and unread and as position for favourites.
	 */
	private int position;
	private int newsId;
	/**
	 * Never null once read from the intent; an empty value selects the default settings group and
	 * the default widget provider.
	 */
	private String sizeExtra;
	UpdateRunnable runUpdateWidget;
	private int theme;

	private Context context = this;
	/**
	 * Menu item ids; FAVORITE's id of 1 is also its index in the menu, which onPrepareOptionsMenu
	 * relies on.
	 */
	public final int BROWSER = 0;
	public final int FAVORITE = 1;
	public final int SHARE = 2;
	public final int SHOW_ALL = 3;
	public final int SHOW_FAVORITES = 4;
	public final int SHOW_UNREAD = 5;
	public final int SHOW_SOURCE =6;

	@Override
	protected void onNewIntent(Intent intent) {
		Log.v(TAG, "-- onNewIntent");

		position = intent.getIntExtra("com.jv.minimalreader.position", 0);
		mAppWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
				AppWidgetManager.INVALID_APPWIDGET_ID);
		newsId = intent.getIntExtra("com.jv.minimalreader.newsId", 0);
		showFavsExtra = intent.getBooleanExtra(
				"com.jv.minimalreader.showFavourites", false);
		sizeExtra = intent.getStringExtra("com.jv.minimalreader.size");
		if (sizeExtra == null)
			sizeExtra = "";
		// Must run before the query below, which reads filterReader, maxDate and filterOld.
		initSettings(sizeExtra, context);
		// The same initial query that buildDisplayThreaded runs: the favourites when the widget
		// showed them, else all. Here it runs on the calling thread instead of a background thread.
		itemList = getRSSListfromDB(showFavsExtra ? SHOW_FAVORITES : SHOW_ALL);

		mAdapter = new ReaderFragmentAdapter(getSupportFragmentManager(),
				context, itemList, showFavsExtra, sizeExtra, newsId, 0);

		mPager.setAdapter(mAdapter);
		mPager.setCurrentItem(position);
		// Title is one-based: position 2 in a list of 10 items shows "3/10".
		getSherlock().getActionBar().setTitle(String.valueOf(position + 1)+"/"+mAdapter.getCount());
		// a new adapter fires no page change: mark the shown item read as onCreate does
		updateWidget(position);
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features have to be requested before content is set; the spinner this enables
		// stays visible until the loaded list is shown.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		getSherlock().getActionBar().setBackgroundDrawable(getResources().getDrawable(StyleUtils.setHeader(this)));

		super.onCreate(savedInstanceState);

		setSupportProgressBarIndeterminateVisibility(true);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		displayWidth = getResources().getDisplayMetrics().widthPixels;
		mHandler = new Handler();

		Intent intent = getIntent();
		position = intent.getIntExtra("com.jv.minimalreader.position", 0);
		mAppWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
				AppWidgetManager.INVALID_APPWIDGET_ID);
		newsId = intent.getIntExtra("com.jv.minimalreader.newsId", 0);
		showFavsExtra = intent.getBooleanExtra(
				"com.jv.minimalreader.showFavourites", false);
		sizeExtra = intent.getStringExtra("com.jv.minimalreader.size");
		if (sizeExtra == null)
			sizeExtra = "";
		// Filter fields must be set before buildDisplayThreaded starts, because its worker thread
		// reads them in the query.
		initSettings(sizeExtra, context);

		// mPager is assigned here, before the loader starts, so it is ready when the posted
		// runnable sets its adapter.
		this.setContentView(R.layout.simple_circles);
		RelativeLayout bg = (RelativeLayout) this.findViewById(R.id.readerbg);
		ImageView bgDeco = (ImageView) this.findViewById(R.id.readerBgDeco);
		mPager = (ViewPager) findViewById(R.id.pager);
		StyleUtils.setBg(context, bg, bgDeco);
		buildDisplayThreaded();
	}

	/**
	 * Runs the database query on a worker thread, then posts r to mHandler so the adapter, pager
	 * and action bar are touched only on the main thread; the post also orders the worker's write
	 * of itemList before r reads it.
	 */
	private void buildDisplayThreaded() {
		final Runnable r = new Runnable() {
			public void run() {

				mAdapter = new ReaderFragmentAdapter(getSupportFragmentManager(),
						context, itemList, showFavsExtra, sizeExtra, newsId, 0);
				mPager.setAdapter(mAdapter);
				mPager.setCurrentItem(position);
				getSherlock().getActionBar().setTitle(String.valueOf(position + 1)+"/"+mAdapter.getCount());
				// On each selection the listener updates the title, queues read-marking for the
				// new page, stores the index and rebuilds the menu so the star matches the new
				// item.
				mPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

					@Override
					public void onPageSelected(int pageposition) {
						int count = mAdapter.getCount();
						getSherlock().getActionBar().setTitle(String.valueOf(pageposition+1)+"/"+count);
						
						updateWidget(pageposition);
						position = pageposition;
						invalidateOptionsMenu();

					}

					@Override
					public void onPageScrolled(int position,
							float positionOffset, int positionOffsetPixels) {
					}

					@Override
					public void onPageScrollStateChanged(int state) {
					}
				});
				// The listener was attached after setCurrentItem, so the starting page is queued
				// for marking here instead.
				updateWidget(position);
				setSupportProgressBarIndeterminateVisibility(false);
				// The menu may have been built while itemList was still null, showing an empty
				// star; rebuilding it now shows the loaded item's real state.
				invalidateOptionsMenu();
			}
		};

		mThread = new Thread() {
			@Override
			public void run() {
				itemList = getRSSListfromDB(showFavsExtra ? SHOW_FAVORITES : SHOW_ALL);

				mHandler.post(r);
			}
		};
		mThread.start();
	}

	/**
	 * Opens a new adapter for each call and returns an empty list for an unknown mode or when any
	 * step throws. SHOW_UNREAD is the SHOW_ALL query with the old-item filter forced on.
	 */
	public ArrayList<RSSItem> getRSSListfromDB(int mode) {

		ArrayList<RSSItem> list = new ArrayList<RSSItem>();
		CleanDBAdapter mDbHelper = new CleanDBAdapter(context);

		try {
			mDbHelper.open();
			long tmp = 0;
			if (filterReader)
				tmp = maxDate;

			switch (mode) {
			case SHOW_ALL:
				list = mDbHelper.fetchRSSItemsWithFilter(position + 1,
						mAppWidgetId, filterOld, tmp);
				break;

			case SHOW_FAVORITES:
				list = mDbHelper.fetchRSSFavouritesByDate(position,
						mAppWidgetId);
				break;
				
				
			case SHOW_UNREAD:
				list = mDbHelper.fetchRSSItemsWithFilter(position + 1,
						mAppWidgetId, true, tmp);
				break;	

			default:
				break;
			}

			mDbHelper.close();
		} catch (Exception e) {
			Log.e(TAG, "getRSSListfromDB", e);
		}

		Log.w(TAG, "ITEM LIST SIZE = " + list.size());
		return list;
	}

	/**
	 * Position and list are copied at construction, so a delayed run marks the page that was
	 * selected, even if the pager has moved on by then, and marks nothing if the list was replaced.
	 */
	private class UpdateRunnable implements Runnable {
		private int position;
		private final ArrayList<RSSItem> list = itemList;

		public UpdateRunnable(int position) {
			this.position = position;
		}

		@Override
		public void run() {
			if (list != itemList) return;
			// When true, no widget refresh is sent: always for "stack", and for "scrollable"
			// unless its mark-as-read preference or filterOld is on.
			boolean noPendingIntent = false;

			PendingIntent updatepending = null;
			String tmp = UPDATE;
			if (showFavsExtra)
				tmp = SHOW_FAVOURITES;
			// sizeExtra selects the widget provider whose control intent is built; any value not
			// listed, including "", falls to CleanWidgetsProvider.
			if (sizeExtra.equals("medium")) {
				updatepending = CleanWidgetsProviderMedium
						.makeControlPendingIntent(context, tmp, mAppWidgetId);
			} else if (sizeExtra.equals("lesslarge")) {
				updatepending = CleanWidgetsProviderLessLarge
						.makeControlPendingIntent(context, tmp, mAppWidgetId);
			} else if (sizeExtra.equals("large")) {
				updatepending = CleanWidgetsProviderLarge
						.makeControlPendingIntent(context, tmp, mAppWidgetId);
			} else if (sizeExtra.equals("scrollable")) {
				noPendingIntent = true;
				if (CleanWidgetDisplay.getMarkAsReadPref_scrollable(context)) {
					noPendingIntent = false;
					updatepending = AppWidget.makeControlPendingIntent(context,
							tmp, mAppWidgetId);
				} else if (filterOld) {
					noPendingIntent = false;
					updatepending = AppWidget.makeControlPendingIntent(context,
							tmp, mAppWidgetId);
				}
			} else if (sizeExtra.equals("new_scrollable")) {
				updatepending = NewScrollWidgetProvider
						.makeControlPendingIntent(context, tmp, mAppWidgetId);
			} else if (sizeExtra.equals("stack")) {
				noPendingIntent = true;
			} else {
				updatepending = CleanWidgetsProvider.makeControlPendingIntent(
						context, tmp, mAppWidgetId);
			}

			// The database write happens even when noPendingIntent is set; only the widget refresh
			// is skipped. An item that was already read sends nothing, since the widget has
			// nothing new to show.
			boolean alreadyRead = markItemAsReadFromPosition(position);
			if (!alreadyRead && !noPendingIntent) {
				if (updatepending != null)
					try {
						updatepending.send();
					} catch (PendingIntent.CanceledException e) {
						e.printStackTrace();
					}
			}
		}
	}

	private void updateWidget(int position) {
		runUpdateWidget = new UpdateRunnable(position);
		// Each selection queues its own run after 500 ms. Earlier posts are not removed, so every
		// page selected gets marked, unless the list is replaced before its run.
		mHandler.postDelayed(runUpdateWidget, 500);
	}

	/**
	 * Reads the row id and read flag from the in-memory item. With an empty list or an index past
	 * the end, rowId stays 0 and no write is made, but false is returned: position 5 in a 3-item
	 * list writes nothing, yet the caller may still send a refresh.
	 */
	private boolean markItemAsReadFromPosition(int position) {
		CleanDBAdapter mDbHelper = new CleanDBAdapter(context);
		int rowId = 0;
		// Manage read data
		boolean alreadyRead = false;
		if (itemList != null && itemList.size() > 0
				&& position < itemList.size()) {
			rowId = itemList.get(position).get_id();
			alreadyRead = itemList.get(position).is_read();
		}

		if (rowId != 0 && !alreadyRead)
			try {
				mDbHelper.open();
				mDbHelper.setReadItem(rowId);
			} catch (Exception e) {
				Log.e(TAG, "## onPageSelected : DB Error", e);
			} finally {
				// Closes the adapter even when open or the write threw.
				mDbHelper.close();
			}
		return alreadyRead;
	}

	/**
	 * Chooses the settings group for the widget size; "scrollable", "new_scrollable" and "stack"
	 * share one group, and any other value uses the default. Stored values are parsed with
	 * Integer.valueOf and Long.valueOf, which throw NumberFormatException on non-numeric text.
	 */
	public void initSettings(String sizeExtra, Context self) {
		theme = Integer.valueOf(ReaderPreferenceActivity
				.getThemeReader(self));
		if (sizeExtra.equals("medium")) {
			maxDate = Long.valueOf(CleanWidgetSettings
					.getFilterByAgePref_medium(self));
			filterReader = CleanWidgetSettings
					.getFilterReaderPref_medium(self);
			filterOld = CleanWidgetSettings.getFilterOldPref_medium(self);
			maxItems = Integer.valueOf(CleanWidgetSettings
					.getMaxEntriesPref_medium(self));
		} else if (sizeExtra.equals("lesslarge")) {
			maxDate = Long.valueOf(CleanWidgetSettings
					.getFilterByAgePref_lesslarge(self));
			filterReader = CleanWidgetSettings
					.getFilterReaderPref_lesslarge(self);
			filterOld = CleanWidgetSettings.getFilterOldPref_lesslarge(self);
			maxItems = Integer.valueOf(CleanWidgetSettings
					.getMaxEntriesPref_lesslarge(self));
		} else if (sizeExtra.equals("large")) {
			maxDate = Long.valueOf(CleanWidgetSettings
					.getFilterByAgePref_large(self));
			filterReader = CleanWidgetSettings.getFilterReaderPref_large(self);
			filterOld = CleanWidgetSettings.getFilterOldPref_large(self);
			maxItems = Integer.valueOf(CleanWidgetSettings
					.getMaxEntriesPref_large(self));
		} else if (sizeExtra.equals("scrollable")
				|| sizeExtra.equals("new_scrollable")
				|| sizeExtra.equals("stack")) {
			maxDate = Long.valueOf(CleanWidgetSettings
					.getFilterByAgePref_scrollable(self));
			filterReader = CleanWidgetSettings
					.getFilterReaderPref_scrollable(self);
			filterOld = CleanWidgetSettings.getFilterOldPref_scrollable(self);
			maxItems = Integer.valueOf(CleanWidgetSettings
					.getMaxEntriesPref_scrollable(self));
		} else {
			maxDate = Long.valueOf(CleanWidgetSettings.getFilterByAgePref(self));
			filterReader = CleanWidgetSettings.getFilterReaderPref(self);
			filterOld = CleanWidgetSettings.getFilterOldPref(self);
			maxItems = Integer
					.valueOf(CleanWidgetSettings.getMaxEntriesPref(self));
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Items are added in id order, so the favourite item sits at index 1.
		menu.add(Menu.NONE, BROWSER, Menu.NONE, "浏览器")
				.setShowAsActionFlags(
						MenuItem.SHOW_AS_ACTION_ALWAYS)
				.setIcon(R.drawable.web_site);

		MenuItem fave = menu
				.add(Menu.NONE, FAVORITE, Menu.NONE, "收藏")
				.setShowAsActionFlags(
						MenuItem.SHOW_AS_ACTION_IF_ROOM);
		// Guards the star icon while the list is still loading or the position is out of range.
		if (itemList != null && position < itemList.size()) {
			RSSItem rssItem = itemList.get(position);
			if (rssItem.is_favorite())
				fave.setIcon(R.drawable.star_full);
			else
				fave.setIcon(R.drawable.star_empty);
		} else {
			fave.setIcon(R.drawable.star_empty);
		}
		menu.add(Menu.NONE, SHARE, Menu.NONE, "分享")
				.setShowAsActionFlags(
						MenuItem.SHOW_AS_ACTION_IF_ROOM).setIcon(R.drawable.social_share);
		menu.add(Menu.NONE, SHOW_ALL, Menu.NONE, "全部显示").setShowAsActionFlags(
				MenuItem.SHOW_AS_ACTION_NEVER);
		menu.add(Menu.NONE, SHOW_UNREAD, Menu.NONE, "显示未读")
				.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_NEVER);
		menu.add(Menu.NONE, SHOW_FAVORITES, Menu.NONE, "显示收藏")
				.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_NEVER);

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		Log.w(TAG, "onPrepareOptionsMenu");
		// getItem takes an index, not an id; this finds the favourite only because it was added
		// second.
		MenuItem fave = menu.getItem(FAVORITE);
		if (itemList != null && position < itemList.size()) {
			RSSItem rssItem = itemList.get(position);
			if (rssItem.is_favorite())
				fave.setIcon(R.drawable.star_full);
			else
				fave.setIcon(R.drawable.star_empty);
		} else {
			fave.setIcon(R.drawable.star_empty);
		}
		
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// With an empty list, size() - 1 is -1, so position 0 returns here. Every action but
		// home, which needs no item, is handled only while position indexes itemList.
		if ((itemList == null || position > itemList.size() - 1) && item.getItemId() != android.R.id.home)
			return super.onOptionsItemSelected(item);

		// Home gets a null item, and its case never reads it.
		RSSItem rssItem = item.getItemId() == android.R.id.home ? null : itemList.get(position);
		switch (item.getItemId()) {
		case SHARE:
			shareIntentLaunch(rssItem.get_title(), rssItem.get_title() + " - "
					+ rssItem.get_link());
			break;
		case BROWSER:
			browserIntentLaunch(rssItem.get_link(), rssItem.get_source(),
					rssItem.get_title());
			break;
			
		case android.R.id.home:
			appHomeLaunch();
			// Finishing after starting HostActivity takes this reader off the back stack.
			super.finish();
			break;	
		case FAVORITE:
			// Updates both the database and the in-memory item, so the star and later menu
			// rebuilds agree without reloading.
			if (itemList.get(position).is_favorite()) {
				item.setIcon(R.drawable.star_empty);
				markAsFavorite(rssItem.get_id(), false);
				itemList.get(position).set_favorite(false);
			}

			else {
				item.setIcon(R.drawable.star_full);
				markAsFavorite(rssItem.get_id(), true);
				itemList.get(position).set_favorite(true);
			}
			break;
			
		case SHOW_ALL:
			refreshAdapter(SHOW_ALL);
			break;
		case SHOW_FAVORITES:
			refreshAdapter(SHOW_FAVORITES);
			break;
		case SHOW_UNREAD:
			refreshAdapter(SHOW_UNREAD);
			break;
		
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Runs the query on the main thread, using the current position before resetting it: on page
	 * 4, SHOW_ALL passes 4 to fetchRSSItemsWithFilter. An empty result keeps the current list and
	 * page and only shows a toast.
	 */
	public void refreshAdapter(int mode) {
		ArrayList<RSSItem> tmpList = getRSSListfromDB(mode);
		if (tmpList.size() > 0) {
			// Empties the list object that the old adapter and any pending UpdateRunnable still
			// hold; those runs then return early because the reference no longer matches itemList.
			itemList.clear();
			itemList = tmpList;
			position = 0;
			mAdapter = new ReaderFragmentAdapter(getSupportFragmentManager(),
					context, itemList, showFavsExtra, sizeExtra, newsId, 0);
			mPager.setAdapter(mAdapter);
			mPager.setCurrentItem(0,true);
			getSherlock().getActionBar().setTitle(String.valueOf(position + 1)+"/"+mAdapter.getCount());
			
			invalidateOptionsMenu();
			updateWidget(position);
		} else {
			Toast.makeText(context, "没有可显示的内容", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * The parameter hides the newsId field; the write goes through CleanDBHelper.setFavourite, and
	 * the toast text comes from a string resource when adding and an inline string when removing.
	 */
	public void markAsFavorite(int newsId, boolean value) {
		String tmp;
		if (value)
			tmp = getString(R.string.favouriteadd);
		else
			tmp = "收藏已移除";
		CleanDBHelper.setFavourite(context, newsId, value);
		Toast.makeText(context, tmp, Toast.LENGTH_SHORT).show();

	}

	/**
	 * Offers a chooser with the item's title as subject; a failure to start it is only logged.
	 */
	public void shareIntentLaunch(String subject, String text) {

		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		shareIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
		shareIntent.putExtra(Intent.EXTRA_TEXT, text);
		try {
			startActivity(Intent.createChooser(shareIntent,
					getString(R.string.shareLabel)));
		} catch (Exception e) {
			Log.e(TAG, "shareIntentLaunch", e);

		}
	}

	/**
	 * The internal-browser preference picks ReaderWebActivity with the url, source and title
	 * extras, or else an ACTION_VIEW intent on the parsed URL; failures are only logged.
	 */
	public void browserIntentLaunch(String url, String blog, String title) {
		boolean showInternal = ReaderPreferenceActivity
				.getInternalBrowserPref(this);

		if (showInternal) {
			Intent browserIntent = new Intent(this, ReaderWebActivity.class);
			browserIntent.putExtra("com.jv.minimalreader.extraUrl", url);
			browserIntent.putExtra("com.jv.minimalreader.extraSource", blog);
			browserIntent.putExtra("com.jv.minimalreader.extraTitle", title);
			try {
				startActivity(browserIntent);
			} catch (Exception e) {
				Log.e(TAG, "browserIntentLaunch", e);
			}
		} else {

			Intent extbrowserIntent = new Intent(Intent.ACTION_VIEW);
			extbrowserIntent.setData(Uri.parse(url));
			try {
				startActivity(extbrowserIntent);
			} catch (Exception e) {
				Log.e(TAG, "browserIntentLaunch", e);
			}
		}

	}
	
	/**
	 * Starts HostActivity; a failure to start it is only logged.
	 */
	public void appHomeLaunch() {

			Intent intent = new Intent(this, HostActivity.class);
			try {
				startActivity(intent);
			} catch (Exception e) {
				Log.e(TAG, "browserIntentLaunch", e);
			}

	}

}
