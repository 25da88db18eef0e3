/*
 * Shows the RSS items of one source, listType, as a list page inside a ViewPager. Rows are loaded
 * from the local database off the UI thread, and the row limit grows as the user scrolls.
 * BuildContentTask fills itemList and hands it to MyListAdapter, which filters it to unread items
 * when unreadOnly is set, reports the unread count to the pager's MainFragmentAdapter and builds
 * alternating left and right rows with optional cached images. Menu actions, long-press dialogs
 * and the detail activity's result write read or favourite flags, reload itemList on a worker
 * thread, then post the UI refresh through the handler. itemList, unreadOnly, visiblePages and
 * MAX_ITEMS are shared by the fragment, the adapter, the scroll listener and those worker threads.
 */
package com.jv.minimalreader.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockListFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.jv.minimalreader.ImageManager;
import com.jv.minimalreader.R;
import com.jv.minimalreader.Utils;
import com.jv.minimalreader.app.data.ImageLoader;
import com.jv.minimalreader.app.item.FeedItemActivity;
import com.jv.minimalreader.app.style.StyleUtils;
import com.jv.minimalreader.db.CleanDBAdapter;
import com.jv.minimalreader.db.CleanDBHelper;
import com.jv.minimalreader.readerpager.ReaderPagerActivity;
import com.jv.minimalreader.readerpager.ReaderPreferenceActivity;
import com.jv.minimalreader.readerpager.ReaderWebActivity;
import com.jv.minimalreader.rss.RSSItem;
import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;
import com.viewpagerindicator.TitlePageIndicator;

import java.io.File;
import java.util.ArrayList;

/**
 * ListFragment whose rows come from MyListAdapter; the list state lives in outer fields, so the
 * adapter, its tasks, the scroll listener and the worker threads all read and write the same
 * values.
 */
public class MainListFragment extends SherlockListFragment {
    
    private static final String TAG = "MainListFragment";
    
    // Global vars
    private ArrayList<RSSItem> itemList;
    /**
     * Root view inflated in onCreateView; the empty-state views progressBar1 and emptyText1 are
     * looked up from it, and setRssList checks it for null before touching them.
     */
    private View layout;
    /**
     * Source key passed to fetchRSSBySource and putUnreadCount; the value "Discovery" skips the
     * database query and "Favorites" skips the unread filter.
     */
    private String listType;
    /**
     * Static, so shared by every instance: each font is loaded once through StyleUtils.Typefaces
     * and applied to every newly inflated row.
     */
    private static Typeface tfTitles = null;
    private static Typeface tfDesc = null;

    private static final boolean _log = false;

    /**
     * Marker key: its presence in the saved Bundle tells onCreateView that the other saved fields
     * are there to restore.
     */
    private final static String KEY_CONTENT = "TestFragment:Content";

    /**
     * Static page size shared by every list; the row cap and each query use newsPerPage *
     * visiblePages, e.g. 25 * 3 = 75 rows once three pages are visible.
     */
    public static int newsPerPage = 25;
    private int visiblePages = 1;
    /**
     * Must be recomputed whenever visiblePages changes, as onScroll does, because getCount caps
     * the rows shown at this value.
     */
    public int MAX_ITEMS = visiblePages * newsPerPage;
    private int maxHeight;
    private MyListAdapter mAdapter;
    private ListView mListView;
    private TextView footerTextView;
    private ProgressBar progressBarFooter;
    /**
     * When set, setRssList keeps only unread items (except for "Favorites"), and the database
     * queries receive the same flag.
     */
    private boolean unreadOnly;
    /**
     * Colour values indexed by StyleUtils.getColorForFeed and painted on each row's side strip
     * with setBackgroundColor; saved and restored across recreation.
     */
    private int[] glowDrawables;
    private SharedPreferences prefs;
    /**
     * Theme index re-read from the reader preferences after each load; 1 selects the white item
     * background and grey text, any other value the dark background and white text.
     */
    private int theme;
    /**
     * Row layout preference, re-read in every getView: 0 allows large images, 1 only thumbnails, 2
     * no images, 3 no images and no description.
     */
    private int listLayoutPref;

    /**
     * Created lazily in onCreateView or getView; loadBitmapFromCache reads the cached image files
     * into a row's image views.
     */
    private ImageLoader imageLoader;
    private String mContent = "ListFragment";
    /**
     * Latest content load; each scroll-triggered page load replaces it with a new BuildContentTask
     * without cancelling the earlier one.
     */
    BuildContentTask task;
    /**
     * Created with the fragment, so it is bound to the Looper of the constructing thread; worker
     * threads post their UI refresh runnables through it.
     */
    private Handler handler = new Handler();

    /**
     * Menu item IDs added in onCreateOptionsMenu and matched in onOptionsItemSelected.
     */
    public final int MARK_ALL_AS_READ = 10;
    public final int TOGGLE_VIEW = 11;
    public final int SHOW_READ = 12;

    public MainListFragment() {
    }
    
    /**
     * Keeps the caller's list object as is and reads the glow colours and the "prefs"
     * SharedPreferences from the context; none of this survives recreation through the empty
     * constructor.
     */
    public MainListFragment(Context context, ArrayList<RSSItem> itemList, String listType, boolean unreadOnly) {
        this.itemList = itemList;
        this.listType = listType;
        this.unreadOnly = unreadOnly;
        glowDrawables = StyleUtils.getGlowDrawable(context);
        prefs = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call the host never asks the fragment for onCreateOptionsMenu, so the
        // mark-all and toggle actions would not appear.
        setHasOptionsMenu(true);
    }

    /**
     * Factory that loads the two typefaces once for all instances and replaces a null list with an
     * empty one before calling the constructor.
     */
    public static MainListFragment newInstance(Context context, ArrayList<RSSItem> posList, String listType, boolean unreadOnly) {
        if (tfTitles == null) {
            tfTitles = StyleUtils.Typefaces.get(context, "Roboto-Black.ttf");
        }
        if (tfDesc == null) {
            tfDesc = StyleUtils.Typefaces.get(context, "Roboto-Medium.ttf");
        }

        if (posList == null) {
            posList = new ArrayList<RSSItem>();
        }

        MainListFragment fragment = new MainListFragment(context, posList, listType, unreadOnly);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only a Bundle written by onSaveInstanceState holds KEY_CONTENT; in that case the
        // constructor did not run, so the fields it sets are rebuilt here, except itemList, which
        // the database load fills.
        if ((savedInstanceState != null) && savedInstanceState.containsKey(KEY_CONTENT)) {
            mContent = savedInstanceState.getString(KEY_CONTENT);
            listType = savedInstanceState.getString("listType");
            glowDrawables = savedInstanceState.getIntArray("glowDrawables");
            unreadOnly = savedInstanceState.getBoolean("unreadOnly");
            prefs = getSherlockActivity().getSharedPreferences("prefs", Context.MODE_PRIVATE);
            if (tfTitles == null) {
                tfTitles = StyleUtils.Typefaces.get(getSherlockActivity(), "Roboto-Black.ttf");
            }
            if (tfDesc == null) {
                tfDesc = StyleUtils.Typefaces.get(getSherlockActivity(), "Roboto-Medium.ttf");
            }
            
        }

        // Created at most once per fragment instance, so a re-created view keeps the same loader.
        if(imageLoader == null) {
            imageLoader = new ImageLoader(getSherlockActivity());
        }
        
        layout = inflater.inflate(R.layout.list_fragment, container, false);
        mListView = (ListView) layout.findViewById(android.R.id.list);
        
        // The listener drives paging: it starts another BuildContentTask when the user nears the
        // end of the loaded rows.
        mListView.setOnScrollListener(new EndlessScrollListener());
        
        // Call the task which handles the generation
        
        task = new BuildContentTask();
        // From Honeycomb on, plain execute() runs tasks one at a time on a shared serial executor;
        // the thread pool lets this load run alongside other tasks such as the adapter refresh.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        else {
            task.execute();
            
        }
 
        return layout; 
    }

    
    /**
     * Runs on a worker thread, from BuildContentTask and from toggleList. It queries up to
     * newsPerPage * visiblePages rows for listType with the current unreadOnly flag, counts the
     * unread ones and reports that count to the pager adapter under listType.
     */
    protected void getRssItemsFromDB() {
        //** DB Variables
    	CleanDBAdapter db = new CleanDBAdapter(getSherlockActivity());
        
        try{
            db.open();
            Log.v("MinimalReader", "---- newsPerPage*visiblePages = "+newsPerPage*visiblePages);
            // The "Discovery" list never queries the DB. It keeps the list passed in at
            // construction; recreated by the system it has none, and shows as empty.
            if (!"Discovery".equals(listType)) {
                itemList = db.fetchRSSBySource(listType, unreadOnly, newsPerPage * visiblePages);
            } else if (itemList == null) {
                itemList = new ArrayList<RSSItem>();
            }
            db.close();
            // Counted over the whole loaded list; setRssList later recounts over the filtered list
            // it actually shows and reports again.
            int unreadCount = 0;
            for (RSSItem item : itemList) {
                if (!item.is_read())
                    unreadCount++;
            }
            ((MainFragmentAdapter)((ViewPager)getSherlockActivity().findViewById(R.id.pager)).getAdapter()).putUnreadCount(listType, unreadCount);
        } catch (Exception e) {
            // A failing query leaves itemList as it was; a failure after it, such as a missing
            // pager, keeps the new list but skips the count.
            Log.e(TAG, "DBError");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Stores what onCreateView needs after recreation; itemList is not saved and comes back
        // from the database.
        outState.putString(KEY_CONTENT, mContent);
        outState.putString("listType", listType);
        outState.putIntArray("glowDrawables", glowDrawables);
        outState.putBoolean("unreadOnly", unreadOnly);
        super.onSaveInstanceState(outState);
    }

    /**
     * Builds a PendingIntent that opens ReaderPagerActivity at a news id and position. The news id
     * doubles as the request code, so each item gets its own PendingIntent, and
     * FLAG_CANCEL_CURRENT drops an existing one with the same code before the new extras are
     * stored. Returns null if creation throws.
     */
    public PendingIntent makeBrowserPendingIntent(Context context, int newsId, int pos) {
        PendingIntent pIntent = null;
        try {
            Intent active = new Intent(context, ReaderPagerActivity.class);
            active.putExtra("com.jv.minimalreader.newsId", newsId);
            active.putExtra("com.jv.minimalreader.position", pos);
            pIntent = PendingIntent.getActivity(context, newsId, active, PendingIntent.FLAG_CANCEL_CURRENT);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return pIntent;
    }

    /**
     * Leaves unread-only mode and reloads through the adapter's RefreshAdapterTask; mAdapter
     * exists only after the first BuildContentTask has finished, so it must not be called before
     * that.
     */
    public void switchToAll() {
        if (unreadOnly) {
            unreadOnly = false;
        }

        mAdapter.refreshListFromDB();
        Toast.makeText(getSherlockActivity(), "正在重新载入...", Toast.LENGTH_SHORT).show();
    }
    
    /* Creates the menu items */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Rebuilt on each invalidateOptionsMenu call, so the toggle label follows the current
        // unreadOnly value after every list change.
        menu.add(0, MARK_ALL_AS_READ, 0, "标记所有为已读").setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_IF_ROOM)
                .setIcon(R.drawable.navigation_accept);
        if (unreadOnly)
            menu.add(0, TOGGLE_VIEW, 0, "全部显示").setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        else
            menu.add(0, TOGGLE_VIEW, 0, "显示未读").setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        return;
    }

    /* Handles item selections */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case MARK_ALL_AS_READ:
            showMarkAsReadDialog();
            return true;

        case TOGGLE_VIEW:
            toggleList();
            return true;

        default:
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent result) {
        // Request code 2 is the one row clicks pass to startActivityForResult. The list is
        // reloaded only when the detail activity reports read items, while image downloading is
        // re-enabled on any RESULT_OK.
        if ((requestCode == 2) && (resultCode == Activity.RESULT_OK)) {
            Log.v(TAG, "Refreshing views From FRAGMENT");
            final boolean hasRead = result.getBooleanExtra("com.jv.minimalreader.hasReadItems", false);

            if (hasRead) {
                try {
                    if(mAdapter!=null)
                        mAdapter.refreshListFromDB();
                } catch (Exception e) {
                    Log.e(TAG, "No master view");
                }
            }
            UrlImageViewHelper.setStopDownloading(false);
        }
        super.onActivityResult(requestCode, resultCode, result);
    }

    /**
     * Showing all items needs a database query because itemList may have been loaded with
     * unreadOnly set, so it runs on a thread and posts the update; switching to unread only
     * filters the current itemList in setRssList without a query.
     */
    private void toggleList() {
        if (unreadOnly) {
            unreadOnly = false;

            final Runnable refreshRunnable = new Runnable() {
                public void run() {
                    try {
                        mAdapter.setRssList(itemList);
                        mAdapter.notifyDataSetChanged();
                        // Rebuilding the menu switches the toggle label; errors, for example after
                        // the fragment is detached, are dropped.
                        getSherlockActivity().invalidateOptionsMenu();
                    } catch (Exception e) {
                    }
                }
            };

            Thread toggleListThread = new Thread() {
                @Override
                public void run() {
                    // The query sees unreadOnly already cleared, because the flag is changed
                    // before the thread starts.
                    MainListFragment.this.getRssItemsFromDB();
                    handler.post(refreshRunnable);
                }
            };
            toggleListThread.start();
        } else {
            try {
                unreadOnly = true;
                mAdapter.setRssList(itemList);
                mAdapter.notifyDataSetChanged();
                getSherlockActivity().invalidateOptionsMenu();
            } catch (Exception e) {
            }
        }
    }

    // ===========================================================
    /**
     * Mark all items as read *
     */
    // ===========================================================

    private void showMarkAsReadDialog() {
        // Confirmation before markAllListAsRead; the negative button and a back press both just
        // close the dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(getSherlockActivity());
        builder.setMessage("正在重新载入")
                .setCancelable(true)
                .setPositiveButton("是", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        markAllListAsRead();
                        dialog.dismiss();
                    }
                }).setNegativeButton("否", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Marks every item of itemList read on a worker thread, reloads the list and posts
     * refreshRunnable to apply it. itemList is the full loaded list, so rows beyond the MAX_ITEMS
     * cap and rows the unread filter hides are marked too. The toast appears at once, while the
     * write is still running.
     */
    public void markAllListAsRead() {

        // Create runnable for posting
        final Runnable refreshRunnable = new Runnable() {
            public void run() {
                try {
                    mAdapter.setRssList(itemList);
                    mAdapter.notifyDataSetChanged();
                    getSherlockActivity().invalidateOptionsMenu();
                    ((TitlePageIndicator)getSherlockActivity().findViewById(R.id.indicator)).notifyDataSetChanged();
                    // An empty reload replaces the spinner with the empty-state text, since no
                    // rows will be drawn.
                    if (itemList.size()==0) {
                        layout.findViewById(R.id.progressBar1).setVisibility(View.GONE);
                        layout.findViewById(R.id.emptyText1).setVisibility(View.VISIBLE);
                    }
                } catch (Exception e) {
                    Log.e(TAG, "No master view");
                }
            }
        };

        // Marks every listed item as read in the DB, then reloads the list
        Thread markAllAsReadThread = new Thread() {
            @Override
            public void run() {
            	CleanDBAdapter db = new CleanDBAdapter(getActivity());
                // A detached fragment or a failed write ends the work here, with the database
                // closed and the list as it was.
                try {
                    db.open();
                    for (RSSItem item : itemList) {
                        db.setReadItem(item.get_id());
                    }
                    itemList = db.fetchRSSBySource(listType, unreadOnly, newsPerPage * visiblePages);
                } catch (Exception e) {
                    Log.e(TAG, "markAllListAsRead", e);
                } finally {
                    db.close();
                }

                // Posted even after a failure, so the UI is redrawn from whatever itemList holds.
                handler.post(refreshRunnable);
            }
        };
        markAllAsReadThread.start();
        Toast.makeText(getSherlockActivity(), "正在重新载入...", Toast.LENGTH_SHORT).show();
    }

    /**
     * Accessors for the adapter; BuildContentTask.onPostExecute creates one only if none is set.
     */
    public MyListAdapter getmAdapter() {
        return mAdapter;
    }

    public void setmAdapter(MyListAdapter mAdapter) {
        this.mAdapter = mAdapter;
    }

    /**
     * Loads the list off the UI thread, then installs or updates the adapter on the UI thread. It
     * runs for the first load and for every page the scroll listener requests, each time asking
     * for newsPerPage * visiblePages rows, the whole range so far rather than only the new page.
     */
    private class BuildContentTask extends AsyncTask<Void, Integer, Boolean> {
        @Override
        protected Boolean doInBackground(Void... noargs) {
            MainListFragment.this.getRssItemsFromDB();
            return true;
        }

        @Override
        protected void onPostExecute(final Boolean found) {
            // Errors here, for example from getSherlockActivity() returning null after the
            // fragment is detached, are dropped silently.
            try {
                // Read before any row is bound, since getView uses theme for backgrounds and text
                // colours.
                theme = Integer.valueOf(ReaderPreferenceActivity.getThemeReader(getSherlockActivity()));
                if (itemList.size()==0) {
                    layout.findViewById(R.id.progressBar1).setVisibility(View.GONE);
                    layout.findViewById(R.id.emptyText1).setVisibility(View.VISIBLE);
                }
                
                // The adapter is created once; later loads swap its list and notify, instead of
                // setting a new adapter.
                if(mAdapter!=null) {
                    mAdapter.setRssList(itemList);
                    mAdapter.notifyDataSetChanged();
                } else {
                    mAdapter = new MyListAdapter(itemList);
                    setListAdapter(mAdapter);
                } 
                
                if (progressBarFooter != null) {
                    progressBarFooter.setVisibility(View.GONE);
                }
                getSherlockActivity().invalidateOptionsMenu();
                
                // The pager and its title indicator are refreshed separately; if either is missing
                // this only logs and keeps the list update above.
                try {
                    ((MainFragmentAdapter)((ViewPager)getSherlockActivity().findViewById(R.id.pager)).getAdapter()).notifyDataSetChanged();
                    ((TitlePageIndicator)getSherlockActivity().findViewById(R.id.indicator)).notifyDataSetChanged();
                    
                } catch (Exception e) {
                    Log.e(TAG, "No master view");
                }
                
                
                // Re-enables UrlImageViewHelper downloads once the list is shown.
                UrlImageViewHelper.setStopDownloading(false);
                
            } catch (Exception e) {
            }
        }
    }

    /**
     * Pages the list. A load starts when the last loaded row comes within visibleThreshold rows of
     * the screen, and no other load starts until the list reports more rows than before. loading
     * starts true, so the first onScroll with rows counts as the finished initial load; if a load
     * brings no new rows the count never grows, loading stays true and paging stops.
     */
    public class EndlessScrollListener implements AbsListView.OnScrollListener {
        private int visibleThreshold = 4; // i.e the number of rows below
                                          // current screen to look ahead when
                                          // making more calls
        private int currentPage = 0;
        private int previousTotal = 0; // total count after last load of new data
                                       // set
        private boolean loading = true; // store flag for when new data is being
                                        // loaded

        public EndlessScrollListener() {
        }

        public EndlessScrollListener(int visibleThreshold) {
            this.visibleThreshold = visibleThreshold;
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            // Once the list has grown after a load, allow one more page
            if (loading && (totalItemCount > previousTotal)) {
                // Example: the first load gives 25 rows, so previousTotal becomes 25, visiblePages
                // goes from 1 to 2 and MAX_ITEMS to 50, and the next query asks for 50 rows.
                loading = false;
                previousTotal = totalItemCount;
                visiblePages++;
                MAX_ITEMS = visiblePages * newsPerPage;
            }

            // If it isn't currently loading, we check to see if we have
            // breached
            // the visibleThreshold and need to reload more data.
            // If we do need to reload some more data, we run the content task
            // again.
            if (!loading && ((totalItemCount - visibleItemCount) <= (firstVisibleItem + visibleThreshold))) {
                // Example: with 25 rows, 8 visible and first visible row 13, 25 - 8 = 17 is not
                // above 13 + 4 = 17, so the next page load starts here.
                task = new BuildContentTask();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
                else {
                    task.execute();
                    
                }
                // Set after starting the task, so further scroll events wait for the row count to
                // grow.
                loading = true;
            }
        }

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
        }
    }

    /**
     * Adapter over mList, a possibly filtered view of the fragment's itemList. It shows at most
     * MAX_ITEMS rows and alternates two row layouts; its long-press dialog and mark-as-read
     * helpers write to the database and then reload the outer itemList.
     */
    public class MyListAdapter extends BaseAdapter {

        /**
         * The list actually bound: either the very list given to setRssList or a new list holding
         * only its unread items.
         */
        private ArrayList<RSSItem> mList;
        private RefreshAdapterTask task;
        private LayoutInflater mInflater; // Acts as the bridge
                                          // between xml and java
        protected ItemViewHolder holder;
        /**
         * View type IDs; they must stay 0 and 1 because getViewTypeCount returns 2 and the
         * ListView needs each type below that count.
         */
        private final int TYPE_LEFT = 0;
        private final int TYPE_RIGHT = 1;

        public MyListAdapter(ArrayList<RSSItem> itemList) {
            mInflater = (LayoutInflater) getSherlockActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            setRssList(itemList);
        }

        /**
         * Applies a new list and returns its unread count. With unreadOnly set, any source but
         * "Favorites" is copied into a new list of its unread items; otherwise the given list is
         * bound directly. Example: 10 items, 4 unread, unreadOnly set gives mList the 4 unread
         * items and returns 4; for "Favorites" all 10 stay and 4 is still returned.
         */
        public int setRssList(ArrayList<RSSItem> newList) {
            // remove NON-unread here if needed
            ArrayList<RSSItem> tmpList;
            if (unreadOnly && !"Favorites".equals(listType)) {
                tmpList = new ArrayList<RSSItem>();
                for (RSSItem item : newList) {
                    if (!item.is_read())
                        tmpList.add(item);
                }
                // This check looks at the outer itemList, so it fires only when nothing was loaded
                // at all; the check below covers a loaded list with no unread items.
                if (layout!=null&&itemList.size()==0) {
                    layout.findViewById(R.id.progressBar1).setVisibility(View.GONE);
                    layout.findViewById(R.id.emptyText1).setVisibility(View.VISIBLE);
                }
                mList = tmpList;
            } else mList = newList;
            
            
            // Calculate how many unread here
            int unreadCount = 0;
            for (RSSItem item : mList) {
                if (!item.is_read())
                    unreadCount++;
            }
            
            if (layout!=null&&unreadOnly&&unreadCount==0) {
                layout.findViewById(R.id.progressBar1).setVisibility(View.GONE);
                layout.findViewById(R.id.emptyText1).setVisibility(View.VISIBLE);
            }
            
            // A missing pager or a different adapter type only logs here; the returned count is
            // still valid.
            try {
                ((MainFragmentAdapter)((ViewPager)getSherlockActivity().findViewById(R.id.pager)).getAdapter()).putUnreadCount(listType, unreadCount);
            } catch (Exception e) {
                Log.e("MinimalReader", "No pager adapter",e);
            }
            
            return unreadCount;
        }

        /**
         * Runs on a worker thread from RefreshAdapterTask. It loads the outer itemList again (the
         * query itself receives unreadOnly); onPostExecute hands it to the list on the UI thread,
         * so the rows change only with the notification.
         */
        public void refresh() {
            theme = Integer.valueOf(ReaderPreferenceActivity.getThemeReader(getSherlockActivity()));
            CleanDBAdapter db = new CleanDBAdapter(getSherlockActivity());
            
            try{
                db.open();
                itemList = db.fetchRSSBySource(listType, unreadOnly, newsPerPage * visiblePages);
                db.close();
                
                // Calculate how many unread here
                int unread = 0;
                // This count covers everything the query returned; setRssList in onPostExecute
                // recounts over the rows it keeps and reports again.
                for (RSSItem item : itemList) {
                    if (!item.is_read())
                        unread++;
                }
                
                ((MainFragmentAdapter)((ViewPager)getSherlockActivity().findViewById(R.id.pager)).getAdapter()).putUnreadCount(listType, unread);
            }catch(Exception e) {
                Log.e(TAG, "DB ERRor main adapter");
            }
        }

        /**
         * Starts a RefreshAdapterTask: refresh() runs in the background, then setRssList and
         * notifyDataSetChanged follow on the UI thread. From Honeycomb on it uses the thread pool,
         * so it does not queue behind other AsyncTasks.
         */
        public void refreshListFromDB() {
            task = new RefreshAdapterTask();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
            else {
                task.execute();
            }
        }

        /**
         * The cap keeps rows to the visible pages: 60 loaded items with MAX_ITEMS at 50 show 50
         * rows, and the rest appear once scrolling raises visiblePages.
         */
        @Override
        public int getCount() {
            // return the total number of items in the list
            return (mList != null) ? ((mList.size() > MAX_ITEMS) ? MAX_ITEMS : mList.size()) : 0;
        }

        @Override
        public RSSItem getItem(int position) {
            // this method needs to return the actual object that is mapped to
            // the
            // specified position in the adapter
            return mList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // returns the database id for the record mapped to the specified
            // position
            return ((RSSItem) mList.get(position)).get_id();
        }

        @Override
        public int getItemViewType(int position) {
            int type = TYPE_LEFT;
            // even rows use the left layout, odd rows the right one
            if ((position % 2) == 0) {
                type = TYPE_LEFT;
            } else {
                type = TYPE_RIGHT;
            }
            return type;
        }

        @Override
        public int getViewTypeCount() {
            // Two types let the ListView recycle a left row only into a left position, so a
            // recycled convertView always carries the holder of the matching layout.
            return 2;
        }

        /**
         * Binds one row. The text comes from the item with HTML stripped and lengths capped; the
         * image choice depends on listLayoutPref, whether the full image and its thumbnail are
         * cached in the app's files directory, the image size against the screen, and the network.
         * A position past mList returns convertView unchanged.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // *** this method will be called to create each new item row
            // *** for the list
            
            if(imageLoader==null) {
                imageLoader = new ImageLoader(getSherlockActivity());
            }
            
            // Read per row, so a changed layout preference shows on the next redraw without a
            // reload.
            listLayoutPref = Integer.valueOf(ReaderPreferenceActivity.getListLayoutReader(getSherlockActivity()));

            if (position < mList.size()) {
                final RSSItem item = (RSSItem) mList.get(position);
                final int finalpos = position;
                int viewType;

                viewType = getItemViewType(position);
                // The description comes from the category field: tags removed with a non-greedy
                // match, tabs removed, then cut to 300 characters, e.g. a 450-character text keeps
                // its first 300.
                String content = item.get_category().trim().replaceAll("\\<.*?>", "");
                content = content.replaceAll("\\t", "");
                if (content.length() > 300)
                    content = content.substring(0, 300);

                String blogname = item.get_source();
                // Source names over 22 characters are cut and given "...", so a 30-character name
                // shows as 25 characters.
                if (blogname.length() > 22)
                    blogname = blogname.substring(0, 22) + "...";

                // Cache paths: the full image under the file name UrlImageViewHelper derives from
                // the URL, and its thumbnail under the same name with a "thumb_" prefix.
                final File fullImage = new File(getSherlockActivity().getFilesDir().getAbsolutePath()+"/"+UrlImageViewHelper.getFilenameForUrl(item.get_img()));        
                final File thumb = new File(getSherlockActivity().getFilesDir().getAbsolutePath()+"/thumb_"+UrlImageViewHelper.getFilenameForUrl(item.get_img()));        
                
                // inJustDecodeBounds reads only the width and height, without allocating pixels;
                // the values are used only when the file exists.
                BitmapFactory.Options opts = new BitmapFactory.Options();
                opts.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(fullImage.getAbsolutePath(), opts);
                final int height = opts.outHeight;
                final int width = opts.outWidth;
                
                final int displayWidth = getSherlockActivity().getResources().getDisplayMetrics().widthPixels;
                final int displayHeight = getSherlockActivity().getResources().getDisplayMetrics().heightPixels;
                
                // Use settings from user here and switch layout
                switch (viewType) {
                case TYPE_LEFT:
                    // A null convertView means a fresh row: inflate the left layout, look up its
                    // views once and keep them in the tag; otherwise reuse the cached holder.
                    if (convertView == null) {
                        /*** principal layout for each list item ****/
                        convertView = mInflater.inflate(R.layout.app_list_element_left, parent, false);
                        /** creates a ViewHolder and stores references to the row's views ***/
                        holder = new ItemViewHolder();
                        holder.title = (TextView) convertView.findViewById(R.id.widget_list_data_description);
                        holder.desc = (TextView) convertView.findViewById(R.id.widget_list_data_content);
                        holder.blog = (TextView) convertView.findViewById(R.id.widget_list_data_text);
                        holder.date = (TextView) convertView.findViewById(R.id.widget_list_data_date);
                        holder.img = (ImageView) convertView.findViewById(R.id.widget_list_data_img);
                        holder.layout = (LinearLayout) convertView.findViewById(R.id.listItem);
                        holder.sideImg = (ImageView) convertView.findViewById(R.id.side_img);
                        holder.itemBg = (LinearLayout) convertView.findViewById(R.id.itemBg);
                        holder.imgBig = (ImageView) convertView.findViewById(R.id.widget_list_data_img_big);
                        
                        holder.title.setTypeface(tfTitles);
                        holder.desc.setTypeface(tfDesc);
                        holder.blog.setTypeface(tfDesc);
                        holder.date.setTypeface(tfDesc);

                        // link the cached views to the convertview
                        convertView.setTag(holder);
                    } else {
                        holder = (ItemViewHolder) convertView.getTag();
                    }
                    
                    // The side strip colour is picked per feed from the stored preferences, as an
                    // index into glowDrawables.
                    holder.sideImg.setBackgroundColor(glowDrawables[StyleUtils.getColorForFeed(prefs,
                            item.get_feedId())]);
                    if(theme==1) {
                        holder.itemBg.setBackgroundResource(R.drawable.item_bg_repeat_white);
                    } else {
                        holder.itemBg.setBackgroundResource(R.drawable.actionbar_bg_repeat);
                    }
                    
                    // Unread and favourite items keep the bright theme text colour; read items
                    // that are not favourites turn grey.
                    if(!item.is_read()|| item.is_favorite()) {
                        if(theme==1) {
                            holder.title.setTextColor(getResources().getColor(R.color.stackedgrey));
                            holder.desc.setTextColor(getResources().getColor(R.color.stackedgrey));
                        } else {
                            holder.title.setTextColor(getResources().getColor(R.color.holo_white));
                            holder.desc.setTextColor(getResources().getColor(R.color.holo_white));
                        }
                    } else {
                        holder.title.setTextColor(getResources().getColor(R.color.icsgrey));
                        holder.desc.setTextColor(getResources().getColor(R.color.icsgrey));
                    }

                    holder.title.setText(Html.fromHtml(item.get_title()));
                    holder.desc.setText(Html.fromHtml(content));
                    // Html.fromHtml turns the &nbsp; entities into non-breaking spaces around the
                    // separator.
                    holder.blog.setText(Html.fromHtml(blogname + "&nbsp;|&nbsp;"));
                    holder.date.setText(item.get_pubdate());

                    // Images are considered only for a non-empty URL and listLayoutPref 0 or 1;
                    // otherwise both image views are hidden.
                    if ((item.get_img() != null) && (!"".equals(item.get_img())) && listLayoutPref<2) {
                        if(fullImage.exists()) {
                            try {
                                // The large image is used only with listLayoutPref 0 and an image
                                // wider than a quarter of the screen and shorter than half of it.
                                // On a 720 x 1280 screen a 600 x 400 image qualifies (600 > 180,
                                // 400 < 640) and replaces the description; a 150 x 150 image falls
                                // through to the thumbnail.
                                if(width>displayWidth/4 && height<displayHeight/2 && listLayoutPref==0) {
                                    imageLoader.loadBitmapFromCache(holder.imgBig, UrlImageViewHelper.getFilenameForUrl(item.get_img()), displayWidth, displayHeight/2);
                                    holder.img.setVisibility(View.GONE);
                                    holder.desc.setVisibility(View.GONE);
                                }
                                else if(thumb.exists()) {
                                    imageLoader.loadBitmapFromCache(holder.img, "thumb_"+UrlImageViewHelper.getFilenameForUrl(item.get_img()), 200, -1);
                                    holder.imgBig.setVisibility(View.GONE);
                                    holder.desc.setVisibility(View.VISIBLE);
                                }
                                else {
                                    holder.img.setVisibility(View.GONE);
                                    holder.imgBig.setVisibility(View.GONE);
                                    holder.desc.setVisibility(View.VISIBLE);
                                }
                            } catch (OutOfMemoryError e) {
                                Log.e(TAG, "OOM");
                                holder.img.setVisibility(View.GONE);
                                holder.imgBig.setVisibility(View.GONE);
                                holder.desc.setVisibility(View.VISIBLE);
                            } 
                        } else {
                            // An uncached image is requested only when Utils.isOn3GOrWiFI reports
                            // a connection; the row stays text-only for now and can show the image
                            // on a later bind once the file exists.
                            if(Utils.isOn3GOrWiFI(getSherlockActivity())) {
                                holder.img.setVisibility(View.GONE);
                                holder.imgBig.setVisibility(View.GONE);
                                holder.desc.setVisibility(View.VISIBLE);
                                ImageManager.DownloadFromUrl(item.get_img(), getSherlockActivity());
                            } else {
                                holder.img.setVisibility(View.GONE);
                                holder.imgBig.setVisibility(View.GONE);
                                holder.desc.setVisibility(View.VISIBLE);
                            }
                        }
                    } else {
                        holder.img.setVisibility(View.GONE);                      
                        holder.imgBig.setVisibility(View.GONE);  
                        // Preference 3 shows titles only, hiding the description too.
                        if(listLayoutPref==3)
                            holder.desc.setVisibility(View.GONE);
                        else
                            holder.desc.setVisibility(View.VISIBLE);
                    }
                    // if cell is pressed... jump to feeditemview
                    holder.layout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Create a new Intent to send the user to detailed
                            // view
                            Intent i = new Intent(getSherlockActivity(), FeedItemActivity.class);
                            // The extras pass the item id, the list source, the position, the
                            // filter and the page count to the detail activity; request code 2
                            // brings its result back to onActivityResult.
                            i.putExtra("com.jv.minimalreader.newsId", item.get_id());
                            i.putExtra("com.jv.minimalreader.extraSource", listType);
                            i.putExtra("com.jv.minimalreader.extraTitle", item.get_source());
                            i.putExtra("com.jv.minimalreader.extraPosition", finalpos);
                            i.putExtra("com.jv.minimalreader.unreadOnly", unreadOnly);
                            i.putExtra("com.jv.minimalreader.page", visiblePages);
                            // Start the app
                            try {
                                startActivityForResult(i, 2);
                            } catch (Exception e) {
                                Log.e(TAG, "onClick", e);
                            }
                        }
                    });

                    // A long press opens the action dialog for this row's position.
                    holder.layout.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View v) {
                            makeListDialog(finalpos);
                            return true;
                        }
                    }); 
                    break;
                    
                // Same binding as the left case, with the right-hand row layout; changes to either
                // case have to be made in both.
                case TYPE_RIGHT:
                    if (convertView == null) {
                        /*** principal layout for each list item ****/
                        convertView = mInflater.inflate(R.layout.app_list_element_right, parent, false);
                        /** creates a ViewHolder and stores references to the row's views ***/
                        holder = new ItemViewHolder();
                        holder.title = (TextView) convertView.findViewById(R.id.widget_list_data_description);
                        holder.desc = (TextView) convertView.findViewById(R.id.widget_list_data_content);
                        holder.blog = (TextView) convertView.findViewById(R.id.widget_list_data_text);
                        holder.date = (TextView) convertView.findViewById(R.id.widget_list_data_date);
                        holder.img = (ImageView) convertView.findViewById(R.id.widget_list_data_img);
                        holder.layout = (LinearLayout) convertView.findViewById(R.id.listItem);
                        holder.sideImg = (ImageView) convertView.findViewById(R.id.side_img);
                        holder.itemBg = (LinearLayout) convertView.findViewById(R.id.itemBg);
                        holder.imgBig = (ImageView) convertView.findViewById(R.id.widget_list_data_img_big);
                        holder.title.setTypeface(tfTitles);
                        holder.desc.setTypeface(tfDesc);
                        holder.blog.setTypeface(tfDesc);
                        holder.date.setTypeface(tfDesc);

                        // link the cached views to the convertview
                        convertView.setTag(holder);
                    } else {
                        holder = (ItemViewHolder) convertView.getTag();
                    }
                    
                    holder.sideImg.setBackgroundColor(glowDrawables[StyleUtils.getColorForFeed(prefs,
                            item.get_feedId())]);
                    if(theme==1) {
                        holder.itemBg.setBackgroundResource(R.drawable.item_bg_repeat_white);
                    } else {
                        holder.itemBg.setBackgroundResource(R.drawable.actionbar_bg_repeat);
                    }
                    
                    if(!item.is_read()|| item.is_favorite()) {
                        if(theme==1) {
                            holder.title.setTextColor(getResources().getColor(R.color.stackedgrey));
                            holder.desc.setTextColor(getResources().getColor(R.color.stackedgrey));
                        } else {
                            holder.title.setTextColor(getResources().getColor(R.color.holo_white));
                            holder.desc.setTextColor(getResources().getColor(R.color.holo_white));
                        }
                    } else {
                        holder.title.setTextColor(getResources().getColor(R.color.icsgrey));
                        holder.desc.setTextColor(getResources().getColor(R.color.icsgrey));
                    }

                    holder.title.setText(Html.fromHtml(item.get_title()));
                    holder.desc.setText(Html.fromHtml(content));
                    holder.blog.setText(Html.fromHtml(blogname + "&nbsp;|&nbsp;"));
                    holder.date.setText(item.get_pubdate());
                    
                    if ((item.get_img() != null) && (!"".equals(item.get_img())) && listLayoutPref<2) {
                        if(fullImage.exists()) {
                            try {
                                if(width>displayWidth/4 && height<displayHeight/2 && listLayoutPref==0) {
                                    imageLoader.loadBitmapFromCache(holder.imgBig, UrlImageViewHelper.getFilenameForUrl(item.get_img()), displayWidth, displayHeight/2);
                                    holder.img.setVisibility(View.GONE);
                                    holder.desc.setVisibility(View.GONE);
                                }
                                else if(thumb.exists()) {
                                    imageLoader.loadBitmapFromCache(holder.img, "thumb_"+UrlImageViewHelper.getFilenameForUrl(item.get_img()), 200, -1);
                                    holder.imgBig.setVisibility(View.GONE);
                                    holder.desc.setVisibility(View.VISIBLE);
                                }
                                else {
                                    holder.img.setVisibility(View.GONE);
                                    holder.imgBig.setVisibility(View.GONE);
                                    holder.desc.setVisibility(View.VISIBLE);
                                }
                            } catch (OutOfMemoryError e) {
                                Log.e(TAG, "OOM");
                                holder.img.setVisibility(View.GONE);
                                holder.imgBig.setVisibility(View.GONE);
                                holder.desc.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if(Utils.isOn3GOrWiFI(getSherlockActivity())) {
                                holder.img.setVisibility(View.GONE);                         
                                holder.imgBig.setVisibility(View.GONE);                         
                                holder.desc.setVisibility(View.VISIBLE); 
                                ImageManager.DownloadFromUrl(item.get_img(), getSherlockActivity());
                            } else {
                                holder.img.setVisibility(View.GONE);                         
                                holder.imgBig.setVisibility(View.GONE);                         
                                holder.desc.setVisibility(View.VISIBLE);                      
                            }
                        }
                    } else {
                        holder.img.setVisibility(View.GONE);
                        holder.imgBig.setVisibility(View.GONE); 
                        if(listLayoutPref==3)
                            holder.desc.setVisibility(View.GONE);
                        else
                            holder.desc.setVisibility(View.VISIBLE);
                    }

                    holder.layout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Create a new Intent to send the user to detailed
                            // view
                            Intent i = new Intent(getSherlockActivity(), FeedItemActivity.class);
                            i.putExtra("com.jv.minimalreader.newsId", item.get_id());
                            i.putExtra("com.jv.minimalreader.extraSource", listType);
                            i.putExtra("com.jv.minimalreader.extraTitle", item.get_source());
                            i.putExtra("com.jv.minimalreader.extraPosition", finalpos);
                            i.putExtra("com.jv.minimalreader.unreadOnly", unreadOnly);
                            i.putExtra("com.jv.minimalreader.page", visiblePages);
                            // Start the app
                            try {
                                startActivityForResult(i, 2);
                            } catch (Exception e) {
                                Log.e(TAG, "onClick", e);
                            }
                        }
                    });

                    holder.layout.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View v) {
                            makeListDialog(finalpos);
                            return true;
                        }
                    });
                    break;
                    
                // getItemViewType returns only the two types above, so this branch is not reached.
                default:
                    convertView = null;
                    break;
                }
            }

            return convertView;
        }
        
        /**
         * Offers five actions for the row at position. The chosen label is matched by string
         * comparison against the same resources, so the five strings must differ. The item is
         * fetched from the current mList when an option is clicked.
         */
        public void makeListDialog(final int position) {
            final int mPosition = position;

            final CharSequence[] items = { getString(R.string.list_favourite), getString(R.string.list_browser),
                    getString(R.string.list_share), getString(R.string.list_markasread),
                    getString(R.string.list_markasread_below) };

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle("操作");
            builder.setItems(items, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int item) {
                    RSSItem rssItem = getItem(mPosition);

                    if (items[item].equals(getString(R.string.list_favourite))) {
                        // Always adds to favourites; this dialog has no option to remove one.
                        markAsFavorite(rssItem.get_id(), true);
                    } else if (items[item].equals(getString(R.string.list_browser))) {
                        browserIntentLaunch(rssItem.get_link(), rssItem.get_source(), rssItem.get_title());
                        // Opening in a browser also marks the item read in the database;
                        // notifyDataSetChanged redraws the rows without reloading the list.
                        CleanDBHelper.markItemAsRead(getActivity(), rssItem.get_id());
                        notifyDataSetChanged();
                    } else if (items[item].equals(getString(R.string.list_share))) {
                        shareIntentLaunch(rssItem.get_title(), rssItem.get_title() + " - " + rssItem.get_link());
                    } else if (items[item].equals(getString(R.string.list_markasread))) {
                        markAboveAsRead(mPosition);
                    } else if (items[item].equals(getString(R.string.list_markasread_below))) {
                        markBelowAsRead(mPosition);
                    }
                    dialog.dismiss();
                }
            });
            AlertDialog alert = builder.create();
            alert.setCancelable(true);
            alert.show();
        } 
        
        /**
         * Marks rows 0 through the given position of mList read (position 3 marks four rows), then
         * reloads itemList and posts a refresh. Positions index mList, the list on screen, so in
         * unread-only mode they match what the user sees.
         */
        public void markAboveAsRead(final int the_position) {
            final int mPosition = the_position;

            // Create runnable for posting
            final Runnable refreshRunnable = new Runnable() {
                public void run() {
                    try {
                        setRssList(itemList);
                        notifyDataSetChanged();
                        getSherlockActivity().invalidateOptionsMenu();
                        // In unread-only mode the read rows drop out, so the list returns to the
                        // top.
                        if (unreadOnly) {
                            getListView().smoothScrollToPosition(0);
                        }
                        ((TitlePageIndicator)getSherlockActivity().findViewById(R.id.indicator)).notifyDataSetChanged();
                    } catch (Exception e) {
                        Log.e(TAG, "No master view");
                    }
                }
            };
            // Marks the items up to the position as read, then reloads the list
            Thread markAllAsReadThread = new Thread() {
                @Override
                public void run() {
                	CleanDBAdapter db = new CleanDBAdapter(getActivity());
                    try {
                        db.open();
                        for (int i = 0; i <= mPosition; i++) {
                            if (i < mList.size())
                                db.setReadItem(mList.get(i).get_id());
                            else
                                break;
                        }
                        itemList = db.fetchRSSBySource(listType, unreadOnly, newsPerPage * visiblePages);
                        db.close();
                        // The refresh is posted only when the database work succeeded.
                        handler.post(refreshRunnable);
                    } catch (Exception e) {
                        Log.e(TAG, "ERRROOR", e);
                    }
                }
            };
            markAllAsReadThread.start();
        }

        /**
         * Marks the row at the position and every later row of mList, including rows past the
         * MAX_ITEMS cap: with 60 items in mList and position 45, rows 45 to 59 are marked.
         */
        public void markBelowAsRead(final int the_position) {
            final int mPosition = the_position;

            // Create runnable for posting
            final Runnable refreshRunnable = new Runnable() {
                public void run() {
                    try {
                        setRssList(itemList);
                        notifyDataSetChanged();
                        getSherlockActivity().invalidateOptionsMenu();
                        if (unreadOnly) {
                            getListView().smoothScrollToPosition(0);
                        }
                        ((TitlePageIndicator)getSherlockActivity().findViewById(R.id.indicator)).notifyDataSetChanged();
                    } catch (Exception e) {
                        Log.e(TAG, "No master view");
                    }
                }
            };
            // Marks the items from the position on as read, then reloads the list
            Thread markAllAsReadThread = new Thread() {
                @Override
                public void run() {
                	CleanDBAdapter db = new CleanDBAdapter(getActivity());
                    try {
                        db.open();
                        for (int i = mPosition; i < mList.size(); i++) {
                            if (i < mList.size())
                                db.setReadItem(mList.get(i).get_id());
                            else
                                break;
                        }
                        itemList = db.fetchRSSBySource(listType, unreadOnly, newsPerPage * visiblePages);
                        db.close();
                        handler.post(refreshRunnable);
                    } catch (Exception e) {
                        Log.e(TAG, "ERRROOR", e);
                    }
                }
            };
            markAllAsReadThread.start();

        }

        /**
         * Writes the favourite flag through CleanDBHelper and shows the matching toast; the list
         * is not reloaded here.
         */
        public void markAsFavorite(final int newsId, boolean value) {
            String tmp;
            if (value)
                tmp = getString(R.string.favouriteadd);
            else
                tmp = getString(R.string.favouriteremove);
            CleanDBHelper.setFavourite(getActivity(), newsId, value);
            Toast.makeText(getActivity(), tmp, Toast.LENGTH_SHORT).show();
        }

        /**
         * Offers a plain-text ACTION_SEND through a chooser; a failure to start it is only logged.
         */
        public void shareIntentLaunch(String subject, String text) {
            // Put together the share intent to send the extras to it
            Intent sharingIntent = new Intent(Intent.ACTION_SEND);
            sharingIntent.setType("text/plain");
            sharingIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
            sharingIntent.putExtra(Intent.EXTRA_TEXT, text);

            // Send the user to the appropriate activity
            try {
                startActivity(Intent.createChooser(sharingIntent, getString(R.string.shareLabel)));
            } catch (Exception e) {
                Log.e(TAG, "shareIntentLaunch", e);
            }
        }

        /**
         * The internal-browser preference picks between ReaderWebActivity with url, source and
         * title extras, or an ACTION_VIEW intent for any app that handles the URL. If no activity
         * handles it, startActivity throws and the error is only logged.
         */
        public void browserIntentLaunch(String url, String blog, String title) {
            boolean showInternal = ReaderPreferenceActivity.getInternalBrowserPref(getActivity());
            if (showInternal) {
                // Create URL and input the blog, extra source, title and url of the blog article thru the extras.
                Intent browserIntent = new Intent(getActivity(), ReaderWebActivity.class);
                browserIntent.putExtra("com.jv.minimalreader.extraUrl", url);
                browserIntent.putExtra("com.jv.minimalreader.extraSource", blog);
                browserIntent.putExtra("com.jv.minimalreader.extraTitle", title);

                // Send the user to the appropriate activity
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
         * Background half of refreshListFromDB. doInBackground reloads itemList through refresh();
         * onPostExecute reapplies it and refreshes the menu, pager and title indicator, and only
         * logs if the activity or pager is gone.
         */
        private class RefreshAdapterTask extends AsyncTask<Void, Integer, Boolean> {
            @Override
            protected Boolean doInBackground(Void... noargs) {
                MyListAdapter.this.refresh();
                return true;
            }

            @Override
            protected void onPostExecute(final Boolean found) {
                try {
                    theme = Integer.valueOf(ReaderPreferenceActivity.getThemeReader(getSherlockActivity()));
                    setRssList(itemList);
                    notifyDataSetChanged();
                    getSherlockActivity().invalidateOptionsMenu();
                    ((MainFragmentAdapter)((ViewPager)getSherlockActivity().findViewById(R.id.pager)).getAdapter()).notifyDataSetChanged();
                    ((TitlePageIndicator)getSherlockActivity().findViewById(R.id.indicator)).notifyDataSetChanged();
                } catch (Exception e) {
                    Log.e(TAG, "No master view");
                }
            }
        }
    }
    
    /**
     * Caches a row's views in the row's tag, so getView looks them up only when inflating; both
     * row layouts must provide every ID filled here.
     */
    static class ItemViewHolder {
        TextView title;
        TextView desc;
        TextView blog;
        TextView date;
        ImageView img;
        ImageView sideImg;
        ImageView imgBig;
        LinearLayout itemBg;
        LinearLayout layout;
    }
}
