package com.jv.minimalreader.stack;

import android.content.Intent;
import android.widget.RemoteViewsService;

/**
 * Supplies each stack widget's cards through StackRemoteViewsFactory.
 */
public class StackWidgetService extends RemoteViewsService {

	@Override
	public RemoteViewsFactory onGetViewFactory(Intent intent) {
		return new StackRemoteViewsFactory(this.getApplicationContext(), intent);
	}

}
