package com.jv.minimalreader.scrollable;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.database.ContentObserver;
import android.os.Handler;

import com.jv.minimalreader.R;
import com.jv.minimalreader.stack.StackWidgetProvider;

/**
 * Watches DataProvider's items and tells every widget of one provider that its list data
 * changed: the cards of the stack widgets, the rows of the new-scroll ones.
 */
public class DataProviderObserver extends ContentObserver {
	private final AppWidgetManager mAppWidgetManager;
	private final ComponentName mComponentName;

	public DataProviderObserver(AppWidgetManager mgr, ComponentName cn, Handler h) {
		super(h);
		mAppWidgetManager = mgr;
		mComponentName = cn;
	}

	@Override
	public void onChange(boolean selfChange) {
		int listId = mComponentName.getClassName().equals(StackWidgetProvider.class.getName()) ? R.id.stack_view : R.id.weather_list;
		mAppWidgetManager.notifyAppWidgetViewDataChanged(mAppWidgetManager.getAppWidgetIds(mComponentName), listId);
	}
}
