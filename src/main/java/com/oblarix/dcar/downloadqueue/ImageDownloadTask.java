/*
 * Cached download task for images. It checks the in-memory bitmap cache before the SD cache and
 * the network, and it hands listeners a decoded Bitmap. Its DownloadListener decodes the
 * downloaded or SD-cached bytes, stores the bitmap in memory, and passes it on, so later tasks for
 * the same URL can finish from memory.
 */
package com.oblarix.dcar.downloadqueue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.oblarix.dcar.util.BitmapCache;

public class ImageDownloadTask extends CachedDownloadTask {

	public ImageDownloadTask(String url) {
		super(url);
	}

	@Override
	protected void onFinished(String url, byte[] data) {
		// 需要缓存下载的结果
		super.onFinished(url, data);
	}

	@Override
	protected void onAdded() {
		super.onAdded();
	}

	@Override
	public boolean notifyCachedResult() {
		Bitmap img = BitmapCache.getBitmapFromMemoryCache(getURL());
		boolean finished = img != null;
		if (finished) {
			// A memory hit calls only the Bitmap overload, which skips any listener that is not an
			// ImageDownloadTask.DownloadListener.
			notifyFinished(getURL(), img);
			setFinished();
		} else {
			finished = super.notifyCachedResult();
		}
		return finished;
	}

	@Override
	@Deprecated
	public void addListener(DownloadTask.DownloadListener listener) {
		// Any other listener type throws here; a null listener throws NullPointerException from
		// getClass.
		if (!(listener instanceof ImageDownloadTask.DownloadListener)) {
			throw new IllegalArgumentException(String.format(
					"%s object excepcted, but %s object received",
					ImageDownloadTask.DownloadListener.class,
					listener.getClass()));
		}
		addListener((ImageDownloadTask.DownloadListener) listener);
	}

	public void addListener(ImageDownloadTask.DownloadListener listener) {
		super.addListener(listener);
	}

	protected void notifyFinished(String url, Bitmap img) {
		for (DownloadTask.DownloadListener listener : mListeners) {
			if (listener instanceof ImageDownloadTask.DownloadListener) {
				((ImageDownloadTask.DownloadListener) listener)
						.onFinish(url, img);
			}
		}
	}

	public static abstract class DownloadListener implements
			DownloadTask.DownloadListener {
		@Override
		public void onFinish(String url, byte[] data) {
			// Bytes that fail to decode give a null bitmap and delete that URL's SD copy, so the
			// data is fetched again next time. The null is still passed to putBitmapToMemoryCache
			// and to onFinish.
			Bitmap img = BitmapFactory.decodeByteArray(data, 0, data.length);
			if (img == null) {
				BitmapCache.removeBitmapFromSD(url);
			}
			BitmapCache.putBitmapToMemoryCache(url, img);
			onFinish(url, img);
		}

		/**
		 * 当下载完成时调用的方法
		 * 
		 * @param url
		 * @param img
		 *            下载的图片
		 */
		public abstract void onFinish(String url, Bitmap img);
	}

}
