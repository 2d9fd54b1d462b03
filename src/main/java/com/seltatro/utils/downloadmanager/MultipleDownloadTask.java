/*
 * Downloads a list of files one after another as a single job, reporting job and per-file progress
 * to the download listener. download first asks each URL for its Content-Length to sum a total
 * size. It then fetches each file into its temp file, resuming from the temp file's current
 * length, and renames the temp file to the final name when it is complete. Any failure calls
 * cancel, which stops the remaining tasks. A cancelled job deletes the temp files and reports
 * onDownloadCancel; otherwise it reports onDownloadCompletion.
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
import java.util.ArrayList;
import java.util.List;

/**
 * 多文件下载任务
 */
public class MultipleDownloadTask extends BaseDownloadTask {

    private final static String TAG = MultipleDownloadTask.class.getSimpleName();

    /**
     * Both passes of download walk this list by index, in order, and getCount reports its size.
     */
    List<DownloadTask> tasks;

    /**
     * Builds one DownloadTask per URL, taking the folder and uid at the same index. A null from
     * the factory is dropped, so getCount can be smaller than urls.size().
     */
    protected MultipleDownloadTask(List<String> urls, List<String> folders, List<String> uids, String uid) {
        this.uid = uid;
        List<DownloadTask> result = new ArrayList<>();
        // The folders and uids lists must be at least as long as urls, or get(i)
        // throws.
        for (int i = 0;i < urls.size();i++){
            DownloadTask task = DownloadFactory.create(urls.get(i), folders.get(i), uids.get(i));
            if(task != null){
                result.add(task);
            }
        }
        this.tasks = result;
    }

    /**
     * The given list is stored as is, not copied.
     */
    protected MultipleDownloadTask(List<DownloadTask> tasks, String uid) {
        this.uid = uid;
        this.tasks = tasks;
    }

    @Override
    public int getCount() {
        return tasks.size();
    }

    @Override
    protected boolean execute() {

        // Runs the whole job on the calling thread and returns true even when the job ends
        // cancelled; the outcome reaches the caller only through the listener.
        download();

        return true;
    }

    @Override
    protected void download() {
        long totalSize = 0;

        // One buffer is reused for every chunk of every task.
        final byte[] buffer = new byte[4096];

        if(getOnDownloadListener() != null){
            getOnDownloadListener().onDownloadStart();
        }


        // 获取任务总大小
        for(int index = 0;index < tasks.size();index++){

            DownloadTask task = tasks.get(index);

            HttpURLConnection connection = null;
            try {
                URL url = new URL(task.getUrl());
                connection = (HttpURLConnection) url.openConnection();
                connection.setConnectTimeout(5*1000);
                connection.connect();
                // The size comes from Content-Length; if the header is absent, parseLong throws.
                task.setFileSize(Long.parseLong(connection.getHeaderField("Content-Length")));
                totalSize += task.getFileSize();
            } catch (Exception e) {
                // A task whose size request fails cancels the whole download.
                e.printStackTrace();
                cancel();
            }finally {
                if(connection != null){
                    connection.disconnect();
                }
            }
        }

        Log.d(TAG, "总任务大小:" + totalSize);

        // 真正下载
        long totalDownloaded = 0;

        // Skips every task once cancel has been called, including by a failed size request in the
        // first pass.
        for(int index = 0;index < tasks.size() && !isCancel();index++){

            DownloadTask task = tasks.get(index);

            HttpURLConnection connection = null;
            RandomAccessFile rfile = null;

            try {
                rfile = new RandomAccessFile(task.getTempFilename(), "rw");

                // Bytes already on disk from an earlier run count toward both this file and the
                // job total, so resumed progress does not restart at zero.
                long downloadedSize = rfile.length();
                totalDownloaded += downloadedSize;
                Log.d(TAG, "本地已下载:" + downloadedSize + "byte");

                // Writing continues after the existing bytes, and the Range header asks the server
                // for the rest from that same offset.
                rfile.seek(downloadedSize);

                URL url = new URL(task.getUrl());

                long startPoint = downloadedSize;
                long fileSize = task.getFileSize();

                // A temp file that is already as long as fileSize is only renamed, with no request
                // and no progress update.
                if(startPoint < fileSize){

                    Log.d(TAG, "文件总大小:" + fileSize + "byte");

                    connection = (HttpURLConnection) url.openConnection();

                    connection.setRequestProperty("RANGE", "bytes=" + startPoint + "-");

                    // Both 200 and 206 are accepted; a full body sent in answer to a range
                    // request starts the temp file over.
                    if (connection.getResponseCode() == HttpURLConnection.HTTP_OK
                            || connection.getResponseCode() == HttpURLConnection.HTTP_PARTIAL ) {
                        if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                            // The server sent the whole file, so the bytes counted from disk are
                            // taken back out of the total and the file is truncated before writing
                            // from offset zero.
                            totalDownloaded -= downloadedSize;
                            downloadedSize = 0;
                            rfile.setLength(0);
                        }

                        InputStream inputStream = connection.getInputStream();

                        // 每下载超过32KB刷新一次进度
                        int sinceReport = 0;
                        while(true){
                            int len = inputStream.read(buffer, 0, 4096);
                            if(len > 0){

                                // Checked after each read, so on cancel the chunk just read is
                                // never written.
                                if(isCancel()) break;

                                downloadedSize += len;
                                totalDownloaded += len;
                                sinceReport += len;

                                rfile.write(buffer, 0, len);
                                if(sinceReport > 32*1024){
                                    sinceReport = 0;
                                    // Job progress is measured against the sum from the first
                                    // pass; for example, 50,000 of 200,000 bytes gives 25.0.
                                    // Per-file progress uses the same formula against this file's
                                    // Content-Length.
                                    float fProgress = (float)totalDownloaded*100/(float)totalSize;
                                    setProgress(fProgress);

                                    float subProgress = (float)downloadedSize*100/(float)fileSize;
                                    task.setProgress(subProgress);

                                    if(getOnDownloadListener() != null){
                                        getOnDownloadListener().onDownloadUpdate(task);
                                    }
                                }
                            }else {
                                break;
                            }
                        }
                        task.setProgress(100);
                        // Only the last task sets the job to 100, because earlier tasks end
                        // partway through the total.
                        if(index == tasks.size()-1){
                            setProgress(100);
                        }
                        if(getOnDownloadListener() != null){
                            getOnDownloadListener().onDownloadUpdate(task);
                        }

                        rfile.close();

                        // The temp file becomes the final file only after it is closed, and only
                        // when the read was not cancelled.
                        if(!isCancel()){
                            new File(task.getTempFilename()).renameTo(new File(task.getFilename()));
                        }

                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    } else {
                        Log.e(TAG, "httpURLConnection ResponseCode:" + connection.getResponseCode() + " url:"+connection.getURL());
                        // Any other status cancels the job, which ends this loop and skips every
                        // later task.
                        cancel();
                    }
                }else {
                    // Nothing is left to fetch, and the file is closed before the rename, as on
                    // the download path.
                    rfile.close();
                    new File(task.getTempFilename()).renameTo(new File(task.getFilename()));
                }

            } catch (FileNotFoundException e) {
                // The three handlers differ only in the message they log; each one cancels the
                // job.
                Log.e(TAG, "下载文件未找到");
                Logger.e(TAG, e);
                cancel();
            } catch (IOException e) {
                Log.e(TAG, "下载文件读写错误");
                Logger.e(TAG, e);
                cancel();
            } catch (Exception e){
                Log.e(TAG, "未知错误");
                Logger.e(TAG, e);
                cancel();
            } finally {
                if(connection != null){
                    connection.disconnect();
                }
                if(rfile != null){
                    try {
                        // This covers paths that threw before the earlier close, and closing an
                        // already closed file has no effect.
                        rfile.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                if(isCancel()) break;
            }
        }


        if(isCancel()){
            for(DownloadTask task :tasks){
                // Files already renamed have no temp file left, so their final files stay and only
                // unfinished temp files are removed.
                new File(task.getTempFilename()).delete();
            }
            if(getOnDownloadListener() != null){
                getOnDownloadListener().onDownloadCancel(getUid());
            }
        }else {
            if(getOnDownloadListener() != null){
                getOnDownloadListener().onDownloadCompletion(getUid());
            }
        }
    }

}
