/*
 * Downloads one URL into a temp file beside the target and renames it to the final name once
 * complete, resuming from whatever the temp file already holds. download first connects to read
 * Content-Length and skips the transfer when the local bytes already cover it. Otherwise it
 * reconnects with a Range header and streams the body in 4 KB chunks. Progress and completion go
 * to the listener; any failure or cancel deletes the temp file and reports onError.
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

/**
 * 下载任务
 * 
 */
public class FileDownloadTask extends DownloadTask {
	private static final String TAG = FileDownloadTask.class.getSimpleName();

	private static final String TEMP_SUFFIX = ".td";

	/** 下载地址 */
	private String url;

	private String savePath;
	private String tempPath;

	private long fileSize;

	protected FileDownloadTask(String url, String saveDir, String tag) {
		this.url = url;
		this.tag = tag;
		this.progress = 0.0f;
		File file = new File(saveDir);
		if (!file.exists()) {
			file.mkdirs();
		}

		// The name keeps the URL's last slash, so saveDir needs no trailing separator: saveDir
		// /sdcard/app and a URL ending in /a.apk give /sdcard/app/a.apk, with temp file
		// /sdcard/app/a.apk.td.
		this.savePath = saveDir + url.substring(url.lastIndexOf("/"));
		this.tempPath = savePath + TEMP_SUFFIX;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	protected String getTempPath() {
		return tempPath;
	}

	public String getSavePath() {
		return savePath;
	}

	public long getFileSize() {
		return fileSize;
	}

	public void setFileSize(long fileSize) {
		this.fileSize = fileSize;
	}

	@Override
	public int getTotalCount() {
		return 1;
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
		long downloadedSize = 0;
		try {
			out = new RandomAccessFile(getTempPath(), "rw");
			// The length of an existing temp file is the resume point; a new file gives 0.
			downloadedSize = out.length();
			Log.d(TAG, "本地已下载:" + downloadedSize + "byte");
			out.seek(downloadedSize);

			if (listener != null) {
				listener.onStart();
			}
			Log.d(TAG, "donwload url:" + url);
			URL u = new URL(url);
			httpurlconnection = (HttpURLConnection) u.openConnection();
			httpurlconnection.setConnectTimeout(5000);
			httpurlconnection.connect();

			// A missing Content-Length header makes parseLong throw, which the generic catch turns
			// into a cancel.
			long fileSize = Long.parseLong(httpurlconnection.getHeaderField("Content-Length"));
			// 本地文件已完整时不再下载
			if (downloadedSize >= fileSize) {
				out.close();
				new File(getTempPath()).renameTo(new File(getSavePath()));
				if (listener != null) {
					listener.onComplete(tag);
				}
				return;
			}
			Log.d(TAG, "文件总大小:" + fileSize + "byte");

			// The first connection only learns the size; the ranged request needs a fresh
			// connection because headers cannot be set after connect.
			httpurlconnection.disconnect();
			httpurlconnection = (HttpURLConnection) u.openConnection();
			// Asks only for the missing tail. A plain 200 reply carries the whole file, so the
			// temp file is then started over instead of appended to.
			httpurlconnection.setRequestProperty("RANGE", "bytes=" + downloadedSize + "-");
			if (httpurlconnection.getResponseCode() == HttpURLConnection.HTTP_OK || httpurlconnection.getResponseCode() == HttpURLConnection.HTTP_PARTIAL) {
				if (httpurlconnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
					downloadedSize = 0;
					out.setLength(0);
				}
				inputstream = httpurlconnection.getInputStream();
				int sinceReport = 0;

				while ((count = inputstream.read(buffer, 0, 4096)) > 0) {
					if (!isCancelled()) {
						// 写入文件
						downloadedSize += count;

						sinceReport += count;
						out.write(buffer, 0, count);
						// Reports roughly every 32 KB instead of every chunk: with 4 KB reads it
						// fires once 36 KB have built up. For a 1 MB file with 512 KB already
						// local, the first report after resuming gives (524288+36864)*100/1048576
						// ≈ 53.5.
						if (sinceReport > 32 * 1024) {
							setProgress(downloadedSize * 100.0f / fileSize);
							if (listener != null) {
								listener.onProgress(FileDownloadTask.this);
							}
							sinceReport = 0;
						}
					} else {
						if (listener != null) {
							listener.onError(tag);
						}
						break;
					}
				}
				setProgress(100.0f);
				if (listener != null) {
					listener.onProgress(FileDownloadTask.this);
				}
				out.close();
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				// The rename happens only for an uncancelled run; a cancelled temp file is deleted
				// in finally instead.
				if (!isCancelled()) {
					new File(getTempPath()).renameTo(new File(getSavePath()));
					if (listener != null) {
						listener.onComplete(tag);
					}
				}
			} else {
				Log.e(TAG, "httpURLConnection ResponseCode:" + httpurlconnection.getResponseCode());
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
			// Every failure path above calls cancel, so this one check covers both errors and user
			// cancels.
			if (isCancelled()) {
				File tempFile = new File(getTempPath());
				tempFile.delete();
				if (listener != null) {
					listener.onError(tag);
				}
			}
		}
	}
}
