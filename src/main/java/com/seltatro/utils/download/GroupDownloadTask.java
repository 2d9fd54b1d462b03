/*
 * Downloads a list of files one after another as one job, with progress measured against their
 * combined size. download first connects to each URL to store its Content-Length in the task and
 * add it to a total. It then walks the list: a file whose temp copy already reaches its size is
 * renamed and skipped, and the others are fetched with a Range header from their local length. The
 * per-file tasks only supply URL, paths and size; the group's listener receives every event. Any
 * failure cancels the whole group.
 */
package com.seltatro.utils.download;

import android.util.Log;

import com.seltatro.utils.logger.Logger;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * 多任务下载
 * 
 */
public class GroupDownloadTask extends DownloadTask {
	private static final String TAG = GroupDownloadTask.class.getSimpleName();
	
	List<FileDownloadTask> tasks;

	protected GroupDownloadTask(List<String> urls, List<String> paths, List<String> tags, String tag) {
		this.tag = tag;
		List<FileDownloadTask> tasks = new ArrayList<>();
		for (int i = 0; i < urls.size(); i++) {
			FileDownloadTask task = DownloadManager.createTask(urls.get(i), paths.get(i), tags.get(i));
			// createTask always returns a new object, so this check drops nothing and tasks lines
			// up with urls by index.
			if (task != null) {
				tasks.add(task);
			}
		}
		this.tasks = tasks;
	}

	protected GroupDownloadTask(List<FileDownloadTask> tasks, String tag) {
		this.tag = tag;
		this.tasks = tasks;
	}

	@Override
	public int getTotalCount() {
		return tasks.size();
	}

	@Override
	protected boolean execute() {
		download();
		return true;
	}

	@Override
	protected void download() {
		byte buffer[] = new byte[4096];
		RandomAccessFile out = null;
		InputStream inputstream = null;
		HttpURLConnection httpurlconnection = null;
		int count = 0;
		// 任务总长度与当前文件已下载长度
		long totalSize = 0, sizeNow = 0;
		// 所有文件已下载长度
		long doneSize = 0;
		if (listener != null) {
			listener.onStart();
		}

		// 遍历下载列表用以统计总长度
		for (int i = 0; i < tasks.size(); i++) {
			FileDownloadTask task = tasks.get(i);
			try {
				URL url = new URL(task.getUrl());
				httpurlconnection = (HttpURLConnection) url.openConnection();
				httpurlconnection.setConnectTimeout(5000);
				httpurlconnection.connect();
				task.setFileSize(Long.parseLong(httpurlconnection.getHeaderField("Content-Length")));
				totalSize += task.getFileSize();

			} catch (Exception e) {
				Log.e(TAG, "连接服务器错误", e);
				Logger.e(TAG, e);
				// A failed size probe cancels the group, but the remaining URLs are still probed;
				// the transfer loop then never starts.
				cancel();
			} finally {
				if (httpurlconnection != null) {
					httpurlconnection.disconnect();
				}
			}
		}

		Log.d(TAG, "总任务大小:" + totalSize);

		for (int i = 0; i < tasks.size() && !isCancelled(); i++) {
			FileDownloadTask task = tasks.get(i);
			try {
				out = new RandomAccessFile(task.getTempPath(), "rw");
				sizeNow = out.length();
				// doneSize begins with the bytes already on disk, so resumed files count toward
				// overall progress.
				doneSize += sizeNow;
				Log.d(TAG, "本地已下载:" + sizeNow + "byte");
				out.seek(sizeNow);
				URL url = new URL(task.getUrl());
				// 本地文件已完整时跳过
				long filesize = task.getFileSize();
				// A file completed earlier but not yet renamed is finished here without a request
				// and sends no progress event.
				if (sizeNow >= filesize) {
					out.close();
					new File(task.getTempPath()).renameTo(new File(task.getSavePath()));
					continue;
				}
				Log.d(TAG, "文件总大小:" + filesize + "byte");

				httpurlconnection = (HttpURLConnection) url.openConnection();
				httpurlconnection.setRequestProperty("RANGE", "bytes=" + sizeNow + "-");
				if (httpurlconnection.getResponseCode() == HttpURLConnection.HTTP_OK || httpurlconnection.getResponseCode() == HttpURLConnection.HTTP_PARTIAL) {
					// A plain 200 carries the whole file: the temp file starts over.
					if (httpurlconnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
						// This file's local bytes come back out of doneSize because the body
						// restarts at byte 0.
						doneSize -= sizeNow;
						sizeNow = 0;
						out.setLength(0);
					}
					inputstream = httpurlconnection.getInputStream();
					int sinceReport = 0;
					while ((count = inputstream.read(buffer, 0, 4096)) > 0 && !isCancelled()) {
						// 写入文件
						sizeNow += count;
						doneSize += count;
						// 下载进度
						sinceReport += count;
						out.write(buffer, 0, count);
						if (sinceReport > 32 * 1024) {
							// Two scales at once: with totalSize 3 MB and doneSize 1.5 MB the
							// group reports 50, while a 1 MB file at 256 KB reports 25 on the task
							// passed to onProgress.
							setProgress(doneSize * 100.0f / totalSize);
							task.setProgress(sizeNow * 100.0f / filesize);
							if (listener != null) {
								listener.onProgress(task);
							}
							sinceReport = 0;
						}
					}
					task.setProgress(100f);
					// Only the last index forces the group to 100; if the last file was skipped as
					// already complete, group progress keeps its last computed value.
					if (i == tasks.size() - 1) {
						setProgress(100f);
					}
					if (listener != null) {
						listener.onProgress(task);
					}
					out.close();
					// Renamed only when complete; on cancel the cleanup below deletes the temp
					// paths, while a finished file from an earlier index survives.
					if (!isCancelled()) {
						new File(task.getTempPath()).renameTo(new File(task.getSavePath()));
					}

					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				} else {
					Log.e(TAG, "httpURLConnection ResponseCode:" + httpurlconnection.getResponseCode() + " url:"
							+ httpurlconnection.getURL());
					cancel();
				}
			} catch (FileNotFoundException e) {
				Log.e(TAG, "下载文件未找到");
				Logger.e(TAG, e);
				cancel();
			} catch (IOException e) {
				Log.e(TAG, "下载文件读写错误");
				Logger.e(TAG, e);
				cancel();
			} catch (Exception e) {
				Log.e(TAG, "未知错误");
				Logger.e(TAG, e);
				cancel();
			} finally {
				if (httpurlconnection != null) {
					httpurlconnection.disconnect();
				}
				if (out != null) {
					try {
						out.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				// Leaves the list as soon as a failure or cancel is flagged, so later files are
				// not attempted.
				if (isCancelled()) {
					break;
				}
			}
		}

		if (isCancelled()) {
			// Deletes each task's temp path, even for files never started, then sends one onError
			// for the group.
			for (FileDownloadTask task : tasks) {
				File tempFile = new File(task.getTempPath());
				tempFile.delete();
			}
			if (listener != null) {
				listener.onError(tag);
			}
		} else {
			// onComplete goes out only when no probe or transfer flagged a cancel.
			if (listener != null) {
				listener.onComplete(tag);
			}
		}
	}
}
