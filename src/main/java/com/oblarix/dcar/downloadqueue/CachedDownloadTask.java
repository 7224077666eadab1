/*
 * Download task backed by the SD-card bitmap cache. Each finished download is stored there, and a
 * cache lookup when the task is queued or activated can finish it without any network access.
 */
package com.oblarix.dcar.downloadqueue;

import com.oblarix.dcar.util.BitmapCache;

public class CachedDownloadTask extends DownloadTask {

	public CachedDownloadTask(String url) {
		super(url);
	}

	@Override
	protected void onFinished(String url, byte[] data) {
		// 需要缓存下载的结果
		BitmapCache.putBitmapInSD(url, data);
		super.onFinished(url, data);
	}

	@Override
	protected void onAdded() {
		// 尝试通知已缓存的结果，如果未缓存的话则进入开始下载
		if (!notifyCachedResult()) {
			super.onAdded();
		}
	}

	@Override
	public void activate() {
		// 尝试通知已缓存的结果，如果未缓存的话则进入开始下载
		if (!notifyCachedResult()) {
			super.activate();
		}
	}

	/**
	 * 尝试查找缓存，如果缓存存在就通知完成（这个方法将在多个时机调用，确保能最快的知道结果）
	 * 
	 * @return 是否有缓存，以及已经成功通知值得返回值
	 */
	public boolean notifyCachedResult() {
		byte[] cachedData = BitmapCache.getBitmapDataFromSD(getURL());
		boolean finished = cachedData != null;
		// On a hit the task is marked finished, so the queue removes it instead of starting its
		// thread.
		if (finished) {
			notifyFinished(getURL(), cachedData);
			setFinished();
		}
		return finished;
	}

}
