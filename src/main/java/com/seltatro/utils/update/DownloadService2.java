/*
 * Downloads the update package on a worker thread and reports to UpdateManager through a Handler.
 * onStartCommand stores the url and starts the thread once. The thread streams the response into
 * saveDir/apkName and posts percent progress, then either a finish message or an error message
 * carrying a code. Finish and error messages stop the service; progress messages only refresh the
 * notification. The shared cancelled flag is checked between reads to abort the download and
 * delete the partial file.
 */
package com.seltatro.utils.update;

import android.app.Service;
import android.content.Intent;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class DownloadService2 extends Service {
  public static final String TAG = DownloadService2.class.getSimpleName();
  /**
   * In an error message, obj holds a code: 0 cancelled, 1 bad url, 2 connection failure, 3 missing
   * directory or storage, 4 missing apk name or write failure.
   */
  static final int MSG_FINISHED = 0;
  static final int MSG_ERROR = MSG_FINISHED + 1;
  static final int MSG_PROGRESS = MSG_ERROR + 1;

  private String url;
  private Thread thread;
  /**
   * Bound to the looper of the thread that creates the service, so the worker's messages are
   * handled there and not on the worker.
   */
  Handler handler = new Handler() {
    @Override
    public void handleMessage(Message msg) {
      if (msg.what == MSG_FINISHED) {
        UpdateManager.getInstance().onDownloadFinished(getApplicationContext());
        stopSelf();
      } else if (msg.what == MSG_ERROR) {
        UpdateManager.getInstance().onDownloadCancelled((int) msg.obj);
        stopSelf();
      } else if (msg.what == MSG_PROGRESS) {
        UpdateManager.getInstance().updateProgress((int) msg.obj);
      }
    };
  };

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }

  @Override
  public void onCreate() {
    Log.d(TAG, "onCreate");
    super.onCreate();
    // Started by onStartCommand, once the url extra is stored.
    thread = new Thread(new Runnable() {
      @Override
      public void run() {
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
          URL apkUrl = null;
          try {
            apkUrl = new URL(DownloadService2.this.url);
          } catch (MalformedURLException e) {
            Log.d(TAG, "url not error");
            handler.obtainMessage(MSG_ERROR, 1).sendToTarget();
            return;
          }
          HttpURLConnection conn = null;
          int length = -1;
          InputStream is = null;

          try {
            conn = (HttpURLConnection) apkUrl.openConnection();
            conn.connect();
            length = conn.getContentLength();
            is = conn.getInputStream();
          } catch (IOException e) {
            Log.d(TAG, "");
            handler.obtainMessage(MSG_ERROR, 2).sendToTarget();
            return;
          }
          // startDownloadService creates this directory; if it still does not exist, the download
          // ends with code 3.
          File saveFile = new File(UpdateManager.saveDir);
          if (!saveFile.exists()) {
            Log.d(TAG, "file not found");
            handler.obtainMessage(MSG_ERROR, 3).sendToTarget();
            return;
          }
          // apkName is null when the url has no name that matches extractApkName's pattern.
          if (UpdateManager.apkName == null) {
            Log.d(TAG, "");
            handler.obtainMessage(MSG_ERROR, 4).sendToTarget();
            return;
          }
          File saveTarget = new File(UpdateManager.saveDir, UpdateManager.apkName);
          FileOutputStream fos = null;
          try {
            fos = new FileOutputStream(saveTarget);
            byte[] buffer = new byte[1024];
            int total = 0;
            while (true) {
              // Checked before every read, so a cancel takes effect within one 1024-byte chunk.
              if (UpdateManager.cancelled) {
                is.close();
                fos.close();
                saveTarget.delete();
                handler.obtainMessage(MSG_ERROR, 0).sendToTarget();
                return;
              }

              int readCount = is.read(buffer);
              total += readCount;
              // Dropping queued progress messages leaves only the newest one pending; total 512 of
              // length 2048 gives 512/2048*100 = 25.
              handler.removeMessages(MSG_PROGRESS);
              handler.obtainMessage(MSG_PROGRESS, (int) ((float) total / length * 100)).sendToTarget();
              // read returns -1 at end of stream, which ends the loop with a finish message.
              if (readCount > 0) {
                fos.write(buffer, 0, readCount);
              } else {
                handler.sendEmptyMessage(MSG_FINISHED);
                return;
              }
            }
          } catch (FileNotFoundException e) {
            Log.d(TAG, "");
            handler.obtainMessage(MSG_ERROR, 3).sendToTarget();
            return;
          } catch (IOException e) {
            Log.d(TAG, "");
            handler.obtainMessage(MSG_ERROR, 4).sendToTarget();
            return;
          } finally {
            try {
              is.close();
              if (fos != null) {
                fos.close();
              }
            } catch (IOException e) {
              Log.d(TAG, "");
              handler.obtainMessage(MSG_ERROR, 4).sendToTarget();
            }
          }
        }

        // External storage is not mounted: nothing can be saved.
        handler.obtainMessage(MSG_ERROR, 3).sendToTarget();
      }
    });
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    url = intent.getStringExtra("url");
    // A second start command only replaces the url field; the thread starts once per service
    // instance.
    if (thread.getState() == Thread.State.NEW) {
      thread.start();
    }
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  public void onDestroy() {
    Log.d(TAG, "onDestroy");
    super.onDestroy();
  }

}
