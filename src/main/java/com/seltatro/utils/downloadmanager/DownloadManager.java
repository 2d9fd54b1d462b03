/*
 * Tracks download tasks from the moment they start until they end, and runs them either on a
 * three-thread pool (asyncStart) or on the caller's thread (start). In both paths the task's icon
 * is cached before downloading and the task is removed from the list afterwards. The async path
 * does this through the task's Future hooks, which run on the pool thread.
 */
package com.seltatro.utils.downloadmanager;

import com.seltatro.utils.downloadmanager.cache.IconBitmapHelper;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class DownloadManager {

	static class DownloadManagerHolder {
		static DownloadManager instance = new DownloadManager();
	}

	public static DownloadManager getInstance() {
		return DownloadManagerHolder.instance;
	}
	
	private static final String logTag = DownloadManager.class.getSimpleName();
	
	private List<BaseDownloadTask> tasks;
	
	private ExecutorService executor;

	public DownloadManager() {
		// Synchronized because pool threads remove tasks while callers add them.
		tasks = Collections.synchronizedList(new LinkedList<BaseDownloadTask>());
		executor = Executors.newFixedThreadPool(3);
	}
	
	/**
	 * Counts tasks that have started and not yet finished, not files; a multi-file task counts
	 * once.
	 */
	public int getCount() {
		return tasks.size();
	}

	/**
	 * The Future is installed before submit, so run() sees it and fires both hooks on the worker
	 * thread.
	 */
	public void asyncStart(final DownloadTask task) {
		tasks.add(task);
		
		task.setFuture(new BaseDownloadTask.Future() {
            
            @Override
            public void onComplete() {
                tasks.remove(task);
            }
            
            @Override
            public void onBegin() {
                IconBitmapHelper.getInstance().cacheIcon(task.getIconUrl());
            }
        });
		
		executor.submit(task);
	}
	
	public void start(BaseDownloadTask task) {
		tasks.add(task);
		IconBitmapHelper.getInstance().cacheIcon(task.getIconUrl());
        
		// Calls download directly instead of run, so no Future hooks fire. If download throws, the
		// removal below is skipped and the task stays counted.
		task.download();
		
		tasks.remove(task);
	}
	
	public interface Callback {
		
		void onAddTask(BaseDownloadTask task);
		
		void onEndTask(BaseDownloadTask task);
	
	}
	
}
