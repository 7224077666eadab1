/*
 * Fetches one image off the UI thread, then on the UI thread stores it in the memory cache and, as
 * JPEG, in the SD cache, and sets it as the ImageView background. The URL comes from the
 * constructor; the execute arguments are ignored. A bad URL, an I/O error or a null pointer during
 * the fetch yields null, which leaves the view and both caches untouched.
 */
package com.oblarix.dcar.http;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.widget.ImageView;

import com.oblarix.dcar.util.BitmapCache;
import com.oblarix.dcar.util.Constants;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

@TargetApi(Build.VERSION_CODES.CUPCAKE)
public class ImageDownloadTask extends AsyncTask<String, Integer, Bitmap> {
	private String picUrl;
	private ImageView view;

	public ImageDownloadTask(String url, ImageView view) {
		this.picUrl = url;
		this.view = view;
	}

	@Override
	protected Bitmap doInBackground(String... params) {
		Bitmap bitmap = null;
		try {
			URL url = new URL(picUrl);
			InputStream is = (InputStream) url.getContent();
			if (is == null) {
				return null;
			}
			bitmap = BitmapFactory.decodeStream(is);
			is.close();
		} catch (MalformedURLException e) {
			bitmap = null;
		} catch (IOException e) {
			bitmap = null;
		} catch (NullPointerException e) {
			bitmap = null;
		}
		return bitmap;
	}

	@Override
	protected void onPostExecute(Bitmap result) {
		// Runs on the UI thread, so touching the view here is allowed.
		if (result != null) {
			BitmapCache.putBitmapToMemoryCache(picUrl, result);
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			boolean compressed = result.compress(Bitmap.CompressFormat.JPEG, Constants.DEFAULT_QUALITY, bos);
			// The SD copy is written only if compression succeeded; the memory cache and the view
			// are updated either way.
			if (compressed) {
				BitmapCache.putBitmapInSD(picUrl, bos.toByteArray());
			}
			view.setBackgroundDrawable(new BitmapDrawable(result));
		}
	}

}
