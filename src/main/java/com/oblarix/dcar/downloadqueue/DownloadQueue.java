/*
 * Control thread that runs queued DownloadTask threads, at most six at a time. Every 100 ms it
 * snapshots the task list, counts running tasks, removes finished ones, and starts waiting ones in
 * any free slots. addTask may be called from other threads and runs the task's onAdded hook right
 * after queueing. cancel stops the loop and disconnects running tasks.
 */
package com.oblarix.dcar.downloadqueue;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class DownloadQueue extends Thread {

	private static final int MAX_DOWNLOAD_CONCURRENT = 6;
	private static final int LOOP_TICK = 100; // 毫秒
	/**
	 * addTask drops new tasks once 128 are held, counting both running and waiting ones.
	 */
	private static final int MAX_DOWNLOAD_TASK_QUEUE = 128;
	protected static final int CONTROL_THREAD_PRIORITY = Thread.MIN_PRIORITY;

	private boolean exitWhenEmpty = false;

	private volatile boolean running = true;

	/** Callers add tasks while the control thread removes finished ones, so it is thread-safe. */
	private List<DownloadTask> mTaskQueue;

	public DownloadQueue(boolean exitWhenEmpty) {
		mTaskQueue = new CopyOnWriteArrayList<DownloadTask>();
		this.exitWhenEmpty = exitWhenEmpty;
	}
	
	public DownloadQueue() {
		this(false);
	}

	@Override
	public void run() {
		while (running) {
			// Iterating a snapshot lets other threads add tasks while this loop removes finished
			// ones.
			DownloadTask[] tasks = mTaskQueue
					.toArray(new DownloadTask[mTaskQueue.size()]);
			int i;
			DownloadTask task;

			ArrayList<DownloadTask> freeTasks = new ArrayList<DownloadTask>();
			int aliveCount = 0; // 当前活跃的工作线程数

			for (i = 0; i < tasks.length; ++i) {
				task = tasks[i];
				if (task.isAlive()) {
					++aliveCount;
				} else if (task.isFinished()) {
					mTaskQueue.remove(task);
				} else {
					freeTasks.add(task);
				}
			}

			// With exitWhenEmpty set, the thread ends on the first tick that finds nothing running
			// and nothing waiting.
			if (aliveCount == 0 && freeTasks.size() == 0 && exitWhenEmpty) {
				break; // 任务列表空了就退出
			} else if (aliveCount < MAX_DOWNLOAD_CONCURRENT
					&& freeTasks.size() > 0) {
				// 新建工作线程
				int newTaskCount = MAX_DOWNLOAD_CONCURRENT - aliveCount;
				if (newTaskCount >= freeTasks.size()) {
					// 如果剩余的工作位可以容纳全部的等待工作则直接开始
					newTaskCount = freeTasks.size();
				}

				for (i = 0; i < newTaskCount; ++i) {
					freeTasks.get(i).activate();
				}
			}

			loopSleep();
		}
	}

	private void loopSleep() {
		try {
			Thread.sleep(LOOP_TICK);
		} catch (Exception e) {
		}
	}

	@Override
	public synchronized void start() {
		setPriority(CONTROL_THREAD_PRIORITY);
		super.start();
	}
	
	/**
	 * Ends the loop after the current tick and disconnects only tasks whose threads are alive;
	 * waiting tasks are left unstarted.
	 */
	public void cancel() {
		running = false;
		for (DownloadTask task : mTaskQueue) {
			if (task.isAlive()) {
				task.cancel();
			}
		}
	}

	public void addTask(DownloadTask task) {
		if (task == null || mTaskQueue.size() >= MAX_DOWNLOAD_TASK_QUEUE) {
			return;
		}
		mTaskQueue.add(task);
		task.onAdded();
	}

	public boolean hasTask(String url) {
		for (DownloadTask task : mTaskQueue) {
			if (task.getURL().equals(url)) {
				return true;
			}
		}
		return false;
	}

}
