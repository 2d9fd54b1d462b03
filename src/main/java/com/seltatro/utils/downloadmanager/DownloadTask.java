/*
 * Downloads one URL over HTTP into a temp file next to the target and resumes from the temp file's
 * current length. A first request reads Content-Length; a second request asks for the remaining
 * range. When the download is done and not cancelled, the temp file is renamed to the final name.
 * Listeners hear start, throttled progress, completion and cancel. Every failure marks the task
 * cancelled, so the finally block deletes the temp file.
 */
package com.seltatro.utils.downloadmanager;

import android.util.Log;

import com.seltatro.utils.logger.Logger;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownloadTask extends BaseDownloadTask {

	private static final String TEMP_SUFFIX = ".td";
    private static final String logTag = DownloadTask.class.getSimpleName();
	
	private String url;
	private String filename;
	private String tempFilename;
	private long   fileSize;
	
	protected DownloadTask(String url, String folder, String uid) {
		this.url = url;
		this.uid = uid;
		this.progress = 0;
		
		File folderFile = new File(folder);
		if (!folderFile.exists()) {
		    folderFile.mkdirs();
		}
		
		String filename = url.substring(url.lastIndexOf("/"));
		this.filename = folder + filename;
		this.tempFilename = this.filename + TEMP_SUFFIX;
	}
	
	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}
	
	protected String getTempFilename() {
		return tempFilename;
	}
	
	public String getFilename() {
		return filename;
	}

	public long getFileSize() {
		return fileSize;
	}

	public void setFileSize(long fileSize) {
		this.fileSize = fileSize;
	}
	
	@Override
	public int getCount() {
		return 1;
	}

	@Override
	protected boolean execute() {
	    // Always reports true; the outcome is signalled only through the listener and the cancel
	    // flag.
	    download();
        return true;
	}
	
	@Override
	protected void download() {
	    HttpURLConnection conn = null;
        
	    InputStream inputStream = null;
        RandomAccessFile randomAccessFile = null;
        
	    try {
            int BUFFER_SIZE = 1024*4;
            byte[] buf = new byte[BUFFER_SIZE];
            
            long downloadedSize = 0;
            long totalSize = 0;

            randomAccessFile = new RandomAccessFile(getTempFilename(), "rw");
            // The bytes already in the temp file are the resume offset, and the seek below appends
            // new data after them.
            downloadedSize = randomAccessFile.length();
            
            Log.d(logTag, "本地已下载:" + downloadedSize + "byte");
            
            randomAccessFile.seek(downloadedSize);
            
            if (getOnDownloadListener() != null) {
                getOnDownloadListener().onDownloadStart();
            }

            Log.d(logTag, "donwload url:" + getUrl());
            
            URL fileUrl = new URL(getUrl());
            
            conn = (HttpURLConnection) fileUrl.openConnection();
            conn.setConnectTimeout(5 * 1000);
            conn.connect();
            
            // If the header is missing, parseLong(null) throws NumberFormatException, which the
            // general catch turns into a cancel.
            totalSize = Long.parseLong(conn.getHeaderField("Content-Length"));;
            
            // A complete temp file is renamed to the final name without downloading it again.
            if (downloadedSize >= totalSize) {
                randomAccessFile.close();
                new File(getTempFilename()).renameTo(new File(getFilename()));
                if (getOnDownloadListener() != null) {
                    getOnDownloadListener().onDownloadCompletion(getUid());
                }
                return;
            }
            
            Log.d(logTag, "文件总大小:" + totalSize + "byte");
            
            // 重新连接，从已下载位置继续请求
            conn.disconnect();
            conn = (HttpURLConnection) fileUrl.openConnection();
            // The second connection asks only for the remaining bytes; 200 means the server
            // ignored the range and sends the whole file, so the temp file starts over.
            conn.setRequestProperty("RANGE", "bytes=" + downloadedSize + "-");
            
            // 校验是否正确连接
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK && conn.getResponseCode() != HttpURLConnection.HTTP_PARTIAL) {
                Log.e(logTag, "httpURLConnection ResponseCode:" + conn.getResponseCode());
                cancel();
                return;
            }
            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                downloadedSize = 0;
                // Truncating before writing stops a full 200 body from being appended after stale
                // partial bytes.
                randomAccessFile.setLength(0);
            }
            
            inputStream = conn.getInputStream();
            
            int currentCount   = 0;
            int readCount     = 0;
            
            // read returns -1 at end of stream, which ends the loop.
            while ((readCount = inputStream.read(buf, 0, BUFFER_SIZE)) > 0) {
                if (isCancel()) {
                    if (getOnDownloadListener() != null) {
                        getOnDownloadListener().onDownloadCancel(getUid());
                    }
                    break;
                }
                downloadedSize += readCount;
                currentCount   += readCount;
                randomAccessFile.write(buf, 0, readCount);
                // Progress is pushed only after more than 32 KiB have arrived since the last push;
                // for example, 5,000,000 of 10,000,000 bytes gives 50.0.
                if (currentCount > 1024 * 32) {//更新进度缓冲区
                    currentCount = 0;
                    setProgress(downloadedSize * 100.0F / totalSize);
                    
                    if (getOnDownloadListener() != null) {
                        getOnDownloadListener().onDownloadUpdate(this);
                    }
                }
            }

            // Forces a final 100 update, since the last chunk usually falls below the 32 KiB
            // threshold.
            setProgress(100);
            if (getOnDownloadListener() != null) {
                getOnDownloadListener().onDownloadUpdate(this);
            }
            
            randomAccessFile.close();
            
            try {
                Thread.sleep(100);
            }
            catch (InterruptedException e) {
                e.printStackTrace();
            }
            
            // The rename is skipped after a cancel, so the temp file stays for the finally block
            // to delete.
            if (!isCancel()) {
                new File(getTempFilename()).renameTo(new File(getFilename()));
                
                if (getOnDownloadListener() != null) {
                    getOnDownloadListener().onDownloadCompletion(getUid());
                }
            }
        } 
        catch (FileNotFoundException e) {
            Log.e(logTag, "下载文件未找到");
            Logger.e(logTag, e);
            // Marking the task cancelled here makes the finally block remove the temp file and
            // notify the listener, so the next attempt starts from zero bytes.
            cancel();
        } 
        catch (IOException e) {
            Log.e(logTag, "下载文件读写错误");
            Logger.e(logTag, e);
            cancel();
        }
        catch (Exception e) {
            Log.e(logTag, "未知错误");
            Logger.e(logTag, e);
            cancel();
        }
        finally {
            if (conn != null) {
                conn.disconnect();
            }
            if (randomAccessFile != null) {
                try {
                    randomAccessFile.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            // This runs on every exit path, including the early returns, so it also applies to a
            // cancel from a bad response code.
            if (isCancel()) {// 如果当前任务已被取消，则删除下载的临时文件
                File tempFile = new File(getTempFilename());
                tempFile.delete();

                if (getOnDownloadListener() != null) {
                    getOnDownloadListener().onDownloadCancel(getUid());
                }
            }
        }
	}
}
