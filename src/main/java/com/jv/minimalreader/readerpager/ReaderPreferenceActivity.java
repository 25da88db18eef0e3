package com.jv.minimalreader.readerpager;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.jv.minimalreader.R;
import com.jv.minimalreader.app.style.StyleUtils;

/**
 * Preferences pour les paramètres de l'application et la page de lecture
 */
public class ReaderPreferenceActivity extends SherlockPreferenceActivity{
	private Context mContext = this;
	public final int RATE = 10;
	public final int REPORT = 11;
	
	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The header drawable picked by StyleUtils.setHeader is set on the action bar before
		// super.onCreate runs; keep these two calls in this order when editing.
		getSherlock().getActionBar().setBackgroundDrawable(getResources().getDrawable(StyleUtils.setHeader(this)));
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.reader_preferences);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// The key must match a preference in reader_preferences; findPreference returns null for
		// an unknown key and the next line would then throw.
		PreferenceScreen pRate = (PreferenceScreen)findPreference("ratePrefScreen");
		pRate.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				Intent rateIntent = new Intent(Intent.ACTION_VIEW);
				rateIntent.setData(Uri.parse("market://details?id=com.jv.minimalreader"));
				// With no app store to open the link, the user gets a toast instead of a crash.
				try {
					mContext.startActivity(rateIntent);
				} catch (ActivityNotFoundException ex) {
					Toast.makeText(ReaderPreferenceActivity.this, "没有可打开此链接的应用商店", Toast.LENGTH_SHORT).show();
				}

		        // Returning true marks the click as handled, so the screen does not try to open it
		        // as a sub-screen.
		        return true;
			}
		});
		PreferenceScreen pReport = (PreferenceScreen)findPreference("reportPrefScreen");
		pReport.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				Intent mailIntent = new Intent(Intent.ACTION_SEND);
				mailIntent.setType("message/rfc822");
				mailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@app.example"}); 
				mailIntent.putExtra(Intent.EXTRA_SUBJECT, "Minimal Reader Pro Support");
				// With no app able to send mail, the chooser cannot start; the user gets a toast
				// instead of a crash.
				try {
				    startActivity(Intent.createChooser(mailIntent, "Send mail..."));
				} catch (ActivityNotFoundException ex) {
				    Toast.makeText(ReaderPreferenceActivity.this, "There are no email clients installed.", Toast.LENGTH_SHORT).show();
				}
		        return true;
			}
		});

		
		// The result is always RESULT_OK, whatever the user changed or left alone.
		setResult(RESULT_OK);
	}	

	
    /**
     * Obtenir le thème à utiliser dans la page de lecture
     * 
     * @return un chaine correspondant au thème
     */
    public static String getThemeReader(Context mContext)
    {
        // Reads the default shared preferences, the file this preference screen writes to; the key
        // has to match the one in reader_preferences.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        // Stored as a string, as list preferences save their values; callers must parse it. "2" is
        // returned until the user picks a value.
        return prefs.getString("themeReaderPref", "2");
    }       
    
    /**
     * Obtenir la taille du texte à utiliser dans la page de lecture
     * 
     * @return un chaine correspondant à la taille du texte
     */
    public static String getTextSize(Context mContext)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        // String value; "1" until the user chooses a size.
        return prefs.getString("textSizePref", "1");
    }


	/**
     * Obtenir l'alignement du texte à utiliser dans la page de lecture
     * 
     * @return un chaine correspondant à l'alignement
     */
    public static String getTextAlignReader(Context mContext) 
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        // String value; "0" until the user chooses an alignment.
        return prefs.getString("textAlignReaderPref", "0");
	}
    
    
    /**
     * Obtenir le style appliqué dans la liste des articles
     * 
     * @return un chaine correspondant au style
     */
    public static String getListLayoutReader(Context mContext) 
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        return prefs.getString("listLayoutReaderPref", "0");
    }


    /**
     * Couleur de fond de la page de lecture
     * 
     * @return la valeur correspondant à la couleur
     */
    public static int getReaderBgColor(Context mContext) 
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        // Returns 0 when no colour has been saved yet.
        return prefs.getInt("readerBgColor", 0);
    }

	public static String getThemeReaderHeaderPref(Context mContext) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        return prefs.getString("themeReaderHeaderPref", "1");
	}

	public static String getRefreshRateReader(Context mContext) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        // String value; "-1" until the user picks a refresh rate.
        return prefs.getString("refreshPref_reader", "-1");
	}

	public static boolean getWifiOnlyPrefReader(Context mContext) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        return prefs.getBoolean("wifionlyPref_reader", false);
	}
	public static boolean getWifiOnlyImgDlReader(Context mContext) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        // Defaults to true, so images load on WiFi only until the user changes it.
        return prefs.getBoolean("imgWiFiOnly_reader", true);
	}

	public static boolean getUnreadOnStartup(Context mContext) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        return prefs.getBoolean("unreadPref_reader", false);
	}

	public static boolean getInternalBrowserPref(Context mContext) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        return prefs.getBoolean("internalBrowserPref", true);
	}

	public static boolean getFullBrowserOnWifiPref(Context mContext) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        // Read by ReaderWebActivity: when true and on WiFi, the full page loads instead of the
        // Instapaper view.
        return prefs.getBoolean("fullBrowserOnWifiPref", true);
	}
}
