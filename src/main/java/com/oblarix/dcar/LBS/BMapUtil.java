/*
 * The single helper renders a view that is not attached to any window. It measures the view
 * without bounds, lays it out at that size and draws it onto a canvas backed by a new ARGB_8888
 * bitmap.
 */
package com.oblarix.dcar.LBS;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.View.MeasureSpec;

/**
 * Map helpers.
 */
public class BMapUtil {

	/**
	 * Draws a view that is not on screen (such as the map's popup bubble) into a bitmap at its
	 * natural size. The view is measured and laid out here, so its content must be set first.
	 */
	public static Bitmap getBitmapFromView(View view) {
		// UNSPECIFIED on both axes lets the view take whatever size its content asks for, ignoring
		// any layout params.
		view.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
		// A bitmap needs at least one pixel each way, even for a view that measures empty.
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getMeasuredWidth()),
				Math.max(1, view.getMeasuredHeight()), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		// draw() needs the bounds that layout() gave the view; the returned bitmap belongs to the
		// caller.
		view.draw(canvas);
		return bitmap;
	}
}
