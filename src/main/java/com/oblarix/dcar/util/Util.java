/*
 * Three independent static helpers. One converts a unit to pixels through the context's display
 * metrics. One tests a name for characters outside its allowed set. One strips surrogate and
 * control characters from free text.
 */
package com.oblarix.dcar.util;

import android.content.Context;
import android.util.TypedValue;

/**
 * Small helpers for sizes and user-entered text.
 */
public class Util {

	/**
	 * Converts a size in the given unit (TypedValue.COMPLEX_UNIT_DIP and so on) to pixels.
	 */
	public static float getDimension(Context context, int unit, float value) {
		// For example, 10 dip on a density-2.0 screen gives 20.0 pixels.
		return TypedValue.applyDimension(unit, value, context.getResources()
				.getDisplayMetrics());
	}

	/**
	 * Names may hold letters (Chinese included), digits, '_' and spaces. Anything else, such as
	 * punctuation, symbols or emoji, is a special character.
	 */
	public static boolean hasSpecialChars(String str) {
		// null counts as having no special characters, so callers must check for empty input
		// themselves.
		if (str == null) {
			return false;
		}
		for (int i = 0; i < str.length(); i++) {
			char c = str.charAt(i);
			// Checked one UTF-16 unit at a time, so each surrogate half of an emoji fails
			// isLetterOrDigit and counts as special.
			if (!Character.isLetterOrDigit(c) && c != '_' && c != ' ') {
				return true;
			}
		}
		return false;
	}

	/**
	 * Cleans free text before it is sent: drops characters outside the basic multilingual plane
	 * (emoji) and control characters other than line breaks and tabs, then trims. Returns null
	 * for null input or when nothing is left, so the caller's JSON leaves the key out.
	 */
	public static String filter(String str) {
		if (str == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < str.length(); i++) {
			char c = str.charAt(i);
			// Drops every surrogate unit, high or low, which removes all supplementary characters
			// whole.
			if (c >= '\uD800' && c <= '\uDFFF') {
				continue;
			}
			if (Character.isISOControl(c) && c != '\n' && c != '\r' && c != '\t') {
				continue;
			}
			sb.append(c);
		}
		// trim() also removes any spaces, line breaks or tabs left at either end after the loop.
		String result = sb.toString().trim();
		if (result.length() == 0) {
			return null;
		}
		return result;
	}
}
