/*
 * Lets the user choose which saved feeds an app widget displays. On each resume it reads the
 * widget id from the launching intent and loads the full feed list stored in shared preferences
 * under suffix 0. It also loads the feeds already bound to this widget, then shows everything as a
 * checklist. Checking or unchecking a row updates the source's widget id in the database, the
 * widget's numbered preference entries and the in-memory feedsAlreadyInWidget list together, so
 * all three keep the same order. The static lists are rebuilt on every display and are exposed
 * through the two getters.
 */
package com.jv.minimalreader.widget;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.jv.minimalreader.R;
import com.jv.minimalreader.app.HostActivity;
import com.jv.minimalreader.db.CleanDBAdapter;

import java.util.ArrayList;

/*
 * 选择订阅源配置
 */
public class SyncAppWidgetActivity extends Activity {
	
	/**
	 * Opened and closed again around each single update, so it stays closed between calls.
	 */
	private CleanDBAdapter mDbHelper;
	private Context self = this;
	public Thread widgetRefreshThread;
	private SharedPreferences prefs;
	static final String TAG = "SyncAppWidgetActivity";
	/**
	 * Stays INVALID_APPWIDGET_ID when the intent has no extras, and then that value becomes the
	 * key suffix for every preference change.
	 */
	private int mAppWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
    public AlertDialog alertdialog;
    public ListView lv;
    /**
     * These static lists are null until buildDisplay first runs, and each call replaces them
     * rather than clearing them.
     */
    public static ArrayList<String> listFeeds;
    public static ArrayList<String> listSources;
    public static ArrayList<String> feedsAlreadyInWidget;
    public ProgressDialog dialog;
    private TextView listhead;
	private static final boolean _log = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {	
        super.onCreate(savedInstanceState);
        
        // 数据库
    	mDbHelper = new CleanDBAdapter(this);
	}
    
	@Override
	protected void onResume() {
		Log.i("CLEANWIDGET","CONFIG RESUME");
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        if (extras != null) {
        	mAppWidgetId = extras.getInt(
                AppWidgetManager.EXTRA_APPWIDGET_ID, 
                AppWidgetManager.INVALID_APPWIDGET_ID);
        }
        buildDisplay();
        // RESULT_OK is set after the display has been rebuilt, with no data Intent attached.
        setResult(RESULT_OK);
		super.onResume();
	}
	
	private void buildDisplay() {
        prefs = self.getSharedPreferences("prefs", 0);
		// Keys join a name, a 1-based index and a widget id as text. With suffix 0 and feedNb0 =
		// 2, the loop reads feed10/feedsource10 and then feed20/feedsource20.
		int feedNb = prefs.getInt("feedNb0", 0);
		
		listFeeds = new ArrayList<String>();
		listSources = new ArrayList<String>();
		alertdialog = new AlertDialog.Builder(this).create();		
        if (feedNb > 0) {
        	for (int i = 1; i <= feedNb; i++) {
        		String feed = prefs.getString("feed"+i+"0", "");
        		String source = prefs.getString("feedsource"+i+"0", "");
        		listFeeds.add(feed);
        		listSources.add(source);
        	}
        }
        
        // Must run after onResume has set mAppWidgetId, since that id selects the widget's keys.
        feedsAlreadyInWidget = getFeedsInWidget(prefs);
    	 
        setContentView(R.layout.mainwidget_sync);
        listhead = (TextView) this.findViewById(R.id.listhead);
        lv = (ListView) this.findViewById(R.id.feedslist);
        
        // 加载视图
		LinearLayout emptyView = (LinearLayout) findViewById(R.id.emptyView);
		Button b = (Button) emptyView.findViewById(R.id.emptyViewButton);
		b.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// 进入HostActivity
				Intent i = new Intent(self, HostActivity.class);
				startActivity(i);
				// The configuration screen closes once HostActivity is started.
				finish();
			}
		});
		// The empty view also appears in the no-feeds branch, where no adapter is ever set.
		lv.setEmptyView(emptyView);
        if (!listFeeds.isEmpty()) {	
     		lv.setAdapter(new FeedAdapter(this,
				R.layout.feed_item_widget_sync, 
				listFeeds,
				listSources));
       		lv.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
       		listhead.setText(getString(R.string.listhead));
		} else {
			listhead.setText("未添加供稿");
		}
	}
	

	public void addFeedToPrefs(int widgetId, String sourceName, String sourceURL) {
        // Appends at index feedNb+1. With widgetId 7 and feedNb7 = 2, it writes feed37 and
        // feedsource37 and sets feedNb7 to 3. commit writes synchronously.
        int feedNb = prefs.getInt("feedNb"+widgetId, 0);
		SharedPreferences.Editor edit = prefs.edit();
		edit.putString("feed"+(feedNb+1)+widgetId, sourceName);
		edit.putString("feedsource"+(feedNb+1)+widgetId, sourceURL);
		edit.putInt("feedNb"+widgetId, feedNb+1);
		edit.commit();
	}
	
	/**
	 * pos is 0-based while keys are 1-based. With feedNb 3 and pos 0, it drops entry 1, copies the
	 * old entries 2 and 3 down to 1 and 2, removes key 3, sets the count to 2 and resets the
	 * widget's position entry to 0.
	 */
	public void removeFromPrefs(int widgetId,int pos){
        int feedNb = prefs.getInt("feedNb"+widgetId, 0);
		SharedPreferences.Editor edit = prefs.edit();
		edit.remove("feed"+(pos+1)+widgetId);
		edit.remove("feedsource"+(pos+1)+widgetId);
		String tmpfeed = "";
		String tmpsrc = "";
		for(int i = pos+2; i <= feedNb; i++){
			tmpfeed = prefs.getString("feed"+i+widgetId,"");
			tmpsrc = prefs.getString("feedsource"+i+widgetId,"");
			edit.remove("feed"+i+widgetId);
			edit.remove("feedsource"+i+widgetId);
			edit.putString("feed"+(i-1)+widgetId,tmpfeed);
			edit.putString("feedsource"+(i-1)+widgetId,tmpsrc);
		}
		edit.putInt("feedNb"+widgetId, feedNb-1);
		edit.putInt("position"+widgetId, 0);
		edit.commit();
	}
	
    public ArrayList<String> getFeedsInWidget(SharedPreferences prefs) {
		ArrayList<String> alreadyInWidget = new ArrayList<String>();
		// Returns names from the feed keys, not URLs, in index order. The list is empty when the
		// widget has no feeds.
		int feedNb = prefs.getInt("feedNb"+mAppWidgetId, 0);
        if (feedNb > 0) {
        	for (int i = 1; i <= feedNb; i++) {
        		String source = prefs.getString("feed"+i+mAppWidgetId, "");
        		alreadyInWidget.add(source);
        	}
        } else {
        	return alreadyInWidget;
        }
		return alreadyInWidget;
	}
	
    // 更新该条目所属的窗体
	private void updateSourceWidgetId(int widgetId, String sourceURL) {
		// 打开数据库
		mDbHelper.open();
		mDbHelper.updateSourceWidgetId(widgetId,sourceURL);
		// 关闭
		mDbHelper.close();
	}	
	
	private class FeedAdapter extends ArrayAdapter<String> {
        private ArrayList<String> items;
        private ArrayList<String> itemsURLs;
        /**
         * True only while getView binds a row. setChecked calls made then do not reach the
         * database or preferences, even through a listener still attached to a recycled view.
         */
        private boolean isBuildingViews;

        public FeedAdapter(Context context, int textViewResourceId, ArrayList<String> items, ArrayList<String> itemURLs) {
                super(context, textViewResourceId, items);
                this.items = items;
                this.itemsURLs = itemURLs;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
        	isBuildingViews = true;
                View v = convertView;
                if (v == null) {
                    LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    v = vi.inflate(R.layout.feed_item_widget_sync, null);
                }
                
        		final String sourceName = items.get(position);
        		final String sourceURL = (String) itemsURLs.get(position);
        		if (sourceName != null) {
                	TextView tt = (TextView) v.findViewById(R.id.feedName);
                    if (tt != null) {
                    	tt.setText(sourceName);
                    }                            
                   
                    CheckBox cb = (CheckBox) v.findViewById(R.id.checkbox);
                    if(cb != null){
						// Membership is decided by name, so two feeds with the same name share one
						// checked state.
						if(feedsAlreadyInWidget.contains(sourceName)){
							cb.setChecked(true);
						} else {
							cb.setChecked(false);
						}
						cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
							@Override
							public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
								if(!isBuildingViews) {
									if(isChecked){
										if(!feedsAlreadyInWidget.contains(sourceName)){
											// The name is appended last, so its list index becomes
											// feedNb - 1, which matches its new 1-based key
											// feedNb.
											updateSourceWidgetId(mAppWidgetId, sourceURL);
											addFeedToPrefs(mAppWidgetId, sourceName,sourceURL);
											feedsAlreadyInWidget.add(sourceName);
										}
									}else{
										if(feedsAlreadyInWidget.contains(sourceName)){
											// Records INVALID_APPWIDGET_ID as the source's widget
											// id when the feed leaves this widget.
											updateSourceWidgetId(AppWidgetManager.INVALID_APPWIDGET_ID, sourceURL);
											// This 0-based index matches key pos+1 because the
											// list and the preference entries are appended to and
											// removed from in the same order.
											int posInWidget = feedsAlreadyInWidget.indexOf(sourceName);
											removeFromPrefs(mAppWidgetId, posInWidget);
											feedsAlreadyInWidget.remove(posInWidget);
										}											
									}
								}
							}					
						});
                    }
                }
                // Cleared before returning, so later user clicks on this row's checkbox do update
                // the stored state.
                isBuildingViews = false;
                return v;
        }
	}
	
	/**
	 * Returns null until some instance has built its display.
	 */
	public static ArrayList<String> getListFeeds() {
		return listFeeds;
	}

	public static ArrayList<String> getListSources() {
		return listSources;
	}
	
}
