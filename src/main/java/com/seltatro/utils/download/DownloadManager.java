/*
 * Offers static factories that build single-file and group download tasks, plus a shared instance
 * created lazily through the holder class. createGroupTask repeats one save directory and one tag
 * for every URL and delegates to createGroupTaskWithPaths. That method checks that the three lists
 * line up before building the group, and createGroupTaskFromTasks wraps tasks that already exist.
 */
package com.seltatro.utils.download;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 下载管理器
 * 
 */
public class DownloadManager {
	private static final String TAG = DownloadManager.class.getSimpleName();

	private LinkedList<FileDownloadTask> tasks;
	private ExecutorService executor;

	/** 单例引用 */
	static class DownloadManagerHolder {
		/**
		 * Built the first time getInstance touches the holder class; JVM class initialization
		 * guarantees this happens once.
		 */
		static DownloadManager INSTANCE = new DownloadManager();
	}

	public static DownloadManager getInstance() {
		return DownloadManagerHolder.INSTANCE;
	}

	public DownloadManager() {
		this.tasks = new LinkedList<>();
		this.executor = Executors.newFixedThreadPool(2);
	}

	/**
	 * 创建单个下载任务
	 * 
	 * @param url
	 *            下载地址
	 * @param saveDir
	 *            存储目录
	 * @param tag
	 *            任务唯一标识
	 * @return 下载任务
	 */
	public static FileDownloadTask createTask(String url, String saveDir, String tag) {
		return new FileDownloadTask(url, saveDir, tag);
	}
	
	/** 创建批量下载任务
	 */
	public static GroupDownloadTask createGroupTask(List<String> urls, String savePath, String tag) {
		List<String> paths = new ArrayList<>();
		List<String> tags = new ArrayList<>();
		// Each URL gets the group's own tag as its per-file tag, so three URLs yield three copies
		// of savePath and three of tag.
		for (int i = 0; i < urls.size(); i++) {
			paths.add(savePath);
			tags.add(tag);
		}
		return createGroupTaskWithPaths(urls, paths, tags, tag);
	}

	/** 创建批量下载任务 
	 * @param tasks 单个下载任务
	 * @param tag 批量任务标识符
	 */
	public static GroupDownloadTask createGroupTaskFromTasks(List<FileDownloadTask> tasks, String tag) {
		return new GroupDownloadTask(tasks, tag);
	}

	/** 创建批量下载任务 
	 * @param urls 下载地址列表
	 * @param savePaths 存储路径列表
	 * @param tags 单个任务标识列表
	 * @param tag 批量下载任务标识
	 */
	public static GroupDownloadTask createGroupTaskWithPaths(List<String> urls, List<String> savePaths, List<String> tags,
			String tag) {
		// A shorter list would make the group constructor index past its end, so mismatched sizes
		// are rejected here.
		if (urls.size() != savePaths.size() || urls.size() != tags.size()) {
			throw new IllegalStateException("urls、uids、paths must the same length!");
		}

		return new GroupDownloadTask(urls, savePaths, tags, tag);
	}


	
}
