/*
 * Backs up, restores and clears one widget's feed list. The backup is a text file in the app's
 * private storage, with one "source;feed" line per feed. The widget's feeds live in the "prefs"
 * preferences under "feedNb"+id, "feed"+i+id and "feedsource"+i+id, with i counting from 1. Backup
 * appends the prefs entries whose source is not yet in the file. Restore runs on a worker thread:
 * it adds the file entries whose source is not in prefs, fetches their items into the database
 * through fillDataCreate, and then dismisses a progress dialog whose listener reports success.
 */
package com.jv.minimalreader;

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
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;

import com.jv.minimalreader.db.CleanDBAdapter;
import com.jv.minimalreader.rss.RSSFeed;
import com.jv.minimalreader.rss.RSSItem;
import com.jv.minimalreader.rss.RSSReader;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class CleanWidgetBackup extends Activity {

	/**
	 * Taken from the launch intent and appended to every prefs key, so each widget keeps its own
	 * list; with no extras it stays 0, which equals INVALID_APPWIDGET_ID, so onStart finishes the
	 * activity.
	 */
	public int mAppWidgetId = 0;
	private Context self = this;
	public ProgressDialog dialog;
	public Thread widgetRefreshThread;

	public AlertDialog alertdialog;

	public String FILENAME = "MinimalRSS_backup";

	/**
	 * Recreated by each buildDisplay, but repeated backup clicks keep appending file entries to
	 * them; duplicates do not change the contains check that uses listSources.
	 */
	public ArrayList<String> listFeeds;
	public ArrayList<String> listSources;
	/**
	 * Text to append, rebuilt from scratch on every backup click.
	 */
	public String stringFeedList = "";

	/**
	 * The layout must be set before buildDisplay looks up the buttons by id.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		setContentView(R.layout.mainbackup);

		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		if (extras != null) {
			mAppWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID,
					AppWidgetManager.INVALID_APPWIDGET_ID);
		}
		// If they gave us an intent without the widget id, just bail.
		if (mAppWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
			finish();
		}

		buildDisplay();
	}

	/**
	 * onResume follows onStart, so a normal launch runs buildDisplay twice, replacing the alert
	 * dialog and the click listeners.
	 */
	protected void onResume() {
		Log.i("CLEANWIDGET", "Backup RESUME");
		buildDisplay();
		super.onResume();
	}

	/**
	 * Resets the lists and the shared alert dialog, then attaches the backup, restore and delete
	 * handlers; all three read or write the file named FILENAME.
	 */
	private void buildDisplay() {
		listFeeds = new ArrayList<String>();
		listSources = new ArrayList<String>();
		alertdialog = new AlertDialog.Builder(this).create();
		/**
		 * BackupButton click listener
		 */
		Button backup = (Button) findViewById(R.id.backupbutton);
		backup.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {

				// Only feeds not yet in the backup file are appended
				stringFeedList = "";

				// readAllLines returns null when no backup file exists yet, so the first backup
				// writes every prefs entry.
				String[] line = readAllLines();

				int feedNb = 0;
				int added = 0;

				if (line != null) {
					for (int i = 0; i < line.length; i++) {
						// Lines without a ';' give fewer than two fields and are skipped.
						String[] tmp = line[i].split(";");
						if (tmp.length > 1) {
							listSources.add(tmp[0]);
							listFeeds.add(tmp[1]);
						}
					}
				}

				SharedPreferences prefs = self.getSharedPreferences(
						"prefs",
						Context.MODE_PRIVATE);
				// Slots run from 1 to feedNb; for widget 7, slot 2 is stored under "feed27" and
				// "feedsource27".
				feedNb = prefs.getInt("feedNb" + mAppWidgetId, 0);

				if (feedNb > 0) {
					for (int i = 1; i <= feedNb; i++) {
						String feed = prefs.getString("feed" + i + mAppWidgetId, "");
						String source = prefs.getString("feedsource" + i
								+ mAppWidgetId, "");
						// Duplicates are detected by source alone; an entry whose source is
						// already in the file is skipped even if its feed value differs.
						if (!listSources.contains(source)) {
							stringFeedList += source + ";" + feed + "\n";
							added++;
							Log.i("WidgetBackup", stringFeedList);
						}
					}
				}
				if(!stringFeedList.equals(""))
				{
					FileOutputStream fos;
					try {
						// MODE_APPEND keeps the earlier lines, and every appended entry ends in
						// "\n", so readAllLines' split keeps the entries apart.
						fos = openFileOutput(FILENAME,
								MODE_APPEND);
						fos.write(stringFeedList.getBytes());
						fos.close();
						alertdialog.setMessage("备份完成。\n已将 " + added
								+ " 个新供稿添加到到备份列表。");
						alertdialog.setButton("确定",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
									}
								});
						alertdialog.show();
					} catch (FileNotFoundException e) {
						e.printStackTrace();
						alertdialog.setMessage("备份失败，未能写入备份文件。");
						alertdialog.show();
					} catch (IOException e) {
						e.printStackTrace();
						alertdialog.setMessage("备份失败，未能写入备份文件。");
						alertdialog.show();
					}
				}
				else
				{
					// Nothing new was found, so the file is left untouched.
					alertdialog.setMessage("备份是最新的，已保存所有供稿。");
					alertdialog.setButton("确定",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {

								}
							});
					alertdialog.show();
				}
			}
		});

		/**
		 * RestoreButton click listener
		 */
		Button restore = (Button) findViewById(R.id.restorebutton);
		restore.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {

				// An indeterminate dialog is shown while the worker runs; the worker's dismiss()
				// fires the listener below, which shows the completion alert.
				dialog = ProgressDialog.show(CleanWidgetBackup.this, "",
						"Restoring, hold on...", true);
				dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
					// sur "done" on affiche une alerte
					public void onDismiss(DialogInterface dialog) {
						alertdialog.setMessage("您的供稿已恢复成功，前往“供稿”标签页可管理它们。");
						alertdialog.setButton("确定",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
									}
								});
						alertdialog.show();
					}
				});

				// Reads preferences, calls the network and writes the database off the UI thread.
				widgetRefreshThread = new Thread() {
					@Override
					public void run() {
						int feedNb = 0;
						int added = 0;

						SharedPreferences prefs2 = self
								.getSharedPreferences(
										"prefs", Context.MODE_PRIVATE);
						feedNb = prefs2.getInt("feedNb"
								+ mAppWidgetId, 0);

						// Sources already in the widget; restore skips file lines whose source
						// appears here.
						ArrayList<String> alreadyInWidget = new ArrayList<String>();
						if (feedNb > 0) {
							for (int i = 1; i <= feedNb; i++) {
								String source = prefs2.getString("feedsource"
										+ i + mAppWidgetId, "");
								alreadyInWidget.add(source);
							}
						}

						int maxItemsPerFeed = Integer.valueOf(CleanWidgetSettings
								.getMaxItemsPerFeedPref(getApplicationContext()));

						String[] line = readAllLines();
						SharedPreferences.Editor edit = prefs2.edit();

						if (line != null) {
							for (int i = 0; i < line.length; i++) {
								String[] tmp = line[i].split(";");
								if (tmp.length > 1) {
									// New entries go after the existing slots: with feedNb 3 and
									// two new lines, they land in slots 4 and 5, and feedNb
									// becomes 5.
									if (!alreadyInWidget.contains(tmp[0])) {
										added++;
										edit.putString(
												"feed" + (feedNb + added)
														+ mAppWidgetId, tmp[1]);
										edit.putString("feedsource"
												+ (feedNb + added)
												+ mAppWidgetId, tmp[0]);
										// The line count passed as feedNb is only logged inside
										// fillDataCreate.
										fillDataCreate(tmp[0],
												line.length, mAppWidgetId,
												maxItemsPerFeed);
										
										Log.i("WidgetRestore", " added : " + tmp[0] + "|" + tmp[1]);
									}
								}
							}
						}

						// A single commit after the loop writes the new slots and the updated
						// count together.
						edit.putInt("feedNb" + mAppWidgetId, feedNb + added);
						edit.commit();

						dialog.dismiss();
					}
				};
				widgetRefreshThread.start();
			}
		});

		/**
		 * DeleteButton click listener
		 */
		Button deletebutton = (Button) findViewById(R.id.deletebutton);
		deletebutton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
		        AlertDialog.Builder builder = new AlertDialog.Builder(CleanWidgetBackup.this);
		        builder.setMessage("您确定要删除当前的备份文件吗？")
		               .setPositiveButton("确定", new DialogInterface.OnClickListener() {
		                   public void onClick(DialogInterface dialog, int id) {
		                       // Opening in MODE_PRIVATE truncates the file, so writing zero bytes
		                       // leaves it empty; the next backup then rewrites every prefs entry.
		                       // Any error just closes the dialog.
		                       FileOutputStream fos;
								try {
									fos = openFileOutput(
											FILENAME,
											Context.MODE_PRIVATE);
									fos.write(new byte[0]);
									fos.close();

									dialog.cancel();
								} catch (Exception e) {
									dialog.cancel();
								}
		                   }
		               })
		               .setNegativeButton("取消", new DialogInterface.OnClickListener() {
		                   public void onClick(DialogInterface dialog, int id) {
		                        dialog.cancel();
		                   }
		               });
		        AlertDialog alert = builder.create();
		        alert.show();

			}
		});
	}

	/**
	 * Reads the whole backup file into a buffer sized by available() and splits it on "\n".
	 * String.split drops trailing empty strings, so the final newline adds no empty entry. Returns
	 * null if the file is missing or reading fails. The default charset matches the one getBytes()
	 * uses when writing.
	 */
	private String[] readAllLines() {
		String[] ss = null;
		FileInputStream fos;
		try {
			fos = openFileInput(FILENAME);
			int size = fos.available();
			byte[] buffer = new byte[size];
			fos.read(buffer);
			fos.close();
			ss = new String(buffer).split("\n");

		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return ss;
	}

	private String fillDataCreate(String selectedFeed, int feedNb, int widgetid,
			int maxItemsPerFeed) {
		RSSReader reader = new RSSReader();
		RSSFeed feed = null;
		String feedsource = "";
		boolean isAtom = false;
		CleanDBAdapter mDbHelper = new CleanDBAdapter(this);

		try {

			mDbHelper.open();
			if (!selectedFeed.startsWith("http://") && !selectedFeed.startsWith("https://")) {
				selectedFeed = "http://" + selectedFeed;
			}

			if (Utils.isConnectedToInternet(self)) {
				try {
					feed = reader.getFeed(selectedFeed, maxItemsPerFeed, "",
							0l, "", "");
				} catch (Exception e) {
					Log.i("FillMethod", "EXCEPTION : " + e.getMessage());
				}
				Log.i("FillMethod", "feedNb : " + feedNb);
				if(feed == null)
				{
					mDbHelper.close();
					return null;
				}
				feedsource = feed.getTitle();

				
				int minRow = 0;
				int maxRow = feed.getItemCount();

				for (int i = minRow; i < maxRow; i++) {
					try {
						RSSItem feedItem = feed.getItem(i);
						String feedpubdate = null;
						String rsspubdate = feedItem.getPubDate();
						String atomupdate = feedItem.getAtomupdate();
						String imgURL = feedItem.get_img();

						// RSS pubDate wins over Atom updated, and isAtom records which one was
						// used; if both are null the date stays null and isAtom keeps the previous
						// item's value.
						if (rsspubdate != null) {
							feedpubdate = rsspubdate;
							isAtom = false;
						} else if (atomupdate != null) {
							feedpubdate = atomupdate;
							isAtom = true;
						}

						String feedtitle = feedItem.getTitle();
						String feedlink = feedItem.getLink();
						// stored as CleanWidgetAccounts stores an added feed's items
						String feedcontent = feedItem.getCategory() != null ? feedItem.getCategory() : feedItem.getDescription();
						mDbHelper.createFeedItem(widgetid, feedsource,
								feedtitle, feedcontent, feedpubdate, feedlink,
								selectedFeed, feedItem.get_googleId(), feedItem.get_feedId(), imgURL, isAtom);

					} catch (Exception e) {
						Log.i("FillMethod", "Feed item error");
						e.printStackTrace();
					}

				}

			}

		} catch (SQLException e) {
			// Database locked or simply busy
			Log.i("CLEANWIDGETS", "SQL Exception, Database is locked or busy");
		}
		// Also runs after an SQLException is caught, so the adapter is closed on that path too.
		mDbHelper.close();
		Log.i("FillMethod", "Base updated");

		return feedsource;
	}

	public ArrayList<String> getListFeeds() {
		return listFeeds;
	}

	public void setListFeeds(ArrayList<String> listFeeds) {
		this.listFeeds = listFeeds;
	}

	public ArrayList<String> getListSources() {
		return listSources;
	}

	public void setListSources(ArrayList<String> listSources) {
		this.listSources = listSources;
	}

}
