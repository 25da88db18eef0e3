/*
 * Stand-in for the UrlImageViewHelper library: the served version lacks most of what the app
 * calls, so this is written here from those calls. Images are downloaded on worker threads
 * into the app's files folder as <url.hashCode()>.urlimage, the names the app rebuilds itself.
 */
package com.koushikdutta.urlimageviewhelper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;

public final class UrlImageViewHelper {
	private static final String TAG = "UrlImageViewHelper";
	private static final long CACHE_AGE = 3 * 24 * 60 * 60 * 1000L;
	private static final ArrayList<Thread> downloads = new ArrayList<Thread>();
	private static volatile boolean stopDownloading;

	public static String getFilenameForUrl(String url) {
		return url.hashCode() + ".urlimage";
	}

	/** While set, no new download starts. */
	public static void setStopDownloading(boolean stop) {
		stopDownloading = stop;
	}

	/** Stops the downloads under way; their images are not shown or written. */
	public static void cancelAllDownloads() {
		synchronized (downloads) {
			for (Thread t : downloads) t.interrupt();
			downloads.clear();
		}
	}

	/** Shows the image of url in the view, from the cache or once downloaded. */
	public static void setUrlDrawable(final ImageView imageView, final String url) {
		final Context context = imageView.getContext();
		start(new Runnable() {
			public void run() {
				File file = fetch(context, url, CACHE_AGE);
				final Bitmap bitmap = file == null ? null : BitmapFactory.decodeFile(file.getAbsolutePath());
				if (bitmap != null && !Thread.currentThread().isInterrupted()) {
					imageView.post(new Runnable() {
						public void run() {
							imageView.setImageBitmap(bitmap);
						}
					});
				}
			}
		});
	}

	/** Caches the image of url, kept cacheAge ms, and writes its thumb_ twin 200 px high. */
	public static void loadUrlDrawableWithThumbnail(final Context context, final String url, final long cacheAge) {
		start(new Runnable() {
			public void run() {
				File file = fetch(context, url, cacheAge);
				File thumb = new File(context.getFilesDir(), "thumb_" + getFilenameForUrl(url));
				if (file == null || (thumb.exists() && thumb.lastModified() >= file.lastModified())) return;
				Bitmap full = BitmapFactory.decodeFile(file.getAbsolutePath());
				if (full == null || full.getHeight() == 0) return;
				Bitmap scaled = Bitmap.createScaledBitmap(full, full.getWidth() * 200 / full.getHeight(), 200, true);
				try {
					OutputStream out = new FileOutputStream(thumb);
					scaled.compress(Bitmap.CompressFormat.JPEG, 50, out);
					out.close();
				} catch (Exception e) {
					Log.e(TAG, "thumbnail " + url, e);
				}
			}
		});
	}

	private static void start(Runnable work) {
		if (stopDownloading) return;
		Thread t = new Thread(work);
		synchronized (downloads) {
			downloads.add(t);
		}
		t.start();
	}

	/** The cached file of url, downloaded again when older than maxAge; null when it can't be had. */
	private static File fetch(Context context, String url, long maxAge) {
		File file = new File(context.getFilesDir(), getFilenameForUrl(url));
		try {
			if (file.length() > 0 && System.currentTimeMillis() - file.lastModified() < maxAge) return file;
			File part = new File(file.getPath() + ".part");
			InputStream in = new URL(url).openStream();
			OutputStream out = new FileOutputStream(part);
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) > 0 && !Thread.currentThread().isInterrupted();) out.write(buffer, 0, n);
			out.close();
			in.close();
			if (Thread.currentThread().isInterrupted() || !part.renameTo(file)) {
				part.delete();
				return null;
			}
			return file;
		} catch (Exception e) {
			Log.e(TAG, "download " + url, e);
			return null;
		} finally {
			synchronized (downloads) {
				downloads.remove(Thread.currentThread());
			}
		}
	}
}
