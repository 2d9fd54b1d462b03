/*
 * Tracks in-flight download tasks in a synchronized list and runs them either on a three-thread
 * pool or on the caller's thread. submit attaches a lifecycle so the task caches its icon before
 * execute and leaves the list when run finishes. runSynchronously does the same steps inline but
 * calls download directly.
 */
package com.seltatro.utils.download;

import com.seltatro.utils.image.cache.ImageLoadManager;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 任务调度器
 * 
 */
public class TaskScheduler {
	private static final String TAG = TaskScheduler.class.getSimpleName();

	private List<DownloadTask> tasks;
	private ExecutorService executor;

	/** 单例引用 */
	static class TaskSchedulerHolder {
		static TaskScheduler INSTANCE = new TaskScheduler();
	}

	public static TaskScheduler getInstance() {
		return TaskSchedulerHolder.INSTANCE;
	}

	public TaskScheduler() {
		// Synchronized because pool threads remove tasks while callers add them and read the
		// count.
		this.tasks = Collections.synchronizedList(new LinkedList<DownloadTask>());

		this.executor = Executors.newFixedThreadPool(3);
	}

	public int getTaskCount() {
		return tasks.size();
	}

	public void submit(final FileDownloadTask task) {
		tasks.add(task);
		task.setLifecycle(new DownloadTask.Lifecycle() {
			@Override
			public void onStart() {
				ImageLoadManager.getInstance().cacheBitmap(task.getIconUrl());
			}

			@Override
			public void onFinish() {
				tasks.remove(task);
			}
		});
		executor.submit(task);
	}

	// 同步执行，不加入线程池
	public void runSynchronously(DownloadTask task) {
		tasks.add(task);
		ImageLoadManager.getInstance().cacheBitmap(task.getIconUrl());
		task.download();
		tasks.remove(task);
	}

	public interface TaskListener {
		void onStart(final DownloadTask task);

		void onFinish(final DownloadTask task);
	}
}
