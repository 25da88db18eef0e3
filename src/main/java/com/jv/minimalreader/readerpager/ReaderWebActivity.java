/*
 * Shows the article whose URL arrives in the launching intent inside an embedded WebView. It loads
 * either the page itself or Instapaper's mobile rendering of it, depending on the
 * full-browser-on-WiFi preference and whether WiFi is connected. Window progress features are
 * requested before the content view is set. The chrome client then feeds load progress into the
 * action bar, and the view client hides the indicators once the page finishes. The action bar also
 * opens the original URL in an external browser or shares it, and the cache is cleared on every
 * pause.
 */
package com.jv.minimalreader.readerpager;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.jv.minimalreader.R;
import com.jv.minimalreader.Utils;
import com.jv.minimalreader.app.style.StyleUtils;

/**
 * Activity pour affichage du texte typé mobile avec instapaper et affichage HTML normal au besoin
 */
public class ReaderWebActivity extends SherlockFragmentActivity {
	private final static String TAG = "ReaderWebActivity"; 
	@SuppressWarnings("unused")
	private final static boolean _log = false;
	
	public final int SHARE = 2;
	public final int BROWSER_FULL = 1;
	
	
	private SharedPreferences prefs ;
	private String extraURl ;
	private String extraSource;
	private String extraTitle;

	
	public ReaderWebActivity() {
		super();
	}
	
	@Override
	@SuppressLint("SetJavaScriptEnabled")
	protected void onCreate(Bundle savedInstanceState) {
		// Window features have to be requested before any content is added, so these calls stay
		// ahead of setContentView below; otherwise Android throws.
		requestWindowFeature(Window.FEATURE_PROGRESS);
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		prefs = getSharedPreferences("prefs", 0);
		getSherlock().getActionBar().setBackgroundDrawable(getResources().getDrawable(StyleUtils.setHeader(this)));
		super.onCreate(savedInstanceState);

		
		
		extraURl = getIntent().getStringExtra("com.jv.minimalreader.extraUrl");
		if (extraURl == null) finish();
		
		extraSource = getIntent().getStringExtra("com.jv.minimalreader.extraSource");
		// Source and title default to empty strings, so the action bar title and the share text
		// built later never include a null.
		if (extraSource == null) extraSource = "";
		extraTitle = getIntent().getStringExtra("com.jv.minimalreader.extraTitle");
		if (extraTitle == null) extraTitle = "";
		
		
		// Html.fromHtml turns markup and entities in the source name into plain text before it is
		// upper-cased; for example "Le &amp; Monde" becomes "LE & MONDE".
		getSherlock().getActionBar().setTitle(Html.fromHtml(extraSource).toString().toUpperCase());
		
		setContentView(R.layout.reader_web);

		 // The spinner stays visible until onPageFinished hides it.
		 setSupportProgressBarIndeterminateVisibility(true);
         
	     getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    
        
		final Activity activity = this;
		final WebView webview = (WebView) findViewById(R.id.webView);
        webview.setWebChromeClient(new WebChromeClient() {
          @Override
          public void onProgressChanged(WebView view, int progress) {
            // Activities and WebViews measure progress with different scales.
            int barCount = progress * 100;
    		// Window progress runs from 0 to 10000, so a WebView report of 45 percent becomes
    		// 4500.
    		setSupportProgress(barCount);
            activity.setProgress(progress * 100);
          }
        });
        webview.setWebViewClient(new WebViewClient() {
          @Override
          public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
              Toast.makeText(activity, description, Toast.LENGTH_SHORT).show();
          }


          @Override
          public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            setSupportProgressBarIndeterminateVisibility(false);
            setSupportProgressBarVisibility(false);
          }
          
        });
        webview.getSettings().setBuiltInZoomControls(true);
        webview.getSettings().setBuiltInZoomControls(true);
        // Passing null resets the WebView to its default user agent.
        webview.getSettings().setUserAgentString(null);
        webview.getSettings().setDefaultZoom(WebSettings.ZoomDensity.MEDIUM);
        webview.getSettings().setSupportZoom(true);
        webview.getSettings().setJavaScriptEnabled(true);
        webview.getSettings().setUseWideViewPort(true);
        
        // setDisplayZoomControls and enableSmoothTransition exist only from API 11 onward; on
        // older devices the built-in zoom buttons stay on screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            webview.getSettings().setDisplayZoomControls(false);
            webview.getSettings().enableSmoothTransition();
        } 
        
        // Full page on WiFi if enabled, otherwise the Instapaper mobile version
        String tmpUrl;
        if (ReaderPreferenceActivity.getFullBrowserOnWifiPref(this) && Utils.isConnectedOnWifi(this)) {
        	tmpUrl = extraURl;
        } else {
        	tmpUrl = "http://www.instapaper.com/m?u="+Uri.encode(extraURl);
        }
        webview.loadUrl(tmpUrl);
	}

	@Override
	protected void onPause() {
		// This also runs when the user leaves for the browser or the share chooser started from
		// the menu.
		Utils.deleteCache(this);
		super.onPause();
	}
	
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // These item ids are the BROWSER_FULL and SHARE constants that onOptionsItemSelected
        // switches on.
        menu.add(0, BROWSER_FULL, 0, "在浏览器中打开") .setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS).setIcon(R.drawable.browser_out2);
        menu.add(0, SHARE, 0, "分享") .setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS).setIcon(R.drawable.social_share);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            case BROWSER_FULL: 
	        	browserIntentLaunch(extraURl);
                break;
            case SHARE : 
	        	// The subject is the title alone, and the body joins title, source and URL; for
	        	// example "T", "S" and "U" give "T - S U".
	        	shareIntentLaunch(extraTitle, extraTitle + " - "  + extraSource + " " +extraURl);
                break;
            case android.R.id.home:
            	// This handles the up arrow enabled in onCreate, which behaves like the back
            	// button.
            	onBackPressed();
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }
	
	public void shareIntentLaunch(String subject, String text) {
		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
	
		shareIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
		shareIntent.putExtra(Intent.EXTRA_TEXT, text);
	
		try {
			startActivity(Intent.createChooser(shareIntent, getString(R.string.shareLabel)));
		}  catch (Exception e) { 
			Log.e( TAG, "shareIntentLaunch", e );
		} 
	
	}
	
	public void browserIntentLaunch(String url) {
		Intent browserIntent = new Intent(Intent.ACTION_VIEW);
		// This opens the original URL even when the WebView is showing the Instapaper version.
		browserIntent.setData(Uri.parse(url));
		
		try {
			startActivity(browserIntent);
		}  catch (Exception e) { 
			Log.e( TAG, "browserIntentLaunch", e );
		} 
		
	}


	
}
