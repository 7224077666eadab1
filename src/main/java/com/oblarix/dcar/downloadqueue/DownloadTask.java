/*
 * Thread that downloads one URL over HttpURLConnection and reports the bytes, or the exception, to
 * its listeners. run marks the task finished after success or failure. activate starts the thread
 * only while the task is unfinished. onFinished and onAdded are hooks that subclasses override to
 * add caching.
 */
package com.oblarix.dcar.downloadqueue;

import com.oblarix.dcar.http.HttpApiImpl;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

public class DownloadTask extends Thread {

	protected static final int DOWNLOAD_THREAD_PRIORITY = 5;

	protected ArrayList<DownloadListener> mListeners = new ArrayList<DownloadListener>();
	private String mUrl = null;

	private HttpURLConnection connection = null;
	private boolean mFinished = false;

	public DownloadTask(String url) {
		this.mUrl = url;
	}

	public void addListener(DownloadListener listener) {
		// Listeners added after completion are ignored, because notification has already happened.
		if (isFinished() || listener == null) {
			return;
		}
		mListeners.add(listener);
	}

	public String getURL() {
		return mUrl;
	}

	public void run() {

		if (!isFinished()) {
			byte[] data;
			try {
				connection = (HttpURLConnection) new URL(mUrl).openConnection();
				HttpApiImpl httpApiImpl = new HttpApiImpl();
				data = httpApiImpl.download(connection);
				connection.disconnect();
				connection = null;
				// Runs on the download thread, so listeners are called off the UI thread.
				onFinished(mUrl, data);
			} catch (Exception e) {
				notifyError(mUrl, e);
			}
			// Set after either outcome, so the queue removes failed tasks as well and does not
			// retry them.
			mFinished = true;
		}

	}

	protected void onFinished(String url, byte[] data) {
		notifyFinished(mUrl, data);
	}

	protected void notifyFinished(String url, byte[] data) {
		for (DownloadListener listener : mListeners) {
			listener.onFinish(url, data);
		}
	}

	private void notifyError(String url, Exception e) {
		for (DownloadListener listener : mListeners) {
			listener.onError(url, e);
		}
	}

	protected void onAdded() {

	}

	/**
	 * A Thread can be started only once; the isFinished guard keeps a task already completed from
	 * cache from starting.
	 */
	public void activate() {
		if (!isFinished()) {
			setPriority(DOWNLOAD_THREAD_PRIORITY);
			start();
		}
	}
	
	public void cancel() {
		// read once: the download thread may clear the field between a check and a use
		HttpURLConnection connection = this.connection;
		if (connection != null) {
			connection.disconnect();
		}
	}

	public interface DownloadListener {
		/**
		 * 当下载完成时调用的方法
		 * 
		 * @param url
		 * @param data
		 *            下载的内容
		 */
		void onFinish(String url, byte[] data);

		/**
		 * 当下载是遇到异常时调用的方法
		 * 
		 * @param url
		 * @param e
		 *            遇到的异常
		 */
		void onError(String url, Exception e);
	}

	public boolean isFinished() {
		return mFinished;
	}

	public void setFinished() {
		this.mFinished = true;
	}

}
