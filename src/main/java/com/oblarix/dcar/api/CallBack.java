/*
 * Shared image request codes plus a hook for passing activity results onward.
 */
package com.oblarix.dcar.api;

import android.content.Intent;

public interface CallBack {
	public static final int CAPTURE_IMAGE = 1;
	public static final int GET_IMAGE = 2;
	public static final int CROP_IMAGE = 3;
	public void onActivityResult(int requestCode, int resultCode, Intent data);
}
