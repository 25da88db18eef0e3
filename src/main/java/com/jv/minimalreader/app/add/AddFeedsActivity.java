package com.jv.minimalreader.app.add;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.jv.minimalreader.Constants;
import com.jv.minimalreader.app.browse.Feed;
import com.jv.minimalreader.app.browse.Label;
import com.jv.minimalreader.app.style.StyleUtils;
import com.jv.minimalreader.greader.AuthHelper;

import java.io.IOException;
import java.util.ArrayList;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class AddFeedsActivity extends SherlockFragmentActivity {
	
	private static final String TAG="AddFeedsActivity";
	private static final boolean _log = true;
	
	private ArrayList<Feed> feedList;
	private ArrayList<Label> labelList;
	private BrowseTask task;
	private Context mContext=this;
	private String chosenAccountName;
	
		
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
		/************** ACTIONBAR ***************/
        getSherlock().getActionBar().setBackgroundDrawable(getResources().getDrawable(StyleUtils.setHeader(mContext)));
        
	    // Shows the busy indicator. Only BrowseTask.onPostExecute hides it again.
	    setSupportProgressBarIndeterminateVisibility(true);
	    
	    super.onCreate(savedInstanceState);
	    // The account comes as it does to the other import screens.
	    chosenAccountName = getIntent().getStringExtra(Constants.EXTRA_ACCOUNT);
	    task = new BrowseTask();
	    task.execute();
	}
	
	private class BrowseTask extends AsyncTask<String,Integer,Boolean> {
		@Override
		protected Boolean doInBackground(String... params) {
			labelList = new ArrayList<Label>();
			feedList = new ArrayList<Feed>();

			// Both requests send the account's token as a GoogleLogin Authorization header, with a
			// 4 s timeout.
			if (!chosenAccountName.equals("")) {
				String token = AuthHelper.getAuthToken(mContext, chosenAccountName,AddFeedsActivity.this);
				updateTokenPref(mContext, token);
				
				Document doc;
				try {
					// The token endpoint is used as a probe. An IOException is taken to mean the
					// auth token expired, so it is refreshed and stored before the subscription
					// list is fetched with the resulting token.
					try {
						doc = Jsoup.connect(Constants._TOKEN_URL)
				        		.header("Authorization", "GoogleLogin auth="+token)
				        		.timeout(4000)
				        		.get();

						String _TOKEN = doc.body().text();
						Log.w("TESTACCOUNT", "_TOKEN length "+_TOKEN.length());
					} catch (IOException e) {
						// Renew token in case it has expired
						token = AuthHelper.getRefreshedAuthToken(mContext, chosenAccountName, AddFeedsActivity.this, token);
						updateTokenPref(mContext, token);
					}
                    doc = Jsoup.connect(Constants._SUBSCRIPTION_LIST_URL)
			        		.header("Authorization", "GoogleLogin auth="+token)
			        		.timeout(4000)
			        		.get();
					//<string name="id">feed/http://gdata.youtube.com/feeds/api/users/&lt;username&gt;/favorites?v=2</string>
					//<string name="id">feed/http://rss.slashdot.org/Slashdot/slashdot</string>
					//<string name="title">Slashdot</string>
					//<string name="label">favoris</string>
					ArrayList<String> labelNames = new ArrayList<String>();
					Elements links=doc.select("string");
					// Each <string name="title"> makes one Feed. Its labels are read from the list
					// elements under the same parent, so they belong to that subscription entry.
					for (Element link : links) {
			            String tagAttrib=link.attr("name");
			            String tagText=link.text();
			            Feed feed = new Feed();
			            Label label = new Label();
			            if (tagAttrib.equals("title")) {
			            	feed.setName(tagText);
			            	Elements subLinks = link.parent().select("list");;
			            	if (subLinks!=null) {
			            		for (Element subLink : subLinks.select("string")) {
				            		String subTagAttrib=subLink.attr("name");
					                String subTagText=subLink.text();
					                if (subTagAttrib.equals("label")) {
					                	labelNames.add(subTagText);
					                }
				            	}
			            	}
			            	feedList.add(feed);
			            } 
			        }

				} catch (Exception e) {
					Log.e(TAG,"BrowseTask",e);
				}
			}

			return true;
			
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			setSupportProgressBarIndeterminateVisibility(false);
		}
		
	}
	
	/************************ ACCOUNTS STUFF ***************************/
	public static void updateTokenPref(Context ctx, String token) {
		SharedPreferences prefs=ctx.getSharedPreferences("prefs",Context.MODE_PRIVATE);
		
		String tokenPref=prefs.getString("tokenPref", "");
		// token must be non-null, since equals is called on it. The preference is written only
		// when the value changed, and commit writes synchronously.
		if (!token.equals(tokenPref)) {
			SharedPreferences.Editor edit = prefs.edit();
			edit.putString("tokenPref",token);
			edit.commit();
		}
	    Log.i("TEST TOKEN", "Token checked");
	}
}
