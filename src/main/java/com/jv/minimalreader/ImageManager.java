/*
 * Hands image URLs to UrlImageViewHelper for caching, and makes small JPEG thumbnails from the
 * cached ".urlimage" files in the app's private files directory. createThumbnails scans that
 * directory and skips files that already have a "thumb_" twin. It decodes each remaining file,
 * scales it to 200 px high, compresses it as JPEG at quality 50 and writes it back under the
 * "thumb_" name. The two static Bitmap fields are shared scratch slots that are reset for each
 * file.
 */
package com.jv.minimalreader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.text.format.DateUtils;
import android.util.Log;

import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

public class ImageManager {
	static Bitmap thumb ;
	static Bitmap fullImg;
	public static final String PATH = "/Android/data/com.jv.minimalreader/files/";
	public static final String FULL_PATH = Environment.getExternalStorageDirectory().getAbsolutePath()+PATH ;
	public static final String PATH_THUMB = "/Android/data/com.jv.minimalreader/thumbs/";
	public static final String FULL_PATH_THUMB = Environment.getExternalStorageDirectory().getAbsolutePath()+PATH_THUMB ;
	public final static boolean _debug = true;
	public final static String TAG = "ImageManager";

	public static void DownloadFromUrl(String imageURL, Context ctx) {
		// Passes one day in milliseconds along with the URL; the helper stores the result, and
		// createThumbnails later reads it from the files directory.
		UrlImageViewHelper.loadUrlDrawableWithThumbnail(ctx, imageURL, DateUtils.DAY_IN_MILLIS);
	}

	public static void createThumbnails(Context context) {
		try{ 
			String[] items = context.getFilesDir().list();
			if (items != null){
				if (_debug)Log.d(TAG, "files found in folder == "+items.length);
				for (String item : items){
					// only cached images that are not thumbnails themselves
					if (item.endsWith(".urlimage")  && !item.startsWith("thumb_")){
						File f = new File(context.getFilesDir().getAbsolutePath()+"/"+item);
						File fThumb = new File(context.getFilesDir().getAbsolutePath()+"/thumb_"+item);
						// An existing thumbnail means the file was handled on an earlier pass, so
						// it is not decoded again.
						if(!fThumb.exists()){
							// The field is cleared first so that a failed decode cannot reuse the
							// previous file's bitmap.
							fullImg = null;
							try {
								fullImg = BitmapFactory.decodeFile(f.getAbsolutePath());
							} catch (Exception e) {
								if (_debug)Log.e(TAG, "BitmapFactory.decodeFile", e);
							} catch (OutOfMemoryError e) {
								if (_debug)Log.e(TAG, "Out of memory error");
							}
							if (fullImg != null){
								thumb = null;
								// scale to a height of 200 px, keeping the aspect ratio
								try {
									// Width is scaled by integer arithmetic to keep the ratio: a
									// 300x600 image gives 300*200/600 = 100, so the thumbnail is
									// 100x200.
									thumb = Bitmap.createScaledBitmap(fullImg, fullImg.getWidth()*200/fullImg.getHeight(), 200, true);
								} catch (Exception e) {
									if (_debug)Log.e(TAG, "BitmapFactory.decodeFile", e);
								} catch (OutOfMemoryError e) {
									if (_debug)Log.e(TAG, "Out of memory error");
								}
								if (thumb != null){	
									ByteArrayOutputStream bytes_thumb = new ByteArrayOutputStream();
									if (thumb != null)
										thumb.compress(Bitmap.CompressFormat.JPEG, 50,  bytes_thumb);
									// Nothing is written if compression produced no bytes.
									if (bytes_thumb != null && bytes_thumb.size() > 0){
										FileOutputStream fos;
										fos = context.openFileOutput("thumb_"+item, Context.MODE_WORLD_READABLE);
										try {
											fos.write(bytes_thumb.toByteArray());
										} finally {
											fos.close();
										}
										if (_debug)Log.d(TAG, "Thumb written thumb_"+item);
									}
								}	
							}
						}
					}
				}
			}
		}catch(Exception e){
			// Any exception here, such as a failure opening the output file, ends the scan, so
			// later files wait for the next call.
			e.printStackTrace();
		}
	}
}
