/*
 * Shows the stored items of one source in a swipeable pager, marks each item read as it is viewed,
 * and offers browser, favourite and share actions for the current item. onCreate reads the intent
 * extras, builds the action-bar title and styles the page indicator, then starts BuildDisplayTask.
 * That task loads the items from the database off the main thread and attaches the adapter when it
 * finishes. Page changes update the shared position and itemList state, write read flags on
 * background threads and refresh the menu. The menu reads that same state, so it must tolerate the
 * list not being loaded yet.
 */
package com.jv.minimalreader.app.item;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.jv.minimalreader.R;
import com.jv.minimalreader.app.MainListFragment;
import com.jv.minimalreader.app.style.StyleUtils;
import com.jv.minimalreader.db.CleanDBAdapter;
import com.jv.minimalreader.db.CleanDBHelper;
import com.jv.minimalreader.readerpager.ReaderFragmentAdapter;
import com.jv.minimalreader.readerpager.ReaderPreferenceActivity;
import com.jv.minimalreader.readerpager.ReaderWebActivity;
import com.jv.minimalreader.rss.RSSItem;
import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;

public class FeedItemActivity extends SherlockFragmentActivity {
  
  private static String TAG = "FeedItemActivity";
  public static boolean _log = false;
  private Context mContext = this;
  
  private ViewPager mPager;
  private ReaderFragmentAdapter mAdapter;
  private CirclePageIndicator mIndicator;
  private HorizontalScrollView hv;
  
  private String sourceExtra = ""; 
  private String sourceTitle = "";
  private String sourceTitleExtra = "";
  boolean unreadOnlyExtra, showFavsExtra;
  /**
   * position is the index of the current page in itemList and is shared by the pager listener and
   * the menu. pageExtra multiplies the per-page count to size the database query.
   */
  private int position, newsId, pageExtra;
  private boolean hasReadItems = false;
  
  private final int SHOW_UNREAD=0, SHOW_SOURCE=1, SHOW_FAVORITES=2;
  
  private CleanDBAdapter db;
  private ArrayList<RSSItem> itemList;
  
  private Thread mThread;
  private Handler mHandler = new Handler();
  
  /**
   * Menu item ids. onPrepareOptionsMenu also uses FAVORITE as a menu index, so it only works while
   * the favourite item is the second one added in onCreateOptionsMenu.
   */
  public final int BROWSER=0, FAVORITE=1, SHARE=2, SHOW_ALL=3;
  
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    
    // Window features must be requested before the content view is set, so this call comes first.
    requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
    getSherlock().getActionBar().setBackgroundDrawable(getResources().getDrawable(StyleUtils.setHeader(mContext)));
    super.onCreate(savedInstanceState);
    setSupportProgressBarIndeterminateVisibility(true);
    
    db = new CleanDBAdapter(mContext);
    
    Intent intent = getIntent();
    // Defaults when an extra is absent: the first item, no favourites view, unread items only, and
    // page 1.
    this.position = intent.getIntExtra("com.jv.minimalreader.extraPosition", 0);
    this.newsId = intent.getIntExtra("com.jv.minimalreader.newsId", 0);
    this.showFavsExtra = intent.getBooleanExtra("com.jv.minimalreader.showFavourites", false);
    this.sourceExtra = intent.getStringExtra("com.jv.minimalreader.extraSource");
    this.sourceTitleExtra = intent.getStringExtra("com.jv.minimalreader.extraTitle");
    this.unreadOnlyExtra = intent.getBooleanExtra("com.jv.minimalreader.unreadOnly", true);
    this.pageExtra = intent.getIntExtra("com.jv.minimalreader.page", 1);
    
    this.sourceTitle = sourceExtra;
    if(sourceTitle.startsWith("label/")) {
      sourceTitle = sourceTitle.replace("label/", "");
    } else if(sourceTitle.startsWith("http://")) {
      sourceTitle = sourceTitleExtra;
    } 
    sourceTitle = Html.fromHtml(sourceTitle.toUpperCase()).toString();
    
    // Keeps the title at most 20 characters: a 25-character title becomes its first 17 characters
    // plus "...".
    if(sourceTitle.length()>20) {
      sourceTitle = sourceTitle.substring(0, 17) + "...";
    }
    
    setContentView(R.layout.simple_circles);    
    getSherlock().getActionBar().setTitle(sourceTitle);
    getSupportActionBar().setDisplayHomeAsUpEnabled(true); 

    RelativeLayout bg = (RelativeLayout) findViewById(R.id.readerbg);
    ImageView bgDeco = (ImageView) findViewById(R.id.readerBgDeco);
    StyleUtils.setBg(mContext, bg, bgDeco);
    
    hv = (HorizontalScrollView) findViewById(R.id.horscroll);
    mIndicator = (CirclePageIndicator)findViewById(R.id.indicator);
    
    mPager = (ViewPager)findViewById(R.id.pager);
    
    // The theme preference is stored as a numeric string. The value 1 gives a black fill for the
    // current dot, and any other value gives white.
    int theme = Integer.valueOf(ReaderPreferenceActivity.getThemeReader(mContext));
    mIndicator.setPageColor(getResources().getColor(R.color.icsgrey));
    mIndicator.setStrokeColor(getResources().getColor(R.color.icsgrey));
    mIndicator.setStrokeWidth(0.0f);
    if(theme==1) {
      mIndicator.setFillColor(getResources().getColor(R.color.black));
    } else {
      mIndicator.setFillColor(getResources().getColor(R.color.holo_white));
    }

    // The indicator relays the pager's page changes to this listener once setViewPager has been
    // called in onPostExecute.
    mIndicator.setOnPageChangeListener(new OnPageChangeListener() {
      @Override
      public void onPageSelected(int pageposition) {
        int count = mAdapter.getCount();
        // Above 15 items the dots are hidden, so a counter replaces them: the fifth page of 20
        // shows "TECH (5/20)". This matches the count<16 test in onPostExecute.
        if(count>15) {
          getSherlock().getActionBar().setTitle(Html.fromHtml(sourceTitle.toUpperCase()).toString()+" ("+(pageposition+1)+"/"+count+")");          
        }
        // Marks the new page before position is updated. invalidateOptionsMenu then makes
        // onPrepareOptionsMenu redraw the star for the newly shown item.
        markItemAsReadFromPosition(pageposition);
        position = pageposition;
        invalidateOptionsMenu();
      }

      @Override
      public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) { }
      @Override
      public void onPageScrollStateChanged(int state) { }
    }); 
    
    BuildDisplayTask displayTask = new BuildDisplayTask();
    // From API 11 on, the thread-pool executor is chosen explicitly; older platforms use plain
    // execute.
    if(Build.VERSION.SDK_INT >= 11) {
      displayTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    } else {
      displayTask.execute();
    }
  }
  
  private class BuildDisplayTask extends AsyncTask<String, Integer, Boolean> {
    @Override
    protected Boolean doInBackground(String ... args) {
      // Runs off the main thread. It fills itemList and mAdapter, which onPostExecute then reads
      // on the main thread. The list size is passed to the adapter as its count.
      itemList = getRSSListfromDB();     
      mAdapter = new ReaderFragmentAdapter(getSupportFragmentManager(), mContext, itemList, showFavsExtra, "", newsId, itemList.size());
      return true;
    }
    
    @Override
    protected void onPostExecute(Boolean result) {
      mPager.setAdapter(mAdapter);
      int count = mAdapter.getCount();
      // With 15 or fewer items the scrollable row of dots is shown. Otherwise the title shows a
      // counter built from position.
      if(count<16) {
        hv.setVisibility(View.VISIBLE);
        mIndicator.setVisibility(View.VISIBLE);
      } else {
        getSherlock().getActionBar().setTitle(sourceTitle.toUpperCase()+" ("+(position+1)+"/"+count+")");        
      }
      // Opens the pager on the item the caller asked for, using the position extra.
      mIndicator.setViewPager(mPager, position);
      invalidateOptionsMenu();
      // Marks the opening item as well, so the first item shown also counts as read.
      markItemAsReadFromPosition(position);
      setSupportProgressBarIndeterminateVisibility(false);
    }
  }
  
  @Override
  protected void onUserLeaveHint() {
    if(_log) Log.v(TAG, "onUserLeaveHint");
    super.onUserLeaveHint();
  }  
  
  @Override
  public void onBackPressed() {
    if(_log) Log.v(TAG, "onBackPressed");
    super.onBackPressed();
  }
  
  @Override
  protected void onPause() {
    if(_log) Log.v(TAG, "onPause");
    // Stops pending image downloads once the screen is left.
    UrlImageViewHelper.cancelAllDownloads();
    super.onPause();
  }
  
  /**
   * Reports RESULT_OK with hasReadItems set to true. It is only reached after an item has just
   * been marked read.
   */
  private void setActivityResult(ArrayList<RSSItem> array) {
    Intent resultIntent = new Intent(); 
    resultIntent.putExtra("com.jv.minimalreader.hasReadItems", true);
    setResult(RESULT_OK, resultIntent);
  }

  private void markItemAsReadFromPosition(int position) {
    Log.v(TAG, "markItemAsReadFromPosition :: "+position);
    // Skips the call when the list is still loading (null), empty, or shorter than the position.
    // An item already read causes no database write and no new result.
    if(itemList!=null && itemList.size()>0 && position<itemList.size() ) {
      if(!itemList.get(position).is_read()) {
        final int rowId = itemList.get(position).get_id();
        hasReadItems=true;
        // The in-memory flag stops a return to this page from writing the same row again.
        itemList.get(position).set_read(true);
        markAsReadOnDB(rowId);
        setActivityResult(itemList);
      }
    }
  }
  
  /**
   * Each call starts its own thread, so the write never blocks the pager. A rowId of 0 is ignored,
   * and the finally block closes the database even when setReadItem throws.
   */
  private void markAsReadOnDB(final int rowId) {
    Thread dbThread = new Thread() {
      public void run() {
        if(rowId!=0) {
          try { 
            db.open();
            db.setReadItem(rowId);
          } catch (Exception e) {
            Log.e(TAG, "## onPageSelected : DB Error",e);
          } finally {
            // close the database
            db.close();
          }
        }
      }
    };
    dbThread.start();
  }
  
  /** Loads the items of the current source from the database.*/
  public ArrayList<RSSItem> getRSSListfromDB() {   
    ArrayList<RSSItem> clRssItem = new ArrayList<RSSItem>();
    try { 
      db.open();
      // The row limit is newsPerPage times the page number: with 20 per page and page 3, up to 60
      // items load. On an exception the list returned is empty.
      clRssItem = db.fetchRSSBySource(sourceExtra, unreadOnlyExtra, MainListFragment.newsPerPage*pageExtra);
      // close the database
      db.close();
    } catch (Exception e) {
      Log.e(TAG, "getRSSListfromDB",e);
    } 
    return clRssItem;
  }
  
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // Browser
    MenuItem browser = menu.add(0, BROWSER, 0, "\u6d4f\u89c8\u5668").setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);
    // Items are added in the order browser, favourite, share, so their menu indexes 0, 1 and 2
    // match their ids.
    browser.setIcon(R.drawable.web_site);
    // Favourite
    MenuItem fave = menu.add(0, FAVORITE, 0, "\u6536\u85cf").setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_IF_ROOM);
    // The menu may be created before BuildDisplayTask finishes, so the star falls back to empty
    // when no item is available.
    if(itemList!=null && position<itemList.size()) {
      RSSItem rssItem = itemList.get(position);
      if(rssItem.is_favorite()) {
        fave.setIcon(R.drawable.star_full);
      } else {
        fave.setIcon(R.drawable.star_empty);
      }
    } else { 
      fave.setIcon(R.drawable.star_empty);
    }
    // Share
    menu.add(0, SHARE, 0, "\u5206\u4eab").setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_IF_ROOM)
    .setIcon(R.drawable.social_share);
    
    return super.onCreateOptionsMenu(menu);
  }
  
  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    if(_log) Log.w(TAG, "onPrepareOptionsMenu");
    // get current item
    MenuItem fave = menu.getItem(FAVORITE);
    
    // Runs again after each invalidateOptionsMenu call, so the star follows the current page's
    // favourite flag.
    if(itemList!=null && position<itemList.size()) {
      RSSItem rssItem = itemList.get(position);
      if(rssItem.is_favorite()) {
        fave.setIcon(R.drawable.star_full);
      } else {
        fave.setIcon(R.drawable.star_empty);
      }
    } else { 
      fave.setIcon(R.drawable.star_empty);
    }
    return super.onPrepareOptionsMenu(menu);
  }
  
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // A source with no stored rows (a promoted blog) offers no item: only the home button works.
    if((itemList==null || position>=itemList.size()) && item.getItemId()!=android.R.id.home) return super.onOptionsItemSelected(item);
    // Home needs no item: the list may be empty, or still loading.
    RSSItem rssItem = item.getItemId()==android.R.id.home ? null : itemList.get(position);
    // rssItem is null only for the home button, which never reads it.
    switch (item.getItemId()) {
      case BROWSER:
        // show internet browser or internal browser according to preferences //
        browserIntentLaunch(rssItem.get_link(), rssItem.get_source(), rssItem.get_title());
        break;
      // Updates the database, the icon and the in-memory flag together, so the star stays right
      // when the menu is prepared again.
      case FAVORITE:
        // get some info about current item to update
        if(itemList.get(position).is_favorite()) { // remove from fav
          item.setIcon(R.drawable.star_empty);
          markAsFavorite(rssItem.get_id(), false);
          itemList.get(position).set_favorite(false);
        } else { // add to fav
          item.setIcon(R.drawable.star_full);
          markAsFavorite(rssItem.get_id(), true);
          itemList.get(position).set_favorite(true);
        }
        break;
      case SHARE:
        // The shared text is the title, a dash, then the link.
        shareIntentLaunch(rssItem.get_title(), rssItem.get_title() + " - " + rssItem.get_link());
        break;
      case android.R.id.home:
        onBackPressed();
        break;
      default:
        break;
    }
    return super.onOptionsItemSelected(item);
  }
  
  /**
   * Writes the favourite flag through CleanDBHelper on the calling thread, then shows a
   * confirmation toast.
   */
  public void markAsFavorite(int newsId, boolean value) {
    String tmp;
    if(value) {
      tmp = getString(R.string.favouriteadd);
    } else {
      tmp = getString(R.string.favouriteremove);
    }
    CleanDBHelper.setFavourite(mContext, newsId, value);
    Toast.makeText(mContext, tmp, Toast.LENGTH_SHORT).show();
  }
  
  public void shareIntentLaunch(String subject, String text) {
    final Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
    shareIntent.setType("text/plain");
    shareIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
    shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
    // startActivity throws when no app can handle the intent; the error is only logged.
    try {
      startActivity(Intent.createChooser(shareIntent, getString(R.string.shareLabel)));
    } catch (Exception e) {
      Log.e(TAG, "shareIntentLaunch", e);
    }
  }
  
  public void browserIntentLaunch(String url, String blog, String title){
    // The preference chooses between the app's own ReaderWebActivity, which receives the url,
    // source and title as extras, and any external app that handles ACTION_VIEW for the URL.
    boolean showInternal = ReaderPreferenceActivity.getInternalBrowserPref(mContext);
    if(showInternal) {
      final Intent browserIntent = new Intent(this, ReaderWebActivity.class);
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
}
