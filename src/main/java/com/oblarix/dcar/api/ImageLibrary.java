/*
 * Lets the user pick an image through an ACTION_GET_CONTENT intent and keeps the result as a
 * Bitmap readable through getImage(). getImage(Context, ...) starts the picker and records the
 * requested size. The host activity must forward its onActivityResult here. That method either
 * takes the cropped bitmap from the "data" extra or decodes the returned URI through saveImage.
 * The context must be an Activity, because it is cast to one to start the picker; it is later used
 * for toasts and the content resolver.
 */
package com.oblarix.dcar.api;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class ImageLibrary implements CallBack {
	private Bitmap image;

	private Context context;
	private int newWidth = 0;
	private int newHeight = 0;

	int quality = 30;

	public Bitmap getImage() {
		return image;
	}

	public void getImage(Context context, Integer quality, int w, int h) {
		this.context = context;
		newWidth = w;
		newHeight = h;
		// A null or zero quality keeps the current value, 30 unless changed by an earlier call.
		if(quality != null && quality != 0){
			this.quality = quality;
		}
		Intent intent;
		// Both sizes non-zero requests a crop with the bitmap returned inline; either size zero
		// gives a plain pick that comes back as a URI. For example, 200x200 sends aspect 1:1,
		// while 300x200 sends aspectX 300 and aspectY 200.
		if (newWidth != 0 && newHeight != 0) {
			intent = new Intent("com.android.camera.action.CROP");
			intent.setType("image/*");
			// This replaces the crop action set in the constructor, so the intent sent is
			// ACTION_GET_CONTENT carrying the crop extras.
			intent.setAction(Intent.ACTION_GET_CONTENT);
			intent.putExtra("crop", "true");
			intent.putExtra("return-data", true);
			if (newWidth != newHeight) {
				intent.putExtra("aspectX", newWidth);
				intent.putExtra("aspectY", newHeight);
			} else {
				intent.putExtra("aspectX", 1);
				intent.putExtra("aspectY", 1);
			}
			intent.putExtra("outputX", newWidth);
			intent.putExtra("outputY", newHeight);
			intent.putExtra("scale", true);
			intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
		} else {
			intent = new Intent();
			intent.setType("image/*");
			intent.setAction(Intent.ACTION_GET_CONTENT);
		}

		((Activity) this.context).startActivityForResult(intent, GET_IMAGE);
	}

	/**
	 * Sets again what getImage set, for a host activity that was recreated while the picker was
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
		if (requestCode == GET_IMAGE) {
			// In crop mode, a result with extras is read as an inline bitmap; one without extras
			// is decoded from its URI like a plain pick.
			if (newWidth != 0 && newHeight != 0) {
				Bundle extras = data.getExtras();
				if (extras != null) {
					// A missing or non-Bitmap "data" extra shows a toast and keeps the previous
					// image.
					Parcelable photo = data.getParcelableExtra("data");
					if (photo instanceof Bitmap) {
						image = (Bitmap) photo;
					} else {
						Toast.makeText(context, "请选择正确的图片类型。", Toast.LENGTH_SHORT).show();
					}
				} else {
					try {
						saveImage(data);
					} catch (IOException e) {
						// an unreadable pick leaves no image, not the one before it
						image = null;
						e.printStackTrace();
					}
				}
			} else {
				try {
					saveImage(data);
				} catch (IOException e) {
					image = null;
					e.printStackTrace();
				}
			}
		}
	}

	private Uri getTempUri() {
		return getTempFile() == null ? null : Uri.fromFile(getTempFile());
	}

	public static boolean isSDcardMounted() {
		return Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED);
	}

	/**
	 * Returns null when external storage is not mounted. Otherwise it creates the folder and an
	 * empty file, only logging if that throws, so the returned file may not exist on disk.
	 */
	private File getTempFile() {
		File file = null;
		if (isSDcardMounted()) {
			file = new File(Environment.getExternalStorageDirectory()
					+ "/dcar/backgroud/", "back.jpg");
			try {
				file.getParentFile().mkdirs();
				file.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return file;
	}

	/**
	 * Decodes in two passes over the same URI. The first reads only the bounds; the second decodes
	 * with a sample size chosen from the pixel count.
	 */
	private void saveImage(Intent data) throws IOException {
		Uri uri = data.getData();
		String fileName = uri.toString();
		ContentResolver cr = context.getContentResolver();
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = 1;
		// 可识别的图片扩展名
		String[] types = {"jpeg", "bmp", "png", "gif", "jpg"};
		int size = 0;
		boolean isImage = false;
		InputStream is_temp = cr.openInputStream(uri);

		options.inJustDecodeBounds = true;
		BitmapFactory.decodeStream(is_temp, null, options);
		options.inJustDecodeBounds = false;

		// The pixel area picks the sample size. A 400x400 image (160000 pixels) is above 256*256
		// but within 512*512, so it decodes at half width and height. Anything above 1024*1024
		// pixels decodes at one eighth.
		size = options.outWidth * options.outHeight;
		if (size <= 256 * 256) {
			options.inSampleSize = 1;
		} else if (size > 256 * 256 && size <= 512 * 512) {
			options.inSampleSize = 2;
		} else if (size > 512 * 512 && size <= 1024 * 1024) {
			options.inSampleSize = 4;
		} else if (size > 1024 * 1024) {
			options.inSampleSize = 8;
		}
		// The bounds pass consumed the first stream, so a second one is opened for the real
		// decode.
		is_temp.close();
		is_temp = null;

		InputStream is = cr.openInputStream(uri);
		// External MediaStore image URIs are decoded directly. Any other URI must end,
		// case-insensitively, in one of the listed extensions; otherwise nothing is decoded, the
		// previous image stays, and a toast is shown.
		if (fileName.startsWith("content://media/external/images/")) {
			isImage = true;
			image = BitmapFactory.decodeStream(is, null, options);
		} else {
			for (String type : types) {
				if (fileName.toLowerCase().endsWith(type)) {
					isImage = true;
					image = BitmapFactory.decodeStream(is, null, options);
					break;
				}
			}
		}

		is.close();

		if (!isImage) {
			Toast.makeText(context, "请选择正确的图片类型。", Toast.LENGTH_SHORT).show();
		}
	}
}
