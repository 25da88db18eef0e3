/*
 * Shows one feed item as a scrollable article page in a pager. A fragment is built from an item or
 * restored from its saved state. onCreateView inflates the page, styles the header views from
 * reader preferences in initViews, then starts BuildContentTask. The task splits the item's HTML
 * into text parts, image URLs and embedded video sources, turns each into a view, and arranges
 * them in a vertical layout under the title and source line. onPostExecute hides the progress bar
 * and attaches that layout to the scroll view. The item fields are public and are written back to
 * the bundle in onSaveInstanceState.
 */
package com.jv.minimalreader.readerpager;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.TextView.BufferType;

import com.actionbarsherlock.app.SherlockFragment;
import com.jv.minimalreader.R;
import com.jv.minimalreader.Utils;
import com.jv.minimalreader.app.data.ImageLoader;
import com.jv.minimalreader.app.style.StyleUtils;
import com.jv.minimalreader.app.utils.JellyBeanSpanFixTextView;
import com.jv.minimalreader.rss.RSSItem;
import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xml.sax.XMLReader;

public final class ReaderFragment extends SherlockFragment {

	private static final String TAG = "ReaderFragment";
	private static final boolean _log = false;
	private static final String KEY_CONTENT = TAG + ":Content";
	private String mContent = "???";
	/**
	 * Loaded at most once and then shared by every instance; only newInstance sets them, so it
	 * should run at least once before any view is built.
	 */
	private static Typeface tfTitles = null;
	private static Typeface tfDesc = null;
	private TextView blogName0;
	private TextView newsTitle0;
	private LinearLayout layout;
	private SharedPreferences prefs;
	private ImageLoader imageLoader;
	private ScrollView scrollReader0;
	private ProgressBar progressBar;
	private View globalLayout;
	private int theme;
	private int textSize;
	private int textAlign;
	private ImageView imageView;
	public boolean isApi16orHigher;
	public int newsId;
	public String blog;
	public String title;
	public String content;
	public String googleId;
	public String url;
	public boolean read;
	public boolean noImages;
	public String pubdate;
	public String feedId;
	private boolean showFavsExtra;
	
	
	public ReaderFragment() {
		super();
	}
	
	/**
	 * Copies the item's fields into this fragment. The body shown is taken from get_category, not
	 * from a description field, and all tab characters are removed from it.
	 */
	public ReaderFragment(Context ctx, RSSItem item, boolean showFavsExtra, boolean noImages) {
		super();
		this.newsId = item.get_id();
		this.blog = item.get_source();
		this.title = item.get_title();
		this.content = item.get_category();
		this.content = this.content.replaceAll("\\t", "");
		this.googleId = item.get_googleId();
		this.url = item.get_link();
		this.read = item.is_read();
		this.showFavsExtra = showFavsExtra;
		this.noImages = noImages;
		this.pubdate = item.get_pubdate();
		this.feedId = item.get_feedId();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		prefs = getSherlockActivity().getSharedPreferences("prefs", 0);
		// The result is kept in a public flag for other code to read; nothing in this class reads
		// it.
		if (Build.VERSION.SDK_INT >= 16) {
			isApi16orHigher = true;
		} else {
			isApi16orHigher = false;
		}
	}
	    
    /**
     * Fills the shared typeface cache on the first call, then builds the fragment through the item
     * constructor.
     */
    public static ReaderFragment newInstance(Context ctx, RSSItem item, boolean showFavsExtra, boolean noImages) {
        
    	if (tfTitles == null) {
    		tfTitles = StyleUtils.Typefaces.get(ctx, "Roboto-Black.ttf");
    	}
    	if (tfDesc == null) {
    		tfDesc = StyleUtils.Typefaces.get(ctx, "Roboto-Medium.ttf");
    	}
    	ReaderFragment f = new ReaderFragment(ctx, item, showFavsExtra, noImages);
    	
    	return f;
    }

	@Override
	public View onCreateView(LayoutInflater inflat, ViewGroup contain, Bundle savedIS) {
		
		// Any bundle written by onSaveInstanceState always holds KEY_CONTENT, so a restored
		// fragment takes every item field from the bundle, not from its constructor.
		if (savedIS != null && savedIS.containsKey(KEY_CONTENT)) {
            mContent = savedIS.getString(KEY_CONTENT);
            this.newsId = savedIS.getInt("newsId", 0);
    		this.blog = savedIS.getString("blog");
    		this.title = savedIS.getString("title");
    		this.content = savedIS.getString("content");
    		this.googleId = savedIS.getString("googleId");
    		this.url = savedIS.getString("url");
    		this.read = savedIS.getBoolean("read", false);
    		this.showFavsExtra = savedIS.getBoolean("showFavsExtra", false);
    		this.noImages = savedIS.getBoolean("noImages", false);
    		this.pubdate = savedIS.getString("pubdate");
    		this.feedId = savedIS.getString("feedId");
        }

		if (imageLoader == null) {
			imageLoader = new ImageLoader(getSherlockActivity());
		}
		
		// The inflated root is stored before initViews, which looks up the scroll view and
		// progress bar inside it.
		globalLayout = inflat.inflate(R.layout.reader_pager, contain, false);
		initViews();
		
        BuildContentTask buildTask = new BuildContentTask(getSherlockActivity());
		// On API 11 and later AsyncTask runs one task at a time by default, so the thread pool
		// lets pages that the pager builds in parallel load together.
		if (Build.VERSION.SDK_INT >= 11) {
			buildTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			buildTask.execute();
		}
        
		return globalLayout;
	}

	/**
	 * Reads the theme, text size and alignment preferences as integer strings, then styles the
	 * title and source views that the task fills later. textSize and textAlign are also read by
	 * themeTextView, so this must run before the task starts.
	 */
	private void initViews() {
		theme = Integer.valueOf(ReaderPreferenceActivity.getThemeReader(getSherlockActivity()));
		textSize = Integer.valueOf(ReaderPreferenceActivity.getTextSize(getSherlockActivity()));
		textAlign = Integer.valueOf(ReaderPreferenceActivity.getTextAlignReader(getSherlockActivity()));
		blogName0 = new TextView(getSherlockActivity());
		newsTitle0 = new TextView(getSherlockActivity());
		scrollReader0 = (ScrollView) globalLayout.findViewById(R.id.scrollreader);
		progressBar = (ProgressBar) globalLayout.findViewById(R.id.progressBarReader);
		blogName0.setTextSize(12);
		newsTitle0.setTextSize(24);
		newsTitle0.setPadding(0, 0, 0, 5);
		blogName0.setPadding(0, 0, 0, 10);
		// Alignment codes 0, 1 and 2 map to left, center and right; any other value keeps the
		// TextView default gravity.
		if (textAlign == 0) {
			newsTitle0.setGravity(Gravity.LEFT);
			blogName0.setGravity(Gravity.LEFT);
		} else if (textAlign == 1) {
			newsTitle0.setGravity(Gravity.CENTER);
			blogName0.setGravity(Gravity.CENTER);
		} else if (textAlign == 2) {
			newsTitle0.setGravity(Gravity.RIGHT);
			blogName0.setGravity(Gravity.RIGHT);
		}
		newsTitle0.setTypeface(tfTitles);
		blogName0.setTypeface(tfDesc);
		
		// Themes 1, 5 and 8 get fixed grey and black text colours; every other theme takes its
		// colours from resources.
		if (theme == 1
				|| theme == 5 
				|| theme == 8) {
			blogName0.setTextColor(0xff666666);
			newsTitle0.setTextColor(0xff000000);
		} else {
			blogName0.setTextColor(getResources().getColor(R.color.indicatorColor));
			newsTitle0.setTextColor(getResources().getColor(R.color.holo_white));
		}
		
		// The endsWith check stops the marker from being added a second time when the view is
		// rebuilt from a restored pubdate that already carries it.
		if (read && (pubdate != null && !pubdate.endsWith("#10004;"))) {
			pubdate += " &#10004;";
		}
		
		// A 30-character name becomes its first 25 characters plus "...", 28 in all. Running this
		// again on that result gives the same string, so restores are stable. The read-more extra
		// also gets the shortened name.
		if (blog.length() > 25) {
			blog = blog.substring(0, 25) + "...";
		}
		
	}

	protected void processData() {}
	
	/**
	 * Builds the whole article view tree and returns true, or false if any step throws. Its
	 * context must be an Activity, because the read-more button is inflated with the activity's
	 * layout inflater.
	 */
	private class BuildContentTask extends AsyncTask<Void, Integer, Boolean> {

		private Context context;
		
		public BuildContentTask(Context ctx) {
			context = ctx;
		}
		
		@Override
		protected Boolean doInBackground(Void... arg0) {
			
			try {
			
				String[] parts = Utils.separateContent(content);
				ArrayList<String> partsArray = new ArrayList<String>();
				final ArrayList<String> imgUrls = Utils.extractAllImgSrc(content, 20);
				ArrayList<String> iframeSrc = Utils.extractAllIframeSrc(content, 5);

				ArrayList<TextView> textPartsArray = new ArrayList<TextView>();
				ArrayList<LinearLayout> imgPartsArray = new ArrayList<LinearLayout>();
				ArrayList<RelativeLayout> videoPartArray = new ArrayList<RelativeLayout>();
				
				if (parts != null) {
					for (String part : parts) {
						
						// Text parts whose plain text is 4 characters or fewer after removing HTML
						// are dropped. A part holding only an image tag and a line break gives no
						// text part.
						int length = Html.fromHtml(part).toString().length();
						
						if (length > 4) {
							partsArray.add(part);
						}
					}
				}
				ArrayList<String> videoIds = new ArrayList<String>();
				for (String src : iframeSrc){
			        // Group 1 takes the shortest run after a recognised video URL prefix, up to
			        // the first character outside letters, digits, '-' and '_', or up to the end.
			        // For example, "youtube.com/embed/abc123?rel=0" yields "abc123". Sources that
			        // do not match are skipped.
			        String regex = "(?:youtu\\.be\\/|youtube.com\\/(?:watch\\?.*\\bv=|embed\\/|v\\/)|ytimg\\.com\\/vi\\/)(.+?)(?:[^-a-zA-Z0-9_]|$)";
			        Pattern compiledPattern = Pattern.compile(regex, Pattern.CASE_INSENSITIVE);
			        Matcher matcher = compiledPattern.matcher(src);
			        if(matcher.find()) {
			        	String id = matcher.group(1);
						videoIds.add(id);
			        }
			    }
				
				// Each video becomes a clickable preview image with a play icon over it. A click
				// opens the watch URL with ACTION_VIEW. A failure to start it, such as no app to
				// handle the intent, is logged and not thrown.
				for (final String videoId : videoIds) {
					final String videoURL = "http://www.youtube.com/watch?v=" + videoId;
					final String previewURL = "http://img.youtube.com/vi/" + videoId + "/0.jpg";
					LayoutParams layoutParams = new LayoutParams(
							LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
					layoutParams.gravity = Gravity.CENTER;
					RelativeLayout videoLayout = new RelativeLayout(context);
					videoLayout.setLayoutParams(layoutParams);
					videoLayout.setPadding(0, 15, 0, 15);
					videoLayout.setGravity(Gravity.CENTER);
					ImageView playButton = new ImageView(context);
					playButton.setLayoutParams(layoutParams);
					playButton.setImageResource(R.drawable.play_button2);
					playButton.setPadding(0, 60, 0, 0);
					ImageView youtubePreview = new ImageView(context);
					// In no-images mode a transparent drawable takes the place of the preview, so
					// the play button and click area stay.
					if (noImages) {
						youtubePreview.setImageResource(R.drawable.transparent);
					} else {
						UrlImageViewHelper.setUrlDrawable(youtubePreview, previewURL);
					}
					youtubePreview.setLayoutParams(layoutParams);
					youtubePreview.setAdjustViewBounds(true);
					youtubePreview.setMaxWidth(getResources().getDisplayMetrics().widthPixels);
					videoLayout.addView(youtubePreview);
					videoLayout.addView(playButton);
					videoLayout.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							Intent imgInBrowser = new Intent(Intent.ACTION_VIEW);
							imgInBrowser.setData(Uri.parse(videoURL));
							try {
								startActivity(imgInBrowser);
							} catch (Exception e) {
								Log.e(TAG, "videoLayout::onClick", e);
                    		}
						}
					});
					
					videoPartArray.add(videoLayout);
				}
				
				// Html.fromHtml passes unknown tags such as li to this handler. A newline at each
				// opening li puts every list item on its own line.
				Html.TagHandler tagHandler = new Html.TagHandler() {
					@Override
					public void handleTag(boolean opening, String tag,
							Editable output, XMLReader xmlReader) {
						if (opening) {
							if (tag.equals("li")) {
								output.append("\n");
							}
						}
					}
				};
				if (partsArray != null) {
					for (final String part : partsArray) {
						
						TextView t = themeTextView(context);
						Spanned text = Html.fromHtml(part, null, tagHandler);
						// Spans of length 0 or 1 hide their TextView. The view is still added, so
						// text and image positions stay paired by index.
						if (text.length() > 1) {
							t.setText(text, BufferType.SPANNABLE);
						} else {
							t.setVisibility(View.GONE);
						}
						
						textPartsArray.add(t);
						
					}
				}
				
				if (imgUrls != null) {
					for (int i = 0; i < imgUrls.size(); i++) {

						final int index = i;
						LayoutParams layoutParams = new LayoutParams(
								LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
						LinearLayout imgLayout = new LinearLayout(context);
						imgLayout.setLayoutParams(layoutParams);
						imgLayout.setPadding(0, 5, 0, 5);
						ImageView t = new ImageView(context);
						// The helper's filename for each URL is looked up under the app's files
						// directory. If that file exists, the bitmap is decoded from it, scaled to
						// screen width. Otherwise the helper downloads the image into the view.
						String fileName = context.getFilesDir().getAbsolutePath() + "/"
								+ UrlImageViewHelper.getFilenameForUrl(imgUrls.get(i));
						File cachedImg = new File(fileName);
						if (noImages) {
							t.setImageResource(R.drawable.transparent);
						} else if (cachedImg.exists()) {
							try {
								imageLoader.loadBitmapFromCache(t,
										UrlImageViewHelper.getFilenameForUrl(imgUrls.get(i)),
										getResources().getDisplayMetrics().widthPixels,
										-1);
							} catch (Exception e) {
								Log.e(TAG, "Error creating bitmap from cached file", e);
                    		} catch (OutOfMemoryError ooe) {
                    			Log.e(TAG, "OOM while creating bitmap from file");
                    		}
						} else {
							UrlImageViewHelper.setUrlDrawable(t, imgUrls.get(i));
						}
						LayoutParams imglayoutParams = new LayoutParams(
								LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
						t.setScaleType(ImageView.ScaleType.CENTER_CROP);
						t.setLayoutParams(imglayoutParams);
						t.setAdjustViewBounds(true);
						t.setOnClickListener(new OnClickListener() {

							@Override
							public void onClick(View v) {
								Intent imgInBrowser = new Intent(Intent.ACTION_VIEW);
								// index is copied into a final local so that each listener opens
								// its own image URL.
								imgInBrowser.setData(Uri.parse(imgUrls.get(index)));
								startActivity(imgInBrowser);
							}
						});
						imgLayout.addView(t);
						imgPartsArray.add(imgLayout);
					}
				}
			
				// The header shows the source name and then pubdate in grey, both read as HTML.
				// That is why the read marker added in initViews is written as an entity.
				blogName0.setText(Html.fromHtml(blog + "&nbsp;&nbsp;<font color=\"#8B8B8B\">" + pubdate + "</font>"));
				newsTitle0.setText(Html.fromHtml(title));
				layout = new LinearLayout(context);
				layout.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,
						LayoutParams.WRAP_CONTENT));
				layout.setOrientation(LinearLayout.VERTICAL);
				layout.setGravity(Gravity.CENTER);
				layout.addView(newsTitle0);
				layout.addView(blogName0);
				
				// All video previews come before any text or image parts.
				for (int i = 0; i < videoPartArray.size(); i++) {
					layout.addView(videoPartArray.get(i));
				}

				// Images and text parts alternate, each image before the text of the same index,
				// and whichever list is longer adds its leftovers at the end. With 3 text parts
				// and 2 images the order is img0, text0, img1, text1, text2. With 1 text part and
				// 3 images it is img0, text0, img1, img2.
				boolean hasMoreImgs = false;
				if (textPartsArray.size() < imgPartsArray.size()) hasMoreImgs = true;
				
				if (hasMoreImgs) {
					for (int i = 0; i < imgPartsArray.size(); i++) {
						if (i < textPartsArray.size()) {
							layout.addView(imgPartsArray.get(i));
							layout.addView((TextView) textPartsArray.get(i));
						} else {
							layout.addView(imgPartsArray.get(i));
						}
					}
				} else {
					for (int i = 0; i < textPartsArray.size(); i++) {
						if (i < imgPartsArray.size()) {
							layout.addView(imgPartsArray.get(i));
							layout.addView((TextView) textPartsArray.get(i));
						} else {
							layout.addView((TextView) textPartsArray.get(i));
						}
					}
				}
				
				// The read-more button opens the in-app web reader with the item's URL, the
				// shortened source name and the title.
				LayoutInflater inflat = ((Activity) context).getLayoutInflater();
				View v = inflat.inflate(R.layout.holo_button, null);
				Button b = (Button) v.findViewById(R.id.readMoreButton);
				b.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent browserIntent = new Intent(context, ReaderWebActivity.class);
						browserIntent.putExtra("com.jv.minimalreader.extraUrl", url);
						browserIntent.putExtra("com.jv.minimalreader.extraSource", blog);
						browserIntent.putExtra("com.jv.minimalreader.extraTitle", title);
						context.startActivity(browserIntent);
					}
				});
				layout.addView(v);
				
				return true;
				
			} catch (Exception e) {
				// content could not be built; nothing is shown
				Log.e(TAG, "content could not be built", e);
			}
			
			return false;
			
		}
		
		@Override
        protected void onPostExecute(Boolean result) {
            // On failure the progress bar is hidden and nothing is added to the scroll view.
            progressBar.setVisibility(View.GONE);
            if (result) {
            	scrollReader0.addView(layout);
            }
        }
		
	}
	
	/**
	 * Creates one body-text view styled from the theme, size and alignment preferences. Links in
	 * it respond to taps through LinkMovementMethod.
	 */
	private TextView themeTextView(Context ctx) {

		JellyBeanSpanFixTextView story0 = new JellyBeanSpanFixTextView(ctx);
		story0.setLayoutParams(new LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		story0.setPadding(0, 10, 0, 10);
		story0.setMovementMethod(LinkMovementMethod.getInstance());
		story0.setTypeface(tfDesc);
		// Size codes 0, 1 and 2 map to 13, 15 and 17 sp; other codes keep the default size.
		if (textSize == 0) {
			story0.setTextSize(13);
		} else if (textSize == 1) {
			story0.setTextSize(15);
		} else if (textSize == 2) {
			story0.setTextSize(17);
		}
		if (textAlign == 0) {
			story0.setGravity(Gravity.LEFT);
		} else if (textAlign == 1) {
			story0.setGravity(Gravity.CENTER);
		} else if (textAlign == 2) {
			story0.setGravity(Gravity.RIGHT);
		}
		if (theme == 1
				|| theme == 5 
				|| theme == 8) {
			story0.setTextColor(0xff181818);
			story0.setLinkTextColor(0xff666666);
		} else {
			story0.setTextColor(getResources().getColor(R.color.holo_white));
			story0.setLinkTextColor(getResources().getColor(R.color.indicatorColor));
		}

		return story0;
	}


	/**
	 * Sends the title as the subject and the URL as the text through a chooser, so the user picks
	 * the target app.
	 */
	public void shareIntentLaunch(String title, String urlToShare) {
		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
	    shareIntent.putExtra(Intent.EXTRA_SUBJECT, title);
	    shareIntent.putExtra(Intent.EXTRA_TEXT, urlToShare);
	    startActivity(Intent.createChooser(shareIntent, getString(R.string.shareLabel)));		
	}

	public void browserIntentLaunch(String url) {
		// The article URL is encoded and passed as a query parameter to an external reading
		// service page, which opens in the browser.
		String tmpUrl = "http://www.instapaper.com/m?u=" + Uri.encode(url);
		Intent browserIntent = new Intent(Intent.ACTION_VIEW);
		browserIntent.setData(Uri.parse(tmpUrl));
		startActivity(browserIntent);
	}
	
	@Override
    public void onSaveInstanceState(Bundle outState) {
		// Every item field is saved under the key that onCreateView reads back. KEY_CONTENT is
		// always written, which is what marks the bundle as restorable.
		outState.putInt("newsId", newsId);
		outState.putString("blog", blog);
		outState.putString("title", title);
		outState.putString("content", content);
		outState.putString("googleId", googleId);
		outState.putString("url", url);
		outState.putString("pubdate", pubdate);
		outState.putBoolean("read", read);
		outState.putBoolean("showFavsExtra", showFavsExtra);
		outState.putBoolean("noImages", noImages);
		outState.putString("feedId", feedId);
        outState.putString(KEY_CONTENT, mContent);
        super.onSaveInstanceState(outState);
    }
	
}
