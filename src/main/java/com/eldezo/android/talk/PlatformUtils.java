/*
 * Stateless static helpers: a millisecond interval clock, lenient integer parsing, recursive view
 * lookup, bitmap sample-size choice, HTML escaping, and MD5 hex digests.
 */
package com.eldezo.android.talk;

import android.view.View;
import android.view.ViewGroup;

import java.security.MessageDigest;

public class PlatformUtils {
	/**
	 * Based on nanoTime, so it suits measuring intervals but does not track wall-clock time.
	 */
	public static long clock() {
		return System.nanoTime() / 1000000L;
	}

	/**
	 * Any parse failure, including null input, returns 0, the same result as the input "0".
	 */
	public static int atoi(String value) {
		int result = 0;
		try {
			result = Integer.parseInt(value);
		} catch (Throwable e) {
		}
		return result;
	}

	/**
	 * Finds a view by id, searching all children recursively.
	 */
	public static View findView(View root, int id) {
		if (root == null) {
			return null;
		}

		View view = root.findViewById(id);
		if (view != null) {
			return view;
		} else {
			if (root instanceof ViewGroup) {
				int count = ((ViewGroup) root).getChildCount();
				for (int i = 0; i < count; i++) {
					view = findView(((ViewGroup) root).getChildAt(i), id);
					if (view != null) {
						return view;
					}
				}
			}
		}

		return null;
	}

	/**
	 * Example: 4000x3000 with a request of 1000x750 halves to 2000x1500. The loop doubles to 2
	 * (2000/1 > 1000 and 1500/1 > 750), then stops because 2000/2 = 1000 is not above 1000, so it
	 * returns 2.
	 */
	public static int calculateInSampleSize(int width, int height, int reqWidth, int reqHeight) {
		int inSampleSize = 1;
		if (height > reqHeight || width > reqWidth) {
			final int halfHeight = height / 2;
			final int halfWidth = width / 2;
			// Largest power of two that keeps both halved dimensions above the requested size
			while (halfHeight / inSampleSize > reqHeight && halfWidth / inSampleSize > reqWidth) {
				inSampleSize *= 2;
			}
		}
		return inSampleSize;
	}

	public static String escapeHtml(CharSequence text) {
		StringBuilder out = new StringBuilder();
		withinStyle(out, text, 0, text.length());
		return out.toString();
	}

	private static void withinStyle(StringBuilder out, CharSequence text, int start, int end) {
		for (int i = start; i < end; i++) {
			char c = text.charAt(i);

			if (c == '<') {
				out.append("&lt;");
			} else if (c == '>') {
				out.append("&gt;");
			} else if (c == '&') {
				out.append("&amp;");
			} else if (c > 0x7E || c < ' ') {
				// a character outside the basic plane is one entity, not one per surrogate half
				int code = Character.codePointAt(text, i);
				out.append(("&#" + code) + ";");
				i += Character.charCount(code) - 1;
			} else if (c == ' ') {
				// A run of n spaces becomes n-1 "&nbsp;" followed by one plain space; for example,
				// three spaces give "&nbsp;&nbsp; ".
				while (i + 1 < end && text.charAt(i + 1) == ' ') {
					out.append("&nbsp;");
					i++;
				}
				out.append(' ');
			} else {
				out.append(c);
			}
		}
	}

	/**
	 * Hashes the string's bytes in the platform default charset and returns 32 lowercase hex
	 * digits, or "" if anything throws.
	 */
	public static String md5(String input) {
		String md5 = "";
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			digest.update(input.getBytes());
			byte messageDigest[] = digest.digest();

			// Create Hex String
			StringBuffer hexString = new StringBuffer();
			for (byte element : messageDigest) {
				hexString.append(String.format("%02x", 0xFF & element));
			}
			md5 = hexString.toString();
		} catch (Throwable e) {
		}

		return md5;
	}
}
