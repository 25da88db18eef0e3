package com.jv.minimalreader;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.app.Service;
import android.app.TabActivity;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.appwidget.AppWidgetProviderInfo;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;
import android.widget.TabHost;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/**
 * The home screen's part, played on Robolectric's AppWidgetManager: places and binds a widget,
 * starts its configure activity and the activities of its tabs, runs the services its
 * PendingIntents start, loads its collections, speaks the mobi.intuitit scroll protocol, and
 * draws its views.
 */
public class WidgetHost {
	private static final String HPP = "mobi.intuitit.android.hpp.";
	private static int startId;
	/** What this home screen holds for the application of the running test. */
	private static Object application;
	private static Map<Integer, Intent> scrollStarts;
	private static Map<String, RemoteViewsService.RemoteViewsFactory> factories;

	public static AppWidgetManager manager() {
		return AppWidgetManager.getInstance(RuntimeEnvironment.getApplication());
	}

	private static Context context() {
		return RuntimeEnvironment.getApplication();
	}

	/**
	 * Starts this home screen for the running test's application: it takes the scroll protocol's
	 * broadcasts and the widgets' data-changed calls.
	 */
	private static void start() throws Exception {
		if (application == context()) return;
		application = context();
		scrollStarts = new HashMap<Integer, Intent>();
		factories = new HashMap<String, RemoteViewsService.RemoteViewsFactory>();
		context().registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				scrollStarts.put(intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0), intent);
			}
		}, new IntentFilter(HPP + "ACTION_SCROLL_WIDGET_START"));
		Class<?> service = Class.forName("com.android.internal.appwidget.IAppWidgetService");
		Object calls = Proxy.newProxyInstance(service.getClassLoader(), new Class<?>[] {service}, new InvocationHandler() {
			public Object invoke(Object proxy, Method method, Object[] args) {
				if (method.getName().equals("notifyAppWidgetViewDataChanged")) {
					for (int id : (int[]) args[1]) {
						RemoteViewsService.RemoteViewsFactory factory = factories.get(id + ":" + args[2]);
						if (factory != null) factory.onDataSetChanged();
					}
				}
				Class<?> type = method.getReturnType();
				return type == boolean.class ? Boolean.FALSE : type == int.class ? Integer.valueOf(0) : null;
			}
		});
		ReflectionHelpers.setField(manager(), "mService", calls);
	}

	/** Places and binds a widget of the provider, drawn first with its initial layout; returns its id. */
	public static int place(Class<? extends AppWidgetProvider> provider, int initialLayout) throws Exception {
		start();
		AppWidgetProviderInfo info = new AppWidgetProviderInfo();
		info.provider = new ComponentName(context(), provider);
		info.initialLayout = initialLayout;
		context().sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_ENABLED).setComponent(info.provider));
		int id = shadowOf(manager()).createWidget(provider, initialLayout);
		shadowOf(manager()).putWidgetInfo(id, info);
		pump(500);
		return id;
	}

	/** The configure activity as the host starts it when the widget is placed. */
	public static <T extends Activity> ActivityController<T> configure(Class<T> activity, int id) {
		Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).setClass(context(), activity)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
		return Robolectric.buildActivity(activity, intent).setup();
	}

	/**
	 * The activity of a configuration TabActivity's tab, started with that tab's own intent:
	 * Robolectric runs no LocalActivityManager, so the host stand-in starts it itself.
	 */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T tab(TabActivity tabs, String tag) throws Exception {
		TabHost.TabSpec spec = shadowOf(tabs.getTabHost()).getSpecByTag(tag);
		Intent intent = shadowOf(spec).getContentAsIntent();
		Class<T> activity = (Class<T>) Class.forName(intent.getComponent().getClassName());
		T started = Robolectric.buildActivity(activity, intent).setup().get();
		pump(300);
		return started;
	}

	/**
	 * Runs the main looper and every service started meanwhile, for ms. Starts that wait together
	 * reach one instance of their service, one after the other, as on a device.
	 */
	@SuppressWarnings("unchecked")
	public static void pump(long ms) throws Exception {
		long end = System.currentTimeMillis() + ms;
		do {
			StartApp.idle(30);
			Intent started;
			Map<Class<?>, Service> running = new HashMap<Class<?>, Service>();
			while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
				Class<? extends Service> service = (Class<? extends Service>) Class.forName(started.getComponent().getClassName());
				if (RemoteViewsService.class.isAssignableFrom(service)) continue;
				if (!running.containsKey(service)) running.put(service, Robolectric.buildService(service, started).create().get());
				running.get(service).onStartCommand(started, 0, ++startId);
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

	// ----- collection widgets -----

	/**
	 * The factory behind a collection view of the widget, loaded as a launcher's adapter loads it
	 * and reloaded when the widget says its data changed; the view shows its items.
	 */
	@SuppressWarnings({"rawtypes", "unchecked"})
	public static RemoteViewsService.RemoteViewsFactory collection(final int id, final int listId) throws Exception {
		AdapterView list = (AdapterView) view(id).findViewById(listId);
		Intent intent = ReflectionHelpers.getField(list.getAdapter(), "mIntent");
		@SuppressWarnings("unchecked")
		Class<? extends Service> serviceClass = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
		RemoteViewsService service = (RemoteViewsService) Robolectric.buildService(serviceClass, intent).create().get();
		final RemoteViewsService.RemoteViewsFactory factory = service.onGetViewFactory(intent);
		factory.onCreate();
		factory.onDataSetChanged();
		factories.put(id + ":" + listId, factory);
		list.setAdapter(new BaseAdapter() {
			public int getCount() {
				return factory.getCount();
			}

			public Object getItem(int position) {
				return null;
			}

			public long getItemId(int position) {
				return factory.getItemId(position);
			}

			public View getView(int position, View convertView, ViewGroup parent) {
				return item(factory, id, listId, position);
			}
		});
		return factory;
	}

	/** Item `position` of a collection, drawn as a collection child. */
	public static View item(RemoteViewsService.RemoteViewsFactory factory, int id, int listId, int position) {
		RemoteViews rv = factory.getViewAt(position);
		int child = ReflectionHelpers.getStaticField(RemoteViews.class, "FLAG_WIDGET_IS_COLLECTION_CHILD");
		ReflectionHelpers.callInstanceMethod(rv, "addFlags", ReflectionHelpers.ClassParameter.from(int.class, child));
		return rv.apply(context(), (ViewGroup) view(id).findViewById(listId));
	}

	/** A tap on an item of a collection: its fill-in intent fills the collection's template. */
	public static void tapItem(RemoteViewsService.RemoteViewsFactory factory, int id, int listId, int position) throws Exception {
		int tag = Resources.getSystem().getIdentifier("fillInIntent", "id", "android");
		Intent fillIn = fillIn(item(factory, id, listId, position), tag);
		PendingIntent template = (PendingIntent) view(id).findViewById(listId).getTag();
		template.send(context(), 0, fillIn);
		pump(300);
	}

	private static Intent fillIn(View v, int tag) {
		if (v.getTag(tag) != null) return ReflectionHelpers.getField(v.getTag(tag), "mFillIntent");
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				Intent found = fillIn(((ViewGroup) v).getChildAt(i), tag);
				if (found != null) return found;
			}
		}
		return null;
	}

	// ----- the mobi.intuitit.android.hpp scroll protocol -----

	/** Tells the widget's provider that the launcher can draw its list, as such a launcher does. */
	public static void scrollReady(Class<? extends AppWidgetProvider> provider, int id) throws Exception {
		context().sendBroadcast(new Intent(HPP + "ACTION_READY").setClass(context(), provider)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id).putExtra(HPP + "EXTRA_API_VERSION", 2));
		pump(500);
	}

	/**
	 * The list rows as the launcher draws them: the provider's rows for the URI, projection and
	 * selection the widget named, through its view mapping, shown in the widget's list place.
	 */
	public static List<View> scrollRows(int id) {
		Intent start = scrollStarts.get(id);
		Cursor cursor = context().getContentResolver().query(Uri.parse(start.getStringExtra(HPP + "EXTRA_DATA_URI")),
				start.getStringArrayExtra(HPP + "EXTRA_PROJECTION"), start.getStringExtra(HPP + "EXTRA_SELECTION"),
				start.getStringArrayExtra(HPP + "EXTRA_SELECTION_ARGUMENTS"), start.getStringExtra(HPP + "EXTRA_SORT_ORDER"));
		int[] viewIds = start.getIntArrayExtra(HPP + "EXTRA_VIEW_IDS");
		int[] types = start.getIntArrayExtra(HPP + "EXTRA_VIEW_TYPES");
		int[] columns = start.getIntArrayExtra(HPP + "EXTRA_CURSOR_INDICES");
		List<View> rows = new ArrayList<View>();
		FrameLayout place = (FrameLayout) view(id).findViewById(start.getIntExtra(HPP + "EXTRA_VIEW_ID", 0));
		LinearLayout list = new LinearLayout(context());
		list.setOrientation(LinearLayout.VERTICAL);
		place.removeAllViews();
		place.addView(list);
		while (cursor.moveToNext()) {
			View row = LayoutInflater.from(context()).inflate(start.getIntExtra(HPP + "EXTRA_ITEM_LAYOUT_ID", 0), list, false);
			for (int k = 0; k < viewIds.length; k++) {
				View v = row.findViewById(viewIds[k]);
				if (types[k] == 104) ((TextView) v).setText(Html.fromHtml(cursor.getString(columns[k])));
				if (types[k] == 103 && new File(Uri.parse(cursor.getString(columns[k])).getPath()).exists()) {
					((ImageView) v).setImageURI(Uri.parse(cursor.getString(columns[k])));
				}
			}
			list.addView(row);
			rows.add(row);
		}
		cursor.close();
		return rows;
	}

	/** A tap on a row of the launcher-drawn list, as the launcher reports it to the provider. */
	public static void scrollTap(Class<? extends AppWidgetProvider> provider, int id, int position, int viewId) throws Exception {
		context().sendBroadcast(new Intent(HPP + "ACTION_VIEW_CLICK").setClass(context(), provider)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id).putExtra(HPP + "EXTRA_ITEM_POS", String.valueOf(position))
				.putExtra(HPP + "EXTRA_VIEW_ID", viewId));
		pump(300);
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
