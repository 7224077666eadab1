/*
 * Delegates to android.util.Base64 with NO_WRAP, so long input stays on one line; for example, the
 * bytes of "Man" give "TWFu".
 */
package com.oblarix.dcar.util;

/**
 * Base64 text of bytes, as the request signature and the image uploads send it.
 */
public class Base64 {

	/**
	 * Standard alphabet with '=' padding and no line breaks.
	 */
	public static String encode(byte[] data) {
		return android.util.Base64.encodeToString(data, android.util.Base64.NO_WRAP);
	}
}
