/*
 * Configuration screen for one widget instance, started with the widget id and a size string in
 * its intent; it closes when no id is given and rebuilds its screen on every start and resume. On
 * first run, or while no account is stored in "prefs", it shows a connect dialog whose picker
 * stores a Google account and fetches and checks an auth token on a background thread. The add
 * button normalises the typed URL, downloads the feed on a worker thread, writes its items to
 * CleanDBAdapter and records per-widget preference keys. The worker then dismisses a progress
 * dialog whose listener reports the result and can offer to subscribe to the feed. The import
 * button picks an account and starts ImportFeeds with the chosen action.
 */
package com.jv.minimalreader;

import android.accounts.Account;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.SQLException;
import android.os.Bundle;
import android.text.util.Linkify;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.jv.minimalreader.db.CleanDBAdapter;
import com.jv.minimalreader.greader.AuthHelper;
import com.jv.minimalreader.greader.ImportFeeds;
import com.jv.minimalreader.rss.RSSFeed;
import com.jv.minimalreader.rss.RSSItem;
import com.jv.minimalreader.rss.RSSReader;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

/**
 * Several public fields (addedSource, url, dialog, feed) are written by the add worker thread and
 * read by the UI-thread listeners that run after it dismisses the progress dialog.
 */
public class CleanWidgetAccounts extends Activity {

    /**
     * Static lists that buildDisplay replaces with empty ones on every start and resume; the add
     * worker appends each stored feed title here.
     */
    public static ArrayList<String> listFeeds;
    /**
     * URLs added since the last display; the add worker rejects a URL already in this list without
     * downloading it again.
     */
    public static ArrayList<String> listSources;
    /**
     * Result of the last add: the feed title when items were stored, null when the download
     * failed, and "" when offline or for a duplicate URL.
     */
    public String addedSource;
    /**
     * Suffix of every per-widget preference key and passed on to ImportFeeds; stays
     * INVALID_APPWIDGET_ID when the intent lacks the extra.
     */
    public int mAppWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID; // keeps
    // widget id
    public Thread widgetRefreshThread;
    public AlertDialog alert;
    public EditText feed;
    public ArrayList<String> listeSources;
    public ArrayList<String> listeSourcesTitle;
    public int added = 0;
    public AlertDialog alertdialog;
    private AlertDialog greaderDialog;
    /**
     * Normalised URL of the last add, read later by the subscribe button as the quickadd value.
     */
    public String url;
    /**
     * Progress dialog of the current add; dismissing it, from either branch of the worker,
     * triggers the result dialog.
     */
    public ProgressDialog dialog;
    public TextView listhead;
    /**
     * Prefix of the Authorization header; the stored or freshly fetched token is appended directly
     * after it.
     */
    private static final String _AUTHPARAMS = "GoogleLogin auth=";
    private static final String _GOOGLE_LOGIN_URL = "https://www.google.com/accounts/ClientLogin";
    /**
     * Every endpoint constant below is this base with an API path appended.
     */
    private static final String _READER_BASE_URL = Constants._READER_BASE_URL;
    private static final String _USER_INFO_URL = _READER_BASE_URL
            + "api/0/user-info";
    private static final String _TOKEN_URL = _READER_BASE_URL + "api/0/token";
    private static final String _EDIT_TAG_URL = _READER_BASE_URL
            + "api/0/tag/edit";
    private static final String _SUBSCRIPTION_URL = _READER_BASE_URL
            + "api/0/subscription/edit";
    private static final String _DISABLE_TAG_URL = _READER_BASE_URL
            + "api/0/disable-tag";
    private static final String _RENAME_TAG_URL = _READER_BASE_URL
            + "api/0/rename-tag";
    private static final String _TAG_LIST_URL = _READER_BASE_URL
            + "api/0/tag/list";
    private static final String _SUBSCRIPTION_LIST_URL = _READER_BASE_URL
            + "api/0/subscription/list";
    private static final String _API_URL = _READER_BASE_URL + "api/0/";
    private static final String _USER_LABEL = "user/-/label/";
    /**
     * Lets anonymous listeners and threads reach the activity as a Context without qualifying
     * this.
     */
    private Context self = this;
    /**
     * Kept as a field so makeListDialog can build the actions dialog from it.
     */
    AlertDialog.Builder builder;
    /**
     * Size string from the launching intent, forwarded to ImportFeeds unchanged.
     */
    public String sizeExtra = "";
    /**
     * Filled by the account pickers in getGoogleAccount; makeListDialog starts an import only when
     * it is non-empty.
     */
    public String chosenAccountName = "";

    // Start your widget
    @Override
    protected void onStart() {
        // The layout is set here, so every findViewById in buildDisplay depends on onStart having
        // run first.
        super.onStart();
        setContentView(R.layout.mainaccounts);
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        if (extras != null) {
            // Falls back to INVALID_APPWIDGET_ID when the extra is absent, which leads to the
            // finish() check below.
            mAppWidgetId = extras.getInt(
                    AppWidgetManager.EXTRA_APPWIDGET_ID,
                    AppWidgetManager.INVALID_APPWIDGET_ID);
            sizeExtra = extras
                    .getString("com.jv.minimalreader.size");
        }
        // If they gave us an intent without the widget id, just bail.
        if (mAppWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            // finish() only schedules the close; this method still goes on into buildDisplay.
            finish();
        }
        buildDisplay();
    }

    // Resume your widget
    @Override
    protected void onResume() {
        // A fresh start runs onStart and then onResume, so buildDisplay runs twice; its isShowing
        // check keeps the connect dialog from opening twice.
        Log.i("CLEANWIDGET", "Backup RESUME");
        buildDisplay();
        super.onResume();
    }

    /**
     * Shows the connect help; its OK button opens an account picker only while no account name is
     * stored, and a picked account goes to startAuth.
     */
    public void showGreaderDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(self);
        LayoutInflater inflater = (LayoutInflater) self
                .getSystemService(LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.helpdialog_greader_connect,
                (ViewGroup) findViewById(R.id.layout_root));
        AlertDialog alert = builder.create();
        // Kept in a field so buildDisplay can see whether this dialog is already on screen.
        greaderDialog = alert;
        alert.setTitle(getString(R.string.tipstitle));
        alert.setView(layout);
        alert.setButton("确定", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                SharedPreferences prefs = self.getSharedPreferences(
                        "prefs", 0);
                // Getting the global pref for that
                String prefChosenAccountName = prefs.getString(
                        "chosenAccountName", "");
                if (prefChosenAccountName.equals("")) {
                    // Now we can choose the account we want by getting all
                    // accounts of the phone
                    Account[] accounts = AuthHelper.getAccounts(self);
                    // Sized for all device accounts, but only the first count slots get Google
                    // names. With three accounts of which two are Google, the array has length 3
                    // and Arrays.copyOf below gives a two-name list.
                    CharSequence[] items = new CharSequence[accounts.length];
                    int count = 0;
                    for (int i = 0; i < accounts.length; i++) {
                        Log.w("TESTACCOUNT", "Name : " + accounts[i].name
                                + " - Type : " + accounts[i].type);
                        if (accounts[i].type.equals("com.google")) {
                            items[count] = accounts[i].name;
                            count++;
                        }
                    }

                    AlertDialog.Builder builder = new AlertDialog.Builder(
                            self);
                    builder.setTitle("选择帐户");
                    // Names are packed in order from slot 0, so a clicked position in the trimmed
                    // list is also the right index into items.
                    builder.setItems(Arrays.copyOf(items, count), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int item) {
                            // item = position of item selected
                            chosenAccountName = (String) items[item];
                            dialog.dismiss();
                            startAuth(chosenAccountName);
                        }
                    });
                    AlertDialog alert = builder.create();
                    // The connect dialog closes before the picker opens; with no Google account
                    // the picker's list is empty.
                    dialog.dismiss();
                    alert.show();
                } else {
                    // If the pref exists, then OK, it's all good! :)
                    dialog.dismiss();
                }
            }
        });
        alert.show();
    }

    /**
     * Does nothing for an empty name. Otherwise it stores the name in "prefs", then gets a token
     * off the UI thread, stores it and checks it against the token endpoint.
     */
    public void startAuth(String account) {
        if (!account.equals("")) {
            SharedPreferences prefs = self.getSharedPreferences("prefs",
                    0);
            SharedPreferences.Editor edit = prefs.edit();
            edit.putString("chosenAccountName", account);
            // commit writes synchronously, so the account name is stored before the token thread
            // starts.
            edit.commit();
            final String finalAccount = account;
            // AuthHelper and the HTTP request block, so they run on their own thread.
            Thread t1 = new Thread() {
                @Override
                public void run() {
                    String token = AuthHelper.getAuthToken(self,
                            finalAccount, CleanWidgetAccounts.this);
                    // The token is stored before it is tested, so a token is in prefs even if the
                    // check fails.
                    ImportFeeds.updateTokenPref(self, token);

                    // Here we test the Auth
                    try {
                        // A successful authorised GET of the token URL counts as proof that the
                        // token works; the body it returns is only logged.
                        Document doc = Jsoup
                                .connect(_TOKEN_URL)
                                .header("Authorization",
                                        _AUTHPARAMS + token).userAgent("Minimal Reader Pro")
                                .timeout(4000).get();
                        String _TOKEN = doc.body().text();
                        Log.w("TESTACCOUNT", "_TOKEN" + _TOKEN);

                    } catch (IOException e) {
                        // Connection error ? Maybe the token is not valid
                        // anymore so we try an auth once more
                        token = AuthHelper.getRefreshedAuthToken(self,
                                finalAccount, CleanWidgetAccounts.this, token);
                        // The refreshed token replaces the stored one without being tested again.
                        ImportFeeds.updateTokenPref(self, token);

                    }
                }
            };
            t1.start();
        }
    }

    /**
     * Inflates a help layout into an AlertDialog with one button that only dismisses it; the
     * changelog, tips and credits dialogs below follow the same pattern with another layout and
     * title.
     */
    public void showHelpDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(self);
        LayoutInflater inflater = (LayoutInflater) self
                .getSystemService(LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.helpdialog,
                (ViewGroup) findViewById(R.id.layout_root));
        AlertDialog alert = builder.create();
        alert.setTitle(getString(R.string.help));
        alert.setView(layout);
        alert.setButton("确定", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        alert.show();
    }

    public void showChangelogDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(self);
        LayoutInflater inflater = (LayoutInflater) self
                .getSystemService(LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.helpdialog_changelog,
                (ViewGroup) findViewById(R.id.layout_root));
        AlertDialog alert = builder.create();
        alert.setTitle(getString(R.string.changelog));
        alert.setView(layout);
        alert.setButton("确定", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        alert.show();
    }

    public void showTipsDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(self);
        LayoutInflater inflater = (LayoutInflater) self
                .getSystemService(LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.helpdialog_tips,
                (ViewGroup) findViewById(R.id.layout_root));
        AlertDialog alert = builder.create();
        alert.setTitle(getString(R.string.tricks));
        alert.setView(layout);
        alert.setButton("确定", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        alert.show();
    }

    public void showCreditsDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(self);
        LayoutInflater inflater = (LayoutInflater) self
                .getSystemService(LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.helpdialog_credits,
                (ViewGroup) findViewById(R.id.layout_root));
        TextView txt = (TextView) layout.findViewById(R.id.credittext);
        // Makes web addresses in the credits text clickable.
        Linkify.addLinks(txt, Linkify.WEB_URLS);

        AlertDialog alert = builder.create();
        alert.setTitle(getString(R.string.creditslink));
        alert.setView(layout);
        alert.setButton("确定", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        alert.show();
    }

    // Display the form (if not already done...)
    public void buildDisplay() {
        // If it's the first time the user open MRP, a dialog box will be
        // shown as a "getting started"...
        SharedPreferences prefs = self.getSharedPreferences("prefs",
                0);
        // Set once the getting-started dialog has been shown; false on a first install.
        boolean alreadyInstalled = prefs.getBoolean("installedv2.1", false);
        String prefChosenAccountName = prefs.getString("chosenAccountName",
                "");

        // Shown once at a time: onStart and onResume both get here on a fresh start.
        if ((!alreadyInstalled || prefChosenAccountName.equals(""))
                && (greaderDialog == null || !greaderDialog.isShowing())) {
            // The dialog opens on first run and also on every later display while no account is
            // stored, unless it is already showing.
            showGreaderDialog();

            // Writing the prefs to say that the user already got the
            // "getting started" window
            SharedPreferences.Editor edit = prefs.edit();
            // Written as soon as the dialog is shown, not when an account is chosen; the empty
            // account name alone keeps the dialog coming back.
            edit.putBoolean("installedv2.1", true);
            edit.commit();
        }
        // Initializing static lists
        listFeeds = new ArrayList<String>();
        // Since both lists start empty here, the duplicate check in the add handler only covers
        // URLs added since this display, not those already in preferences.
        listSources = new ArrayList<String>();
        // -----------------------------------------
        // HELP BUTTON
        TextView helpTxt = (TextView) findViewById(R.id.helplink2);
        // The listeners are set again on each display; setOnClickListener replaces the previous
        // one, so clicks do not fire twice.
        helpTxt.setOnClickListener(new TextView.OnClickListener() {
            public void onClick(View v) {
                showHelpDialog();
            }
        });
        // Changelog
        TextView changelogTxt = (TextView) findViewById(R.id.helplink);
        changelogTxt.setOnClickListener(new TextView.OnClickListener() {
            public void onClick(View v) {
                showChangelogDialog();
            }
        });
        // Tipstricks
        TextView tipsTxt = (TextView) findViewById(R.id.helplink3);
        tipsTxt.setOnClickListener(new TextView.OnClickListener() {
            public void onClick(View v) {
                showTipsDialog();
            }
        });
        // Credits
        TextView creditsTxt = (TextView) findViewById(R.id.creditsLink);
        creditsTxt.setOnClickListener(new TextView.OnClickListener() {
            public void onClick(View v) {
                showCreditsDialog();
            }
        });
        // Launch Subscription import
        Button launchImport = (Button) findViewById(R.id.launchimportbutton);
        // Account selection and the import actions need a connection, so when offline only a toast
        // is shown.
        launchImport.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                if (Utils.isConnectedToInternet(self)) {

                    // 确保用户选择了正确账户
                    getGoogleAccount();

                } else {
                    // A duration of 0 is the value of Toast.LENGTH_SHORT.
                    Toast.makeText(self,
                            getString(R.string.nointernet), 0).show();
                }
            }
        });
        // -----------------------------------------
        // Launch update
        Button add = (Button) findViewById(R.id.addbutton);
        // Flow of an add: show a spinner, fetch and store on a worker thread, then let the
        // spinner's dismiss listener show the outcome.
        add.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                // Adding the chosen source
                if (Utils.isConnectedToInternet(self)) {
                    // Indeterminate spinner; only the worker below closes it.
                    dialog = ProgressDialog.show(self, "", getString(R.string.adding),
                            true);
                    // Registered before the worker starts. Dialog.dismiss posts to the dialog's
                    // own thread, so this listener runs on the UI thread even though the worker
                    // calls dismiss.
                    dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        public void onDismiss(DialogInterface dialog) {
                            // a new dialog each time: a shown one keeps its first buttons
                            alertdialog = new AlertDialog.Builder(CleanWidgetAccounts.this).create();
                            // A non-empty title means the items were stored; null (download
                            // failed) and "" (offline or duplicate URL) both lead to the error
                            // message.
                            if (addedSource != null && !addedSource.equals("")) {
                                alertdialog.setMessage(getString(R.string.added));
                                // setButton sets the positive button, which subscribes the
                                // just-added url through the reader API's quickadd.
                                alertdialog.setButton("添加到 Google Reader", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Trying to add the feed to the
                                        // user's
                                        // Google Reader subscription list
                                        final String tokenPref = prefs.getString("tokenPref", "");
                                        // The requests block, so they run on a worker thread.
                                        new Thread() {
                                        public void run() {
                                        try {
                                            // The first authorised GET fetches the edit token,
                                            // which the quickadd POST must send as parameter T.
                                            Document doc = Jsoup
                                                    .connect(_TOKEN_URL)
                                                    .header("Authorization",
                                                            _AUTHPARAMS + tokenPref)
                                                    .userAgent("Minimal Reader Pro")
                                                    .timeout(4000).get();
                                            String _TOKEN = doc.body().text();
                                            Log.w("TESTACCOUNT", "_TOKEN" + _TOKEN);
                                            // Then we add the feed
                                            Jsoup.connect(_API_URL + "subscription/quickadd?client=MinimalReaderPro")
                                                    .header("Authorization",
                                                            _AUTHPARAMS + tokenPref)
                                                    .data("quickadd", url).data("T", _TOKEN)
                                                    .post();
                                            Log.i("MRP", "Subscription added successfly ------------ " + url);
                                            
                                            // The toast goes back to the UI thread.
                                            runOnUiThread(new Runnable() {
                                                public void run() {
                                                    Toast.makeText(self, R.string.addSubscriptionSuccess, Toast.LENGTH_SHORT).show();
                                                }
                                            });
                                        } catch (IOException e) {
                                            // A failure in either request is only logged, and no
                                            // message reaches the user.
                                            Log.w("MRP", "Connection ERROR");
                                            e.printStackTrace();
                                        }
                                        }
                                        }.start();
                                    }
                                });

                                // setButton2 sets the negative button; its empty handler still
                                // closes the dialog, since AlertDialog buttons dismiss it by
                                // default.
                                alertdialog.setButton2("不用了", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                });
                                alertdialog.show();
                            } else {
                                // Shared by both failure cases; the button only closes the dialog.
                                alertdialog.setMessage(getString(R.string.addingerror));
                                alertdialog.setButton("确定", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {

                                    }
                                });
                                alertdialog.show();
                            }
                        }
                    });

                    // Downloading and database writes block, so the add runs here instead of in
                    // the click handler.
                    widgetRefreshThread = new Thread() {
                        @Override
                        public void run() {
                            SharedPreferences prefs = self.getSharedPreferences(
                                    "prefs", 0);
                            // The worker only reads text from the field; it changes no views.
                            feed = (EditText) findViewById(R.id.feedfield);
                            addedSource = "";
                            url = feed.getText().toString();
                            if (!url.startsWith("http://") && !url.startsWith("https://")) {
                                url = "http://" + url;
                            }
                            // Testing if the feed is not already in the
                            // list
                            if (!listSources.contains(url)) {
                                // Passes the next slot number, the stored count + 1; inside
                                // fillDataCreate it is only logged.
                                addedSource = fillDataCreate(url,
                                        prefs.getInt("feedNb" + mAppWidgetId, 0) + 1,
                                        mAppWidgetId);
                            }
                            Log.w("TEST", "addedSource = " + addedSource);
                            // All four writes read feedNb before the commit, so they share the
                            // same slot number.
                            if (addedSource != null && !addedSource.equals("")) {
                                // ADDING FEED
                                listFeeds.add(addedSource);
                                listSources.add(url);

                                // Storing to preferences
                                SharedPreferences.Editor edit = prefs.edit();
                                // Worked example: for widget 7 with feedNb7 = 2 this writes
                                // feedNb7 = 3, feed37 = the title and feedsource37 = the url, then
                                // position7 = 0.
                                edit.putInt(
                                        "feedNb" + mAppWidgetId,
                                        prefs.getInt("feedNb"
                                                + mAppWidgetId, 0) + 1);

                                edit.putString(
                                        "feed"
                                                + (prefs.getInt("feedNb"
                                                + mAppWidgetId,
                                                0) + 1)
                                                + mAppWidgetId, addedSource);

                                edit.putString("feedsource"
                                        + (prefs.getInt("feedNb"
                                        + mAppWidgetId, 0) + 1)
                                        + mAppWidgetId, url);

                                // Every successful add resets this widget's position to 0.
                                edit.putInt("position" + mAppWidgetId, 0);
                                // Committed before the dismiss, so the values are stored by the
                                // time the result dialog appears.
                                edit.commit();
                                // Going back to the config screen
                                dialog.dismiss();
                            } else {
                                // Dismissing on failure too makes sure the result listener always
                                // runs and the spinner never stays up.
                                dialog.dismiss();
                            }
                        }
                    };
                    widgetRefreshThread.start();
                } else {
                    Toast.makeText(getApplicationContext(), "没有互联网连接",
                            Toast.LENGTH_SHORT).show();
                }
            }
        });

    }

    // 确保用户选择了正确帐户
    public void getGoogleAccount() {
        // Now we can choose the account we want by getting all users of the
        // phone
        Account[] accounts = AuthHelper.getAccounts(self);
        // Same packing as in showGreaderDialog: count Google names fill the front of an array
        // sized for all accounts.
        CharSequence[] items = new CharSequence[accounts.length];
        int count = 0;
        for (int i = 0; i < accounts.length; i++) {
            Log.w("TESTACCOUNT", "Name : " + accounts[i].name + " - Type : "
                    + accounts[i].type);
            if (accounts[i].type.equals("com.google")) {
                items[count] = accounts[i].name;
                count++;
            }
        }

        // In case there's several accounts, we ask for the user to chose
        // one
        if (count > 1) {
            // With more than one Google account the user picks; with exactly one it is used
            // directly; with none only an error message is shown.
            AlertDialog.Builder builder = new AlertDialog.Builder(self);
            builder.setTitle("选择帐户");
            builder.setItems(Arrays.copyOf(items, count), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int item) {
                    // item = position of item selected
                    chosenAccountName = (String) items[item];
                    dialog.cancel();
                    // Only a picked account leads to the actions list.
                    makeListDialog();
                }
            });
            AlertDialog alert = builder.create();
            alert.show();
        } else {
            if (count > 0) {
                // A single Google account is taken without asking.
                CleanWidgetAccounts.this.chosenAccountName = (String) items[0];
                makeListDialog();
            } else {
                // With no Google account no import can start; the dialog only explains this.
                AlertDialog.Builder builder = new AlertDialog.Builder(self);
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
    }

    // Makes a popup list with the import actions in it
    public void makeListDialog() {
        // The labels double as keys: the click handler matches the chosen label text, not its
        // position, to pick the import action.
        final CharSequence[] items = {
                getString(R.string.importfullreadinglist),
                getString(R.string.importlabel), getString(R.string.importfeeds) };

        builder = new AlertDialog.Builder(self);
        builder.setTitle("操作");
        builder.setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                // item = position of item selected
                if (!CleanWidgetAccounts.this.chosenAccountName.equals("")) {
                    Intent intent = new Intent();
                    intent.setClass(CleanWidgetAccounts.this, ImportFeeds.class);
                    intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
                            mAppWidgetId);
                    intent.putExtra("com.jv.minimalreader.chosenAccountName",
                            CleanWidgetAccounts.this.chosenAccountName);
                    intent.putExtra("com.jv.minimalreader.size",
                            sizeExtra);

                    // The labels map to the action extras "all", "label" and "feed", which
                    // ImportFeeds receives along with the widget id, account and size.
                    if (items[item].equals(getString(R.string.importfullreadinglist))) {
                        intent.putExtra("com.jv.minimalreader.importAction",
                                "all");
                        startActivity(intent);
                    } else if (items[item].equals(getString(R.string.importlabel))) {
                        intent.putExtra("com.jv.minimalreader.importAction",
                                "label");
                        startActivity(intent);
                    } else if (items[item].equals(getString(R.string.importfeeds))) {
                        intent.putExtra("com.jv.minimalreader.importAction",
                                "feed");
                        startActivity(intent);
                    }
                }
                dialog.dismiss();
            }
        });
        // Only cancelling the list (back or a tap outside) finishes this activity; choosing an
        // item dismisses it, so this listener does not run.
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                finish();

            }
        });
        // Kept in the alert field; each call replaces the previous dialog there.
        alert = builder.create();
        alert.show();
    }

    /**
     * Downloads selectedFeed, writes one database row per item for widgetid and returns the feed
     * title. It returns null when the download produced no feed and "" when offline; the database
     * is closed on every path.
     */
    private String fillDataCreate(String selectedFeed, int feedNb, int widgetid) {
        RSSReader reader = new RSSReader();
        RSSFeed feed = null;
        String feedsource = "";
        boolean isAtom = false;
        CleanDBAdapter mDbHelper = new CleanDBAdapter(this);
        try {

            // A SQLException here is caught by the outer catch; the method then closes the adapter
            // and returns "".
            mDbHelper.open();

            if (Utils.isConnectedToInternet(self)) {
                try {
                    // A failure here, including a max-items preference that is not a number
                    // (Integer.valueOf throws), is caught and only logged, leaving feed null.
                    feed = reader.getFeed(
                            selectedFeed,
                            Integer.valueOf(CleanWidgetSettings
                                    .getMaxItemsPerFeedPref(getApplicationContext())),
                            "", Long.valueOf(0), "", "");
                } catch (Exception e) {
                    Log.i("FillMethod", "EXCEPTION : " + e.getMessage());
                }
                Log.i("FillMethod", "feedNb : " + feedNb);
                if (feed == null) {
                    // Closes the adapter before the early null return, since the close below is
                    // skipped.
                    mDbHelper.close();
                    return null;
                }

                // This title is written into every row as the source and becomes the return value.
                feedsource = feed.getTitle();
                int minRow = 0;
                int maxRow = feed.getItemCount();
                int position = 0;
                // Each item is inside its own try, so a bad item is logged and skipped while the
                // rest are still stored.
                for (position = minRow; position < maxRow; position++) {
                    try {
                        RSSItem feedItem = feed.getItem(position);

                        String feedcontent;
                        String rsspubdate = feedItem.getPubDate();
                        String atomupdate = feedItem.getAtomupdate();
                        String feedpubdate = null;

                        // The RSS pubDate takes precedence, then the Atom updated date; with
                        // neither the date is null and isAtom keeps its value from the previous
                        // item.
                        if (rsspubdate != null) {
                            isAtom = false;
                            feedpubdate = rsspubdate;
                        } else if (atomupdate != null) {
                            isAtom = true;
                            feedpubdate = atomupdate;
                        }
                        String feedtitle = feedItem.getTitle();
                        String feeddescription = feedItem.getDescription();
                        feedcontent = feedItem.getCategory();
                        String feedlink = feedItem.getLink();

                        // Getting the Google ids and the image
                        String googleId = feedItem.get_googleId();
                        String feedId = feedItem.get_feedId();
                        String imgURL = feedItem.get_img();

                        // A non-null category is stored as the content; otherwise the description
                        // is stored.
                        if (feedcontent != null) {
                            mDbHelper.createFeedItem(widgetid, feedsource,
                                    feedtitle, feedcontent, feedpubdate,
                                    feedlink, selectedFeed, googleId, feedId,
                                    imgURL, isAtom);
                        } else {
                            mDbHelper.createFeedItem(widgetid, feedsource,
                                    feedtitle, feeddescription, feedpubdate,
                                    feedlink, selectedFeed, googleId, feedId,
                                    imgURL, isAtom);
                        }
                    } catch (Exception e) {
                        Log.i("FillMethod", "Feed item error");

                        e.printStackTrace();

                    }
                }
            }
        } catch (SQLException e) {
            // Only logged; rows written before the exception stay, and the method still returns
            // the title read so far.
            Log.i("CLEANWIDGETS",
                    "SQL Exception, Database is locked or busy");
        }
        // Reached after a normal loop, when offline and after a SQLException, so the adapter is
        // closed on each of these paths.
        mDbHelper.close();
        Log.i("FillMethod", "Base updated");
        return feedsource;
    }
}
