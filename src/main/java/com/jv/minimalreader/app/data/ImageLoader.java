/*
 * Shows images stored in the app's private files in ImageViews, keeping decoded bitmaps in an LRU
 * memory cache keyed by file name. A cache hit is set on the view at once. A miss starts a
 * BitmapWorkerTask, which opens the file, decodes it downsampled toward the requested size and
 * caches the result. Back on the UI thread, the task shows the bitmap with a fade-in, or hides the
 * view if decoding failed. Decoding reads the image bounds from one stream, then reopens the file
 * for the pixel pass.
 */
package com.jv.minimalreader.app.data;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.util.LruCache;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.ref.WeakReference;

public class ImageLoader {

	/**
	 * The limit and sizes are in bytes, as measured by sizeOf below.
	 */
	private LruCache<String, Bitmap> mMemoryCache;
	private Context mContext;

	private static final String TAG="ImageLoader";
	public ImageLoader(Context context) {

		mContext=context;
		initCache();

	}

	/**
	 * getMemoryClass is in megabytes; for example, 48 gives 1024*1024*48/6 = 8,388,608 bytes, a
	 * sixth of the heap.
	 */
	public void initCache(){
		final ActivityManager activityManager = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
		final int memClass = activityManager.getMemoryClass();
		final int cacheSize = 1024 * 1024 * memClass / 6;
		//Make sure we start with a fresh cache
		if (mMemoryCache != null) {
			mMemoryCache.evictAll();
		}

		mMemoryCache = new LruCache<String, Bitmap>(cacheSize)
		{
			@Override
			protected int sizeOf(String key, Bitmap bitmap) {
				// On API 12 and later getByteCount is used; before that, row bytes times height.
				// For example, a 100x100 ARGB_8888 bitmap counts 400*100 = 40,000 bytes.
				final int bitmapSize = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1)
						? bitmap.getByteCount() 
								: bitmap.getRowBytes() * bitmap.getHeight();
								return bitmapSize;
			}

			@Override
			protected void entryRemoved(boolean evicted, String key, Bitmap oldValue, Bitmap newValue) {
				super.entryRemoved(evicted, key, oldValue, newValue);
			}
		};
	}

	/**
	 * The lookup and the put happen under the cache's lock, so the first bitmap stored for a name
	 * is kept and later ones are discarded.
	 */
	public void addBitmapToMemoryCache(String filename, Bitmap bitmap) {

		synchronized (mMemoryCache) {
			if (getBitmapFromMemCache(filename) == null) {
				mMemoryCache.put(filename, bitmap);
			}
		}
	}

	public Bitmap getBitmapFromMemCache(String key) {

		return (Bitmap) mMemoryCache.get(key);
	}

	/**
	 * resId serves both as the cache key and as the private-file name that the worker opens.
	 */
	public void loadBitmapFromCache(ImageView imageView, String resId, int width, int height) {

		final Bitmap bitmap = getBitmapFromMemCache(resId);
		if (bitmap != null) {
			imageView.setImageBitmap(bitmap);
			imageView.setVisibility(View.VISIBLE);
		} else {
			BitmapWorkerTask task = new BitmapWorkerTask(imageView, width, height);
			// From API 11, plain execute() runs tasks one at a time, so the thread pool lets
			// several images decode in parallel.
			if (Build.VERSION.SDK_INT >= 11) {
				task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, resId);
			}
			else{
				task.execute(resId);
			}
		}
	}

	private class BitmapWorkerTask extends AsyncTask<String, Integer, Bitmap> {
		private final WeakReference<ImageView> imageViewReference;
		private String fileName;
		private Context mContext;
		private int mWidth,mHeight;

		Animation fadeInAnimation;

		public BitmapWorkerTask(ImageView imageView, int width, int height) {
			// Use a WeakReference to ensure the ImageView can be garbage collected
			imageViewReference = new WeakReference<ImageView>(imageView);
			// The view's context is used both to open the private file and to load the fade-in
			// animation.
			this.mContext=imageView.getContext();
			this.mWidth=width;
			this.mHeight=height;

			fadeInAnimation = AnimationUtils.loadAnimation(mContext, android.R.anim.fade_in);
		}

		// Decode image in background.
		@Override
		protected Bitmap doInBackground(String... params) {
			fileName = params[0];
			Bitmap bitmap = null;

			try
			{

				// This stream is consumed by the bounds-only pass; the pixel decode reopens the
				// file by name.
				FileInputStream fis= mContext.openFileInput(fileName);
				bitmap = decodeSampledBitmapFromResource(fis,fileName, this.mWidth, this.mHeight);
				fis.close();
				// Failed decodes are not cached, so the next load of the same file tries again.
				if(bitmap != null) addBitmapToMemoryCache(fileName, bitmap);

			}
			catch(Exception e)
			{
				Log.e(TAG, "Error creating bitmap from cached file" , e);
			}
			catch(OutOfMemoryError e)
			{
				// After an out-of-memory error the method returns null, which leads onPostExecute
				// to hide the view.
				Log.e(TAG, "OOM while creating bitmap from file");
				//Manual GC
				System.gc();
			}
			return bitmap;
		}

		// Once complete, see if ImageView is still around and set bitmap.
		@Override
		protected void onPostExecute(Bitmap bit) {
			// A null bitmap hides the view with GONE, as long as the view has not been collected.
			if (imageViewReference != null && bit != null) {
				final ImageView imageView = imageViewReference.get();
				if (imageView != null) {
					imageView.setImageBitmap(bit);
					imageView.setVisibility(View.VISIBLE);
					imageView.startAnimation(fadeInAnimation);
				}
			}else if(imageViewReference != null) {
				final ImageView imageView = imageViewReference.get();
				if (imageView != null) {
					imageView.setVisibility(View.GONE);
				}
			}
		}
	}

	/**
	 * Decodes a drawable from a filesystem path, bypassing the memory cache. Any exception yields
	 * null, which leaves the view unchanged.
	 */
	private class DrawableWorkerTask extends AsyncTask<String, Integer, Drawable> {
		private final WeakReference<ImageView> imageViewReference;
		private String fileName;
		private Context mContext;

		public DrawableWorkerTask(ImageView imageView) {
			// Use a WeakReference to ensure the ImageView can be garbage collected
			imageViewReference = new WeakReference<ImageView>(imageView);
			this.mContext=imageView.getContext();
		}

		// Decode image in background.
		@Override
		protected Drawable doInBackground(String... params) {
			fileName = params[0];
			Drawable drawable=null;

			try
			{
				drawable = Drawable.createFromPath(fileName);

			}
			catch(Exception e)
			{
			}

			return drawable;
		}

		// Once complete, see if ImageView is still around and set drawable.
		@Override
		protected void onPostExecute(Drawable drawable) {
			if (imageViewReference != null && drawable != null) {
				final ImageView imageView = imageViewReference.get();
				if (imageView != null) {
					imageView.setImageDrawable(drawable);
					imageView.setVisibility(View.VISIBLE);
				}
			}
		}
	}

	/**
	 * The image is decoded in two passes: a bounds-only read to choose the sample size, then a
	 * full decode from a freshly opened stream, because the first stream has already been read.
	 */
	public Bitmap decodeSampledBitmapFromResource(FileInputStream fis,
			String fileName, int reqWidth, int reqHeight) {

		// First decode with inJustDecodeBounds=true to check dimensions
		final BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		// In bounds-only mode nothing is allocated; only outWidth and outHeight are filled in.
		BitmapFactory.decodeStream(fis,null, options);

		// Calculate inSampleSize
		options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);

		// Decode bitmap with inSampleSize set
		options.inJustDecodeBounds = false;
		Bitmap bitmap=null;
		try{
			FileInputStream full = mContext.openFileInput(fileName);
			bitmap = BitmapFactory.decodeStream(full, null, options);
			full.close();
		}catch(FileNotFoundException e){
			Log.e(TAG, "FileNotFoundException :: "+fileName);
			
		}catch(IOException e){
			Log.e(TAG, "IOException :: "+fileName);
			
		}catch(OutOfMemoryError e){
			// On out-of-memory the bitmap stays null and the caller receives null.
			Log.e(TAG, "OutOfMemoryError :: "+fileName);
			System.gc();
		}
		return bitmap;
	}

	/**
	 * Downsampling happens only when a positive requested limit is exceeded, and the ratio comes
	 * from the image's shorter side. For a 2000x1000 image with a 500x500 request, width exceeds
	 * height, so the result is round(1000/500) = 2. With 1200x600 against a 1000x1300 request, the
	 * result is round(600/1300) = 0, which BitmapFactory treats as 1.
	 */
	public int calculateInSampleSize(BitmapFactory.Options options, int reqWidth,
			int reqHeight) {
		// Raw height and width of image
		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;

		if((reqHeight>0 && height > reqHeight) || (reqWidth>0 && width > reqWidth)){

			if (width > height) {
				inSampleSize = Math.round((float)height / (float)reqHeight);	
			} else {
				inSampleSize = Math.round((float)width / (float)reqWidth);	
			}
		}
		return inSampleSize;
	}
}
