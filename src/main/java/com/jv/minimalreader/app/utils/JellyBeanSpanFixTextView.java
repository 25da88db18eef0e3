package com.jv.minimalreader.app.utils;

import android.content.Context;
import android.util.Log;
import android.widget.TextView;

/**
 * A TextView for article text: Android 4.1 can throw IndexOutOfBoundsException while measuring
 * some spans; the text is then measured again without its spans instead of failing the page.
 */
public class JellyBeanSpanFixTextView extends TextView {
	private static final String TAG = "JellyBeanSpanFixTextView";

	public JellyBeanSpanFixTextView(Context context) {
		super(context);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		try {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		} catch (IndexOutOfBoundsException e) {
			Log.w(TAG, "measured again without spans", e);
			setText(getText().toString());
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}
