package com.jv.minimalreader;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The home screen's part, played on Robolectric's AppWidgetManager: places a widget, starts its
 * configure activity, runs the services its PendingIntents start and draws its views.
 */
public class WidgetHost {
	private static int startId;

	public static AppWidgetManager manager() {
		return AppWidgetManager.getInstance(RuntimeEnvironment.getApplication());
	}

	/** Places a widget of the provider, drawn first with its initial layout; returns its id. */
	public static int place(Class<? extends AppWidgetProvider> provider, int initialLayout) throws Exception {
		int id = shadowOf(manager()).createWidget(provider, initialLayout);
		pump(500);
		return id;
	}

	/** The configure activity as the host starts it when the widget is placed. */
	public static <T extends Activity> ActivityController<T> configure(Class<T> activity, int id) {
		Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).setClass(RuntimeEnvironment.getApplication(), activity)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
		return Robolectric.buildActivity(activity, intent).setup();
	}

	/**
	 * The activity of a configuration TabActivity's tab, started with that tab's own intent:
	 * Robolectric runs no LocalActivityManager, so the host stand-in starts it itself.
	 */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T tab(android.app.TabActivity tabs, String tag) throws Exception {
		android.widget.TabHost.TabSpec spec = shadowOf(tabs.getTabHost()).getSpecByTag(tag);
		Intent intent = shadowOf(spec).getContentAsIntent();
		Class<T> activity = (Class<T>) Class.forName(intent.getComponent().getClassName());
		T started = Robolectric.buildActivity(activity, intent).setup().get();
		pump(300);
		return started;
	}

	/** Runs the main looper and every service started meanwhile, for ms. */
	@SuppressWarnings("unchecked")
	public static void pump(long ms) throws Exception {
		long end = System.currentTimeMillis() + ms;
		do {
			StartApp.idle(30);
			Intent started;
			while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
				Class<? extends Service> service = (Class<? extends Service>) Class.forName(started.getComponent().getClassName());
				Robolectric.buildService(service, started).create().startCommand(0, ++startId);
			}
		} while (System.currentTimeMillis() < end);
	}

	public static View view(int id) {
		return shadowOf(manager()).getViewFor(id);
	}

	/** Taps a view of the widget, as the home screen passes it on. */
	public static void tap(int id, int viewId) throws Exception {
		view(id).findViewById(viewId).performClick();
		pump(800);
	}

	/** Lays the widget out at width x height px and writes it as a PNG. */
	public static void screenshot(int id, int width, int height, File file) throws Exception {
		View v = view(id);
		v.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
		v.layout(0, 0, width, height);
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(0xff3a5f7f);
		v.draw(new Canvas(bitmap));
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("wrote " + file);
	}
}
