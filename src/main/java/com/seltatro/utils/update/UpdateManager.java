/*
 * Runs the app's update flow from a single instance. checkForUpdate compares the installed version
 * with a versioninfo.xml fetched from baseUrl and stores the chosen version in the update_info
 * preferences. startDownloadService posts an ongoing notification and starts DownloadService2.
 * That service calls back updateProgress, onDownloadFinished or onDownloadCancelled, which rewrite
 * notification id 1; on finish the apk path is recorded, so a later check reports onUpdateReady.
 * saveDir, apkName and cancelled are static state shared with DownloadService2 and CancelReceiver.
 */
package com.seltatro.utils.update;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * 负责版本以及安装包的检查，下载，安装
 */
public class UpdateManager {
  public static final String TAG = UpdateManager.class.getSimpleName();

  public static final int STATE_IDLE = 0;
  public static final int STATE_DOWNLOADING = 1;
  public static final int STATE_FAILED = 2;
  public static final int STATE_CANCELLED = 3;
  public static final int STATE_FINISHED = 4;

  /**
   * Remote version data is fetched from this base plus /versioninfo.xml.
   */
  static String baseUrl = "http://127.0.0.1";
  static String saveDir = Environment.getExternalStorageDirectory() + "/Download";
  /**
   * Set from the download url by startDownloadService; null when the url yields no name.
   */
  static String apkName = "";
  /**
   * Reset to false at each download start, set by CancelReceiver and checked by DownloadService2.
   */
  static boolean cancelled = false;
  int downloadIcon = android.R.drawable.stat_sys_download;
  int finishIcon = android.R.drawable.stat_sys_download_done;
  CompleteListener completeListener;
  ProgressListener progressListener;
  NotificationCompat.Builder notificationBuilder;
  NotificationManager notificationManager;
  /**
   * Non-null while a check is running; checkForUpdate will not start a second check until dispatch
   * clears it.
   */
  TaskRunner taskRunner;

  // ===========================================================
  // Configuration methods
  // ===========================================================
  public static UpdateManager getInstance() {
    // The holder class is initialized on the first call, so the instance is created lazily and
    // only once.
    return Holder.INSTANCE;
  }

  public static void setSaveDir(String dir) {
    saveDir = dir;
  }

  protected static String getSaveDir() {
    return saveDir;
  }

  public static void setBaseUrl(String url) {
    UpdateManager.baseUrl = url;
  }

  public static String getBaseUrl() {
    return baseUrl;
  }

  /**
   * Download url and update text stay null; the result is null if the app's own package cannot be
   * found.
   */
  public VersionInfo getLocalVersion(Context context) {
    VersionInfo info = new VersionInfo();
    try {
      PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
      info.setVersionCode(packageInfo.versionCode);
      info.setVersionName(packageInfo.versionName);
      info.setDownloadUrl(null);
      info.setUpdateInfo(null);
    } catch (PackageManager.NameNotFoundException ex) {
      info = null;
      Log.e(TAG, "no package found");
    }
    return info;
  }

  /**
   * Returns null on a non-200 status, a network exception or any parse failure, including a
   * missing or non-numeric versionCode attribute.
   */
  public VersionInfo fetchRemoteVersion() {
    VersionInfo versionInfo = null;
    VersionInfo info = new VersionInfo();
    HttpClient client = new DefaultHttpClient();
    HttpGet get = new HttpGet(baseUrl + "/versioninfo.xml");
    try {
      HttpResponse response = client.execute(get);
      if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
        HttpEntity entity = response.getEntity();
        try {
          SAXParserFactory factory = SAXParserFactory.newInstance();
          // startElement reads localName, which only a namespace-aware parser fills in.
          factory.setNamespaceAware(true);
          SAXParser saxParser = factory.newSAXParser();
          saxParser.parse(entity.getContent(), new VersionXmlHandler(info));
        } catch (Exception ex) {
          Log.e(TAG, "xml parse error");
          return null;
        }
        entity.consumeContent();
        versionInfo = info;
      }
    } catch (ClientProtocolException e) {
      Log.e(TAG, "client protocol exception");
    } catch (IOException e) {
      Log.e(TAG, "io exception");
    }
    return versionInfo;
  }

  /**
   * 检查更新：如果安装包已下载就绪则直接回调onUpdateReady，
   * 否则在后台获取本地与远程版本后回调onResult，获取失败时回调onFailed
   */
  public void checkForUpdate(final Context context, final UpdateCallback callback) {
    // These new objects are filled by isDownloadReady with the stored version and the stored apk
    // path.
    VersionInfo versionInfo = new VersionInfo();
    StringBuffer savePath = new StringBuffer();
    if (isDownloadReady(context, versionInfo, savePath)) {
      callback.onUpdateReady(versionInfo, savePath.toString());
    } else if (taskRunner == null) {
      // dispatchResult is overridden to clear taskRunner after apply or onFailed. A checkForUpdate
      // call made from inside a callback therefore still sees the old runner and only logs a
      // warning.
      taskRunner = new TaskRunner() {
        @Override
        protected void onPostExecute(Object result) {
          dispatchResult((Boolean) result);
        }

        @Override
        protected void dispatchResult(Boolean result) {
          super.dispatchResult(result);
          taskRunner = null;
        }
      };
      taskRunner.execute(new UpdateTask[] { new UpdateTask() {
        VersionInfo remoteVersion;
        VersionInfo localVersion;

        @Override
        public boolean prepare() {
          // Runs on the background thread; both lookups must succeed for apply to run.
          localVersion = getLocalVersion(context);
          remoteVersion = fetchRemoteVersion();
          return localVersion != null && remoteVersion != null;
        }

        @Override
        public void apply() {
          // Equal codes count as latest. Remote 12 against local 12 stores and returns the local
          // info; remote 13 stores and returns the remote info.
          if (remoteVersion.getVersionCode() <= localVersion.getVersionCode()) {
            saveVersionInfo(context, localVersion);
            if (callback != null) {
              callback.onResult(true, localVersion);
            }
          } else {
            saveVersionInfo(context, remoteVersion);
            if (callback != null) {
              callback.onResult(false, remoteVersion);
            }
          }
        }

        @Override
        public void onFailed() {
          if (callback != null) {
            callback.onFailed();
          }
        }

      } });
    } else {
      Log.w(TAG, "has a updating task running");
    }
  }

  private boolean isDownloadReady(Context context, VersionInfo versionInfo, StringBuffer savePath) {
    boolean ready = false;
    SharedPreferences preferences = context.getSharedPreferences("update_info", Context.MODE_PRIVATE);
    // With nothing stored the code defaults to 0, which a non-negative installed code is never
    // below, so the download is not ready.
    versionInfo.versionCode = preferences.getInt("versionCode", 0);
    versionInfo.versionName = preferences.getString("versionName", null);
    versionInfo.updateInfo = preferences.getString("updateInfo", null);

    VersionInfo localVersion = getLocalVersion(context);
    // Only a stored version newer than the installed one can have a pending apk.
    if (localVersion.getVersionCode() >= versionInfo.getVersionCode()) {
      Log.d(TAG, "");
    } else {
      // With no stored path, StringBuffer.append writes the text null, and a file by that name is
      // looked up instead.
      savePath.append(preferences.getString("savePath", null));
      if (savePath != null && new File(savePath.toString()).exists()) {
        ready = true;
      } else {
        Log.d(TAG, "there is a install-apk");
      }
    }
    return ready;
  }

  private void saveVersionInfo(Context context, VersionInfo versionInfo) {
    SharedPreferences preferences = context.getSharedPreferences("update_info", Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = preferences.edit();
    // An apk saved for another version is not that version's download.
    if (preferences.getInt("versionCode", 0) != versionInfo.versionCode) {
      editor.remove("savePath");
    }
    // downloadUrl is not stored; only the code, name and update text are kept.
    editor.putInt("versionCode", versionInfo.versionCode);
    editor.putString("versionName", versionInfo.getVersionName());
    editor.putString("updateInfo", versionInfo.getUpdateInfo());
    editor.apply();
  }

  private void saveApkPath(Context context, String path) {
    SharedPreferences preferences = context.getSharedPreferences("update_info", Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = preferences.edit();
    // Read back by isDownloadReady; saveVersionInfo removes it when the stored version code
    // changes.
    editor.putString("savePath", path);
    editor.apply();
  }

  /**
   * 更新文件，如果icon设为0则保持当前的图标
   */
  public void startDownload(Context context, String url, int downloadIcon, int finishIcon) {
    // A zero icon keeps the previous value, so startDownload(ctx, url, 0, icon) changes only the
    // finish icon.
    if (downloadIcon != 0) {
      this.downloadIcon = downloadIcon;
    }
    if (finishIcon != 0) {
      this.finishIcon = finishIcon;
    }
    startDownloadService(context, url);
  }

  public void startDownloadService(Context context, String url) {
    // Cleared before the service starts, so an earlier cancel does not abort this download.
    cancelled = false;
    UpdateManager.apkName = extractApkName(url);
    File saveFolder = new File(UpdateManager.saveDir);
    // mkdir creates only the last path segment, so the parent of saveDir must already exist.
    if (!saveFolder.exists())
      saveFolder.mkdir();
    notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    notificationBuilder = new NotificationCompat.Builder(context);
    // Tapping the ongoing notification sends the CancelReceiver broadcast. Every later update
    // reuses id 1, so each one replaces this notification.
    notificationBuilder.setTicker("update").setSmallIcon(downloadIcon).setContentIntent(createCancelIntent(context, 1073741856)).setDefaults(Notification.DEFAULT_SOUND).setContentTitle("update").setPriority(Notification.PRIORITY_DEFAULT).setOngoing(true);
    Notification notification = notificationBuilder.build();

    notificationManager.notify(1, notification);

    Intent intent = new Intent(context, DownloadService2.class);
    intent.putExtra("url", url);
    context.startService(intent);
  }

  public void setCompleteListener(CompleteListener listener) {
    completeListener = listener;
  }

  public void setProgressListener(ProgressListener listener) {
    progressListener = listener;
  }

  // ===========================================================
  // Helper methods
  // ===========================================================
  protected void updateProgress(int progress) {
    // A maximum of 100 matches the percent sent by DownloadService2, and clearing the defaults
    // stops the sound on every update. Needs the builder and manager set by startDownloadService.
    notificationBuilder.setProgress(100, progress, false).setDefaults(0);
    Notification notification = notificationBuilder.build();
    notificationManager.notify(1, notification);
  }

  /**
   * progress here is DownloadService2's error code, 0 for a user cancel, passed unchanged to the
   * listener; cancelAll removes every notification the app has posted.
   */
  protected void onDownloadCancelled(int progress) {
    Log.d(TAG, "cancel update");
    if (progressListener != null) {
      progressListener.onProgress(progress);
    }
    notificationManager.cancelAll();
  }

  protected void onDownloadFinished(Context context) {
    if (completeListener != null) {
      completeListener.onComplete();
    }
    // Progress 0 of 0 removes the bar; a tap now opens the installer for the saved apk and
    // dismisses the notification.
    notificationBuilder.setProgress(0, 0, false).setContentTitle("finish").setContentText("finish update").setOngoing(false).setAutoCancel(true).setDefaults(Notification.DEFAULT_SOUND).setContentIntent(createInstallIntent(context, 1073741840)).setSmallIcon(finishIcon);
    Notification notification = notificationBuilder.build();
    notificationManager.notify(1, notification);
    // The same path the install intent uses, recorded so the next checkForUpdate can report
    // onUpdateReady.
    saveApkPath(context, UpdateManager.saveDir + "/" + UpdateManager.apkName);
  }
  
  private PendingIntent createCancelIntent(Context context, int flag) {
    Intent intent = new Intent(context, CancelReceiver.class);
    return PendingIntent.getBroadcast(context, 1, intent, flag);
  }

  private PendingIntent createInstallIntent(Context context, int flag) {
    Intent installIntent = new Intent(Intent.ACTION_VIEW);
    installIntent.setDataAndType(Uri.fromFile(new File(UpdateManager.saveDir + "/" + apkName)), "application/vnd.android.package-archive");

    return PendingIntent.getActivity(context, 1, installIntent, flag);
  }

  private String extractApkName(String url) {
    Pattern pattern = Pattern.compile("\\w+.apk$");
    Matcher matcher = pattern.matcher(url);
    return matcher.find() ? matcher.group() : null;
  }

  // ===========================================================
  // Inner class
  // ===========================================================
  static class Holder {
    static UpdateManager INSTANCE = new UpdateManager();
  }

  /**
   * 用来解析xml文件
   */
  class VersionXmlHandler extends DefaultHandler {
    /**
     * Name of the element whose text is being read; it is null between elements, so stray text is
     * ignored.
     */
    private String elementName;
    VersionInfo versionInfo;

    public VersionXmlHandler(VersionInfo versionInfo) {
      this.versionInfo = versionInfo;
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
      elementName = localName;
      if (elementName.equalsIgnoreCase("Application")) {
        // Integer.parseInt throws on a missing attribute, and fetchRemoteVersion catches that and
        // returns null.
        versionInfo.versionCode = Integer.parseInt(attributes.getValue("versionCode"));
        versionInfo.versionName = attributes.getValue("versionName");
        versionInfo.downloadUrl = attributes.getValue("downloadUrl");
      }
    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
      if (elementName != null) {
        String data = new String(ch, start, length);
        if (elementName.equalsIgnoreCase("UpdateInfo")) {
          // SAX may split one text node over several calls, so chunks are appended, not assigned.
          if (versionInfo.updateInfo == null) {
            versionInfo.updateInfo = "";
          }
          versionInfo.updateInfo += data;
        }
      }
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
      elementName = null;
    }
  }

  public interface CompleteListener {
    void onComplete();
  }

  public interface ProgressListener {
    /**
     * Called only from onDownloadCancelled, with DownloadService2's error code.
     */
    void onProgress(int progress);
  }

  /**
   * 检查更新完毕之后回调，已是最新版本时versionInfo为本地的VersionInfo，否则为查询到的远程VersionInfo
   */
  public interface UpdateCallback {
    void onResult(boolean isLatestVersion, VersionInfo versionInfo);
    
    /**
     * Called synchronously from checkForUpdate with the stored version info and apk path, with no
     * network fetch.
     */
    void onUpdateReady(VersionInfo versionInfo, String savePath);

    void onFailed();
  }
}
