package com.jv.minimalreader.readerpager;

import android.content.Context;
import android.preference.ListPreference;
import android.util.AttributeSet;

/**
 * A list whose choice is stored as an int, for the settings read with getInt (readerBgColor).
 */
public class IntListPreference extends ListPreference {

	public IntListPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected boolean persistString(String value) {
		return persistInt(Integer.valueOf(value));
	}

	@Override
	protected String getPersistedString(String defaultReturnValue) {
		int defaultValue = defaultReturnValue == null ? 0 : Integer.valueOf(defaultReturnValue);
		return String.valueOf(getPersistedInt(defaultValue));
	}
}
