/*
 * takePicture stores the target size and the host activity, then launches the camera with
 * CAPTURE_IMAGE. The host passes the result to onActivityResult, which reads the bitmap, crops it
 * when both sizes are set and keeps it for getImage(). context must be an Activity and also shows
 * the failure toast. After the host is recreated, restore() must run before the result arrives.
 */
package com.oblarix.dcar.api;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.widget.Toast;

/**
 * Takes a photo with the camera app, beside ImageLibrary for the gallery. The host activity must
 * forward its CAPTURE_IMAGE result here, and the bitmap is then read with getImage().
 * The camera returns its picture in the "data" extra. When both sizes are nonzero the picture is
 * cut to that aspect around its centre and scaled to that size here, so no cropper app is needed.
 */
public class CameraLibrary implements CallBack {
	/**
	 * Null until a capture succeeds; each later capture replaces it.
	 */
	private Bitmap image;

	private Context context;
	/**
	 * A 0 in either size means the camera's picture is kept as it is.
	 */
	private int newWidth = 0;
	private int newHeight = 0;

	public Bitmap getImage() {
		return image;
	}

	/**
	 * quality is accepted like ImageLibrary's; the uploads compress the bitmap themselves.
	 */
	public void takePicture(Context context, Integer quality, int w, int h) {
		this.context = context;
		newWidth = w;
		newHeight = h;
		// No output URI is given, so the camera returns its picture as a bitmap in the "data"
		// extra.
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		((Activity) this.context).startActivityForResult(intent, CAPTURE_IMAGE);
	}

	/**
	 * Sets again what takePicture set, for a host activity that was recreated while the camera was
	 * open.
	 */
	public void restore(Context context, int w, int h) {
		this.context = context;
		newWidth = w;
		newHeight = h;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled or empty result leaves the current image unchanged.
		if (resultCode != Activity.RESULT_OK)
			return;
		if (data == null)
			return;
		// Other request codes are ignored, so a host can forward all its results here.
		if (requestCode == CAPTURE_IMAGE) {
			Parcelable photo = data.getParcelableExtra("data");
			if (photo instanceof Bitmap) {
				if (newWidth != 0 && newHeight != 0) {
					image = crop((Bitmap) photo, newWidth, newHeight);
				} else {
					image = (Bitmap) photo;
				}
			} else {
				Toast.makeText(context, "拍照失败，请重试。", Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Cuts the largest centred part with the aspect w:h, then scales it to w x h. A 400x300
	 * picture cropped to 120x120 keeps its middle 300x300 square.
	 */
	private static Bitmap crop(Bitmap src, int w, int h) {
		int srcW = src.getWidth();
		int srcH = src.getHeight();
		int cutW = srcW;
		// Keeps the full width first and derives the height. For 400x300 cropped to 120x120, cutH
		// is 400, which is too tall, so cutH becomes 300 and cutW 300. Integer division rounds
		// down.
		int cutH = srcW * h / w;
		if (cutH > srcH) {
			cutH = srcH;
			cutW = srcH * w / h;
		}
		// The offsets centre the cut; (400 - 300) / 2 = 50 drops 50 columns on each side.
		Bitmap cut = Bitmap.createBitmap(src, (srcW - cutW) / 2, (srcH - cutH) / 2, cutW, cutH);
		// Filtering smooths the scaled result; the caller has already made sure w and h are
		// nonzero.
		return Bitmap.createScaledBitmap(cut, w, h, true);
	}
}
