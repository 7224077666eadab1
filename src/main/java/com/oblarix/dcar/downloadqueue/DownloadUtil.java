/*
 * Lazily created singleton that maps tags to DownloadQueue threads, with a null tag standing for
 * the shared global queue. getQueue creates and starts a non-exiting queue for any tag it has not
 * seen, and addTask puts the task on that queue. Keys are weakly held, so a tag's entry can
 * disappear once the tag is no longer reachable.
 */
package com.oblarix.dcar.downloadqueue;

import java.util.WeakHashMap;

public class DownloadUtil {

	public static final String GLOBAL_QUEUE = "global_queue";

	private static DownloadUtil instance;
	private WeakHashMap<Object, DownloadQueue> downloadTaskMap;

	private DownloadUtil() {
		downloadTaskMap = new WeakHashMap<Object, DownloadQueue>();
	}

	public static DownloadUtil getInstance() {
		if (instance == null) {
			instance = new DownloadUtil();
		}
		return instance;
	}

	public void addGlobalTask(DownloadTask task) {
		addTask(null, task);
	}

	public void addTask(Object tag, DownloadTask task) {
		DownloadQueue queue = getQueue(tag);
		if (queue == null) {
			queue = new DownloadQueue(true);
			downloadTaskMap.put(tag, queue);
		}
		queue.addTask(task);
	}

	private boolean isTagExist(Object tag) {
		if (tag == null) {
			tag = GLOBAL_QUEUE;
		}
		return downloadTaskMap.containsKey(tag);
	}

	private DownloadQueue getQueue(Object tag) {
		if (tag == null) {
			tag = GLOBAL_QUEUE;
		}

		DownloadQueue queue = downloadTaskMap.get(tag);
		if (queue == null) {
			queue = new DownloadQueue(false);
			downloadTaskMap.put(tag, queue);
			queue.start();
		}
		return queue;
	}

	public void cancelGlobalQueue() {
		cancel(null);
	}

	/**
	 * Acts only on tags that already have a queue, so it does not create and start a queue just to
	 * cancel it.
	 */
	public void cancel(Object tag) {
		if (isTagExist(tag)) {
			DownloadQueue queue = getQueue(tag);
			queue.cancel();
		}
	}

}
