package com.jv.minimalreader;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Connection checks, dates, and the parts of an article's HTML.
 */
public class Utils {

	private static final Pattern IMG_SRC = Pattern.compile("<img[^>]*?\\ssrc\\s*=\\s*[\"']([^\"']+)[\"']", Pattern.CASE_INSENSITIVE);
	private static final Pattern IFRAME_SRC = Pattern.compile("<iframe[^>]*?\\ssrc\\s*=\\s*[\"']([^\"']+)[\"']", Pattern.CASE_INSENSITIVE);
	private static final Pattern IMG_TAG = Pattern.compile("<img[^>]*>", Pattern.CASE_INSENSITIVE);

	private static final String[] RFC822_DATES = {"EEE, d MMM yyyy HH:mm:ss z", "EEE, d MMM yyyy HH:mm z", "d MMM yyyy HH:mm:ss z"};
	private static final String[] ISO8601_DATES = {"yyyy-MM-dd'T'HH:mm:ssZ", "yyyy-MM-dd'T'HH:mmZ", "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd"};

	public static boolean isConnectedToInternet(Context c) {
		NetworkInfo info = activeNetwork(c);
		return info != null && info.isConnected();
	}

	public static boolean isConnectedOnWifi(Context c) {
		NetworkInfo info = activeNetwork(c);
		return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
	}

	/** Wi-Fi, or a mobile network faster than GPRS, EDGE, CDMA, 1xRTT and iDEN. */
	public static boolean isOn3GOrWiFI(Context c) {
		NetworkInfo info = activeNetwork(c);
		if (info == null || !info.isConnected()) return false;
		if (info.getType() != ConnectivityManager.TYPE_MOBILE) return true;
		switch (info.getSubtype()) {
			case TelephonyManager.NETWORK_TYPE_GPRS:
			case TelephonyManager.NETWORK_TYPE_EDGE:
			case TelephonyManager.NETWORK_TYPE_CDMA:
			case TelephonyManager.NETWORK_TYPE_1xRTT:
			case TelephonyManager.NETWORK_TYPE_IDEN:
				return false;
			default:
				return true;
		}
	}

	private static NetworkInfo activeNetwork(Context c) {
		ConnectivityManager cm = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
		return cm == null ? null : cm.getActiveNetworkInfo();
	}

	/**
	 * Epoch milliseconds of a feed date: bare digits are already milliseconds (Reader's crawl
	 * time), isAtom dates are ISO 8601, others RFC 822; each falls back on the other form. 0 when
	 * none fits.
	 */
	public static long stringToDate(String date, boolean isAtom) {
		String s = date.trim();
		if (s.matches("\\d+")) return Long.parseLong(s);
		String iso = s.replaceFirst("\\.\\d+", "").replaceFirst("Z$", "+0000").replaceFirst("([+-]\\d\\d):(\\d\\d)$", "$1$2");
		long ms = isAtom ? parse(iso, ISO8601_DATES) : parse(s, RFC822_DATES);
		if (ms < 0) ms = isAtom ? parse(s, RFC822_DATES) : parse(iso, ISO8601_DATES);
		return ms < 0 ? 0 : ms;
	}

	private static long parse(String date, String[] patterns) {
		for (String pattern : patterns) {
			try {
				return new SimpleDateFormat(pattern, Locale.ENGLISH).parse(date).getTime();
			} catch (ParseException e) {
				// try the next form
			}
		}
		return -1;
	}

	/** How long ago, for the reader and the lists: "刚刚", "5 分钟前", "3 小时前", "2 天前". */
	public static String timeElapsedText(long ms) {
		if (ms <= 0) return "";
		long minutes = (System.currentTimeMillis() - ms) / 60000;
		if (minutes < 1) return "刚刚";
		if (minutes < 60) return minutes + " 分钟前";
		if (minutes < 24 * 60) return minutes / 60 + " 小时前";
		return minutes / (24 * 60) + " 天前";
	}

	/** Short date for the widgets: the time for today, else month, day and time. */
	public static String dateText(long ms) {
		if (ms <= 0) return "";
		Calendar now = Calendar.getInstance();
		Calendar then = Calendar.getInstance();
		then.setTimeInMillis(ms);
		boolean today = now.get(Calendar.YEAR) == then.get(Calendar.YEAR) && now.get(Calendar.DAY_OF_YEAR) == then.get(Calendar.DAY_OF_YEAR);
		return new SimpleDateFormat(today ? "HH:mm" : "M月d日 HH:mm", Locale.CHINA).format(then.getTime());
	}

	/** The first image of the HTML, "" when it has none. */
	public static String extractImgSrc(String html) {
		ArrayList<String> srcs = extractAll(IMG_SRC, html, 1);
		return srcs.isEmpty() ? "" : srcs.get(0);
	}

	public static ArrayList<String> extractAllImgSrc(String html, int max) {
		return extractAll(IMG_SRC, html, max);
	}

	public static ArrayList<String> extractAllIframeSrc(String html, int max) {
		return extractAll(IFRAME_SRC, html, max);
	}

	private static ArrayList<String> extractAll(Pattern pattern, String html, int max) {
		ArrayList<String> srcs = new ArrayList<String>();
		if (html == null) return srcs;
		Matcher m = pattern.matcher(html);
		while (srcs.size() < max && m.find()) {
			srcs.add(m.group(1));
		}
		return srcs;
	}

	/** The HTML cut at its images: the text before the first, between each, and after the last. */
	public static String[] separateContent(String html) {
		if (html == null) return null;
		return IMG_TAG.split(html, -1);
	}

	/** Empties the cache folder the web view writes to. */
	public static void deleteCache(Context context) {
		deleteContents(context.getCacheDir());
	}

	private static void deleteContents(File dir) {
		File[] files = dir == null ? null : dir.listFiles();
		if (files == null) return;
		for (File f : files) {
			if (f.isDirectory()) deleteContents(f);
			f.delete();
		}
	}
}
