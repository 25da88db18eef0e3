/*
 * Supplies the list widget's rows: every adapter binding gets a StackRemoteViewsFactory built from
 * the application context and that intent.
 */
package com.jv.minimalreader.newscroll;

import android.content.Intent;
import android.widget.RemoteViewsService;

public class NewScrollWidgetService extends RemoteViewsService {
	
    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        return new StackRemoteViewsFactory(this.getApplicationContext(), intent);
    }
	
}
