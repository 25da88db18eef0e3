package com.jv.minimalreader.app.browse;

import android.accounts.Account;
import android.app.Activity;
import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.jv.minimalreader.CleanWidgetConfig;
import com.jv.minimalreader.Constants;
import com.jv.minimalreader.R;
import com.jv.minimalreader.app.style.StyleUtils;
import com.jv.minimalreader.db.CleanDBAdapter;
import com.jv.minimalreader.greader.AuthHelper;
import com.jv.minimalreader.greader.ImportFeeds;

import java.util.ArrayList;
import java.util.Arrays;

public class BrowseFragment extends SherlockFragment {
	public static final String TAG = "BrowseFragment";
	public static final boolean _log = false;
	
	private CleanDBAdapter db;
	private Context mContext;
	private SharedPreferences prefs;
	private ExpandableListView expandableList;
	private BrowserDataTask task;
	
	
	private Thread dataThread;
	private Handler handler;
	
	private BrowseListAdapter mAdapter;
	
	private ArrayList<Label> labelList;
	private ArrayList<String> tmpList;
	
	private AlertDialog.Builder builder;
	private AlertDialog alert;
	
	public final int ADD = 1;
	public final int MANAGE = 2;
	
	public String chosenAccountName;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}
	
    
	/**
	 * Uses the custom constructor, so mContext and prefs are set. An instance made by the no-arg
	 * constructor has neither until onCreateView restores them from saved state.
	 */
	public static BrowseFragment newInstance(Context context, int appWidgetId) {
		BrowseFragment fragment = new BrowseFragment(context,appWidgetId);
        return fragment;
    }

	/** Default constructor. Necessary for the instantiation in the configuration phasis */
	public BrowseFragment() {}
	
	/** Custom constructor */
	public BrowseFragment(Context context,int appWidgetId) {
		mContext=context;
		tmpList = new ArrayList<String>();
		prefs=context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
	}
	
	/**
	 * Runs on the BrowserDataTask background thread. It rebuilds labelList from scratch, so
	 * overlapping refreshes each replace the field.
	 */
	private void initFragment() {
		db = new CleanDBAdapter(mContext);
    	labelList=new ArrayList<Label>();
    	Label rest = new Label();
    	rest.setName("其他");
    	// The catch-all group and unlabeled feeds get -1 instead of a queried unread count.
    	rest.setCount(-1);
    	ArrayList<Feed> noLabelFeeds = new ArrayList<Feed>();

    	
    	int feedNb = prefs.getInt("feedNb0", 0);
		tmpList = new ArrayList<String>();
		
		for (int i = 1; i <= feedNb; i++) {
			if (!"".equals(prefs.getString("feedsource" + i + "0", ""))) {
				tmpList.add(prefs.getString("feedsource" + i + "0", ""));
			}
		}
		try {
			db.open();
			for (String labelName : tmpList) {
				// Sources starting with "label/" or "阅读列表" become groups, with feeds and unread
				// counts from the database. All other sources are collected as single feeds under
				// "其他".
				if ((labelName.startsWith("label/"))||(labelName.startsWith(Constants.READING_LIST))) {
					Label label = new Label();
					label.setName(labelName);
					
					label.setFeedList(db.getFeedsFromLabel(labelName));
					label.setCount(db.countUnreadItemsBySource(labelName));
					labelList.add(label);
				} else {
					Feed noLabelFeed = new Feed();
					String feedName = db.getSourceName(labelName);
					noLabelFeed.setName(feedName);
					noLabelFeed.setUrl(labelName);
					noLabelFeed.setUnreadCount(-1);
					noLabelFeeds.add(noLabelFeed);
				}
			}
			
			// The catch-all group is added last, and only when it has at least one feed.
			if (noLabelFeeds.size() > 0) {				
				rest.setFeedList(noLabelFeeds);
				labelList.add(rest);
			}
		} catch (Exception e) {
			Log.e(TAG,"DBError",e);
		} finally {
			db.close();
		}
		if (prefs==null) prefs=mContext.getSharedPreferences("prefs", Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = prefs.edit();
		int ct = 0;
		for (Label tmpLabel : labelList) {
	    	for (Feed feed : tmpLabel.getFeedList()) {
	    		// Each feed without a stored color gets the next index, cycling through the glow
	    		// drawables. With 3 drawables and 5 new feeds that gives 0,1,2,0,1. Feeds that
	    		// already have a color keep it and do not advance ct. The check reads committed
	    		// values only, so a feed listed under two groups is assigned twice and the later
	    		// value wins.
	    		if (prefs.getInt("color_"+feed.getUrl(),-1)<0) {
	    			edit.putInt("color_"+feed.getUrl(),(ct%StyleUtils.getGlowDrawable(mContext).length));
	    			ct = ct + 1;
	    		}
	    	}
		}
		edit.commit();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// After recreation the fragment was built with the no-arg constructor, so context, prefs
		// and tmpList come from the activity and the saved bundle.
		if (savedInstanceState != null) {
    		tmpList = savedInstanceState.getStringArrayList("tmpList");
        	mContext = getSherlockActivity();
        	if (prefs==null) prefs=mContext.getSharedPreferences("prefs", Context.MODE_PRIVATE);
		}
        View layout = inflater.inflate(R.layout.expandlist_main, container, false);
        expandableList = (ExpandableListView) layout.findViewById(R.id.expandableView);
        expandableList.setEmptyView(layout.findViewById(R.id.emptyBrowseView));
        
    	// The adapter starts with no data. BrowserDataTask supplies the label list later.
    	mAdapter = new BrowseListAdapter(mContext,null);
    	expandableList.setAdapter(mAdapter);
    	int feedNb = prefs.getInt("feedNb0", 0);
    	// When feeds exist, the progress bar replaces the empty-state text until data arrives.
    	if (feedNb > 0) {
    		layout.findViewById(R.id.progressBar1).setVisibility(View.VISIBLE);
    		layout.findViewById(R.id.emptyText1).setVisibility(View.GONE);
    	}
        
        return layout;
    }
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putStringArrayList("tmpList", tmpList);
		super.onSaveInstanceState(outState);
	}
	
	public void refreshUnreadCounts() {
		task=new BrowserDataTask();
		// From API 11 on, execute() runs tasks one at a time on a shared serial executor. The
		// thread pool lets this refresh run alongside other AsyncTasks.
		if (android.os.Build.VERSION.SDK_INT>=11) {
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			task.execute();
		}
	}
	
	
	private class BrowserDataTask extends AsyncTask<Void, Integer, Boolean> {
		@Override
		protected Boolean doInBackground(Void... params) {
			Log.v(TAG,"Start browser date Task");
			initFragment();
			return true;
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			// Groups are collapsed after each data change. Failures, such as the views not
			// existing yet, are only logged.
			try {
	        	mAdapter.setLabelList(labelList);
	        	mAdapter.notifyDataSetChanged();
	        	
	        	for (int i = 0; i < labelList.size();i++) {
	        		Log.v(TAG,"expandableList collapseGroup"+i);
	        		expandableList.collapseGroup(i);
	        	}
	        } catch (Exception e) {
	        	Log.e(TAG,"No master view");
	        }
			Log.v(TAG,"End browser date Task");
		}
	}
	
	@Override
	public void onActivityResult(int requestCode,int resultCode, Intent data) {
		// Only a successful result for request code MANAGE (2) triggers a refresh.
		if (requestCode==MANAGE&&resultCode==Activity.RESULT_OK) {
			Log.v(TAG,"Refreshing views From FRAGMENT");
			refreshUnreadCounts();
    	}
		
		super.onActivityResult(requestCode,resultCode,data);
	}
		
	@Override
	public void onCreateOptionsMenu(Menu menu,MenuInflater inflater) {
		menu.add(0, ADD, 0, "添加")
        .setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS)
        .setIcon(R.drawable.content_add);
		menu.add(0, MANAGE, 0, "管理")
        .setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        
        super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean res;
		switch (item.getItemId()) {
			case ADD:
				getGoogleAccount();
				res = true;
				break;
			case MANAGE:
				Intent manageIntent = new Intent(getSherlockActivity(),CleanWidgetConfig.class);
				try {
					getSherlockActivity().startActivityForResult(manageIntent,1);
				} catch (Exception e2) {
					Log.e(TAG, "manageIntent failed", e2);
				}
				
				res = true;
				break;
			default:
				res = super.onOptionsItemSelected(item);
		}
		return res;
	}

	//Add Google Reader subscriptions
	public void getGoogleAccount() {
		final Account[] accounts=AuthHelper.getAccounts(mContext);
    	// items is sized for all accounts but filled only with "com.google" accounts. count is the
    	// number filled, and copyOf trims the unused slots.
    	final CharSequence[] items=new CharSequence[accounts.length];
    	
    	int count=0;
        for(int i=0;i<accounts.length;i++) {
        	Log.w("TESTACCOUNT", "Name : "+accounts[i].name+" - Type : "+accounts[i].type);
        	if (accounts[i].type.equals("com.google")) {
	        	items[count]=accounts[i].name;
	        	count++;
        	}
        }
        
        // More than one account shows a chooser, exactly one is used directly, and none shows an
        // error dialog.
        if (count>1) {
        	AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        	builder.setTitle("选择帐户");
        	builder.setItems(Arrays.copyOf(items, count), new DialogInterface.OnClickListener() {
		    	public void onClick(DialogInterface dialog, int item) {
		    		chosenAccountName=(String) items[item];
		    		dialog.cancel();
		    		makeListDialog();
		    	}
        	});
        	AlertDialog alert = builder.create();
        	alert.show();
        } else if (count>0) {
        	chosenAccountName=(String) items[0];
        	makeListDialog();
        } else {
        	AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
			builder.setMessage(getString(R.string.accountError))
	    	.setPositiveButton("确定", new DialogInterface.OnClickListener() {
		        public void onClick(DialogInterface dialog, int id) {
		            dialog.cancel();
		        }
	    	});
			AlertDialog alert = builder.create();
			alert.show();
        }
	}
	
	//Import GReader lists
	public void makeListDialog() {
    	final CharSequence[] items= {getString(R.string.browsefeeds),getString(R.string.importfullreadinglist),getString(R.string.importlabel),getString(R.string.importfeeds),getString(R.string.importfavourites)};
    	
    	builder = new AlertDialog.Builder(mContext);
    	builder.setTitle("添加条目");
    	
    	builder.setItems(items, new DialogInterface.OnClickListener() {
		    	public void onClick(DialogInterface dialog, int item) {
		    		// With an empty account name the dialog is only dismissed.
		    		if (!chosenAccountName.equals("")) {
		    			Intent intent = new Intent(mContext,ImportFeeds.class);
						intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,0);
						intent.putExtra("com.jv.minimalreader.chosenAccountName",chosenAccountName);
						intent.putExtra("com.jv.minimalreader.size","app");
		    			// The choice is matched by its label text, so the entries in items must
		    			// have distinct strings. Every import launches ImportFeeds with widget id
		    			// 0, size "app" and request code 1. Only the importAction extra differs.
		    			if (items[item].equals(getString(R.string.importfullreadinglist))) {
		    				intent.putExtra("com.jv.minimalreader.importAction","all");
		    				getSherlockActivity().startActivityForResult(intent,1);
		    			} else if (items[item].equals(getString(R.string.importlabel))) {
		    				intent.putExtra("com.jv.minimalreader.importAction","label");		    				
		    				getSherlockActivity().startActivityForResult(intent,1);
		    			} else if (items[item].equals(getString(R.string.importfeeds))) {
		    				intent.putExtra("com.jv.minimalreader.importAction","feed");
		    				getSherlockActivity().startActivityForResult(intent,1);
		    			} else if (items[item].equals(getString(R.string.importfavourites))) {
		    				intent.putExtra("com.jv.minimalreader.importAction","favourites");
		    				getSherlockActivity().startActivityForResult(intent,1);	    				
		    			} else if (items[item].equals(getString(R.string.browsefeeds))) {
		    				// The feed directory opens in the device's language code.
		    				String locale = getSherlockActivity().getResources().getConfiguration().locale.getLanguage();
		    				Intent intent2 = new Intent(Intent.ACTION_VIEW);
		    				intent2.setData(Uri.parse("http://www.google.com/reader/m/directory?hl="+locale));
		    				getSherlockActivity().startActivity(intent2);
		    			}
		    		}
		    		dialog.dismiss();
		    	}
	    	});
		
		alert = builder.create();
        alert.setCancelable(true);
        alert.show();
    	
    	
    }
	
	
	public void makeLabelOptionsDialog() {
    	final CharSequence[] items= {"删除标签"};
    	
		builder = new AlertDialog.Builder(mContext);
    	builder.setTitle("操作");
		
    	builder.setItems(items, new DialogInterface.OnClickListener() {
		    	public void onClick(DialogInterface dialog, int item) {
		    		items[item].equals("删除标签");
		    		dialog.dismiss();
		    	}
	    	});
		
		alert = builder.create();
        alert.setCancelable(true);
        alert.show();
    	
    	
    }

}
