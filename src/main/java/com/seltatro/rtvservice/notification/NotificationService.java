/*
 * Shows a non-focusable, non-touchable overlay window at the bottom end of the screen that lists
 * notice and download notifications sent from other processes through the bound NotificationSender
 * interface. sendNotification turns each JSON payload into a NoticeItem or DownloadItem and posts
 * it to NotificationHandler, and handleMessage applies the change to NotificationItemAdapter on
 * the handler's thread. downloadList tracks downloads that have started and not yet finished,
 * newest first, while the adapter shows at most two rows. The red tag shows the pending-download
 * count when there is more than one. Each notice removes itself four seconds after it appears,
 * through a delayed MSG_UNPOP_NOTICE.
 */
package com.seltatro.rtvservice.notification;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.seltatro.android.app.BaseService;
import com.seltatro.rtvservice.SyntrolResource;
import com.seltatro.rtvservice.notification.widget.NotificationItemAdapter;
import com.seltatro.rtvservice.notification.widget.item.DownloadItem;
import com.seltatro.rtvservice.notification.widget.item.NoticeItem;
import com.seltatro.rtvservice.notification.widget.item.NotificationItem;
import com.seltatro.utils.Constant;
import com.seltatro.utils.notification.NotificationSender;
import com.seltatro.utils.notification.NotifierRegistry;

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.LinkedList;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationService extends BaseService {

	private final static String TAG = NotificationService.class.getSimpleName();


	/**
	 * Built when the service object is constructed, so it is bound to the Looper of that thread;
	 * binder calls arrive on other threads and reach the views only through this handler.
	 */
	NotificationHandler handler = new NotificationHandler(this);
    /**
     * Static and holding the service through a WeakReference, so queued messages, including the
     * delayed notice removals, do not keep the service alive; a message handled after the service
     * is collected is dropped.
     */
    public static class NotificationHandler extends Handler {
        WeakReference<NotificationService> serviceRef;
        
		public NotificationHandler(NotificationService service) {
			serviceRef = new WeakReference<NotificationService>(service);
		}

		@Override
		public void handleMessage(Message msg) {
			NotificationService service = serviceRef.get();
			if (service != null) {
				// Each case casts msg.obj to the type its sender posted; finish and unpop both go
				// to removeItem, which does download bookkeeping only for a DownloadItem.
				switch (msg.what) {
				case MSG_POP_NOTICE:
					service.addNotice((NoticeItem)msg.obj);
					break;
				case MSG_START_DOWNLOAD:
					service.addDownload((DownloadItem) msg.obj);
					break;
				case MSG_FINISH_DOWNLOAD:
					service.removeItem((NotificationItem) msg.obj);
					break;
				case MSG_UPDATE_DOWNLOAD_PROGRESS:
					service.updateDownload((DownloadItem) msg.obj);
					break;
                case MSG_UPDATE_DOWNLOAD_COUNT:
                    service.refreshTag();
                    break;
                case MSG_UNPOP_NOTICE:
                    service.removeItem((NotificationItem) msg.obj);
                    break;
				}
			}
		}
    }
    
	/**
	 * Values for Message.what; parseDownloadOpt maps the JSON "opt" field onto the three download
	 * values.
	 */
	protected static final int MSG_POP_NOTICE = 0;
	protected static final int MSG_START_DOWNLOAD = 1;
	protected static final int MSG_UPDATE_DOWNLOAD_PROGRESS = 2;
	protected static final int MSG_FINISH_DOWNLOAD = 3;
    protected static final int MSG_UPDATE_DOWNLOAD_COUNT = 4;
    protected static final int MSG_UNPOP_NOTICE = 6;
    
    View view;
    TextView tag;
    RecyclerView recyclerView;
    NotificationItemAdapter adapter;
    /**
     * Newest entry at the head, since addDownload uses push; its size drives the tag, and
     * removeItem refills the screen from its tail.
     */
    LinkedList<NotificationItem> downloadList;

    NotifierRegistry manager;
    
	WindowManager wm;
	WindowManager.LayoutParams wmParams;
    @Override
    public void onCreate() {
        super.onCreate();
        manager = new NotifierRegistry();
        
        // Must exist before createView runs, because createView ends with refreshTag, which reads
        // its size.
        downloadList = new LinkedList<NotificationItem>();
        
        if(view == null) {
            createView();
        }
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind, not onBind, when clients bind again.
        return true;
    }

	private void createView() {
	    Log.d(tag(), "createView");
		view = LayoutInflater.from(getApplicationContext()).inflate(SyntrolResource.getLayoutResIDByName(getApplicationContext(), "view_notification"), null);

		tag = (TextView)view.findViewById(SyntrolResource.getIdResIDByName(getApplicationContext(), "textView_notification_tag"));
		
		GradientDrawable drawable = new GradientDrawable();
		// Opaque red with corners of radius 8 scaled by the ratio, behind the pending-download
		// count.
		drawable.setColor(0xffcc0000);
		drawable.setCornerRadius(8 * Constant.getRatio());
		tag.setBackground(drawable);
		
		recyclerView = (RecyclerView) view.findViewById(SyntrolResource.getIdResIDByName(getApplicationContext(), "recyclerView_notification"));
		adapter = new NotificationItemAdapter(this);
		recyclerView.setAdapter(adapter);
        RecyclerView.ItemAnimator itemAnimator = recyclerView.getItemAnimator();
        // With change animations off, notifyItemChanged from a progress update redraws the row in
        // place instead of cross-fading it.
        if(itemAnimator instanceof SimpleItemAnimator){
            ((SimpleItemAnimator) itemAnimator).setSupportsChangeAnimations(false);
        }
		// reverseLayout is true, so adapter position 0 sits at the bottom and later positions
		// stack upward.
		recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, true));

		wm = (WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        wmParams = new WindowManager.LayoutParams();
        // A toast-type overlay that takes no focus or touches, so input goes to whatever is
        // underneath; it spans the full height at the bottom end, with a width of 600 scaled, the
        // same width NotificationItemAdapter forces on each row.
        wmParams.type = WindowManager.LayoutParams.TYPE_TOAST;
        wmParams.format = PixelFormat.RGBA_8888;
        
        wmParams.flags |= WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        wmParams.flags |= WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
        wmParams.gravity = Gravity.BOTTOM|Gravity.END;
        wmParams.width = (int) (600 * Constant.getRatio());
        wmParams.height = WindowManager.LayoutParams.MATCH_PARENT;
	    wm.addView(view, wmParams);
	    
	    refreshTag();
	}

	private void addNotice(NoticeItem item) {
	    // Rebuilds the overlay if onDestroy has already removed it.
	    if(view == null) {
	        createView();
	    }
	    if(adapter != null) {
	        // Any row with the same priority is removed first, so the new notice takes its place.
	        adapter.remove(item.getPriority());
	        adapter.add(item);
	        // Posted for 4 × 1000 = 4000 ms later; if the row is already gone by then, the key
	        // lookup finds nothing and the adapter is left unchanged.
	        Message msg = handler.obtainMessage(MSG_UNPOP_NOTICE, item);
	        handler.sendMessageDelayed(msg, 4 * 1000);
	    }
	}
	
	/**
	 * Removes by key, which means the remove(String) overload. The adapter shows at most two rows,
	 * so after a download finishes the oldest remaining download is put back on screen, in the
	 * place of the download row still shown.
	 */
	private void removeItem(NotificationItem item) {
	    adapter.remove(item.getKey());
	    if(item instanceof DownloadItem) {
	        Iterator<NotificationItem> iterator = downloadList.iterator();
	        while(iterator.hasNext()) {
	            NotificationItem download = iterator.next();
	            // Only the first entry with this key is dropped; any other entry with the same key
	            // stays pending.
	            if(download.getKey().equals(item.getKey())) {
	                iterator.remove();
	                break;
	            }
	        }
	        refreshTag();
	        if(adapter != null && !downloadList.isEmpty()) {
	            adapter.remove(downloadList.getLast().getPriority());
	            adapter.add(downloadList.getLast());
	        }
	    }
	}

	private void addDownload(DownloadItem item) {
        if(view == null) {
            createView();
        }
	    if(adapter != null) {
	        adapter.remove(item.getPriority());
	        adapter.add(item);
	    }
	    // push adds at the head, so getLast in removeItem returns the oldest pending download.
	    downloadList.push(item);
	    refreshTag();
	}
	
	private void updateDownload(DownloadItem item) {
	    if(adapter != null) {
            adapter.update(item);
        }
	}
	
	private void refreshTag() {
	    // Example: with two pending downloads the tag reads "2"; with zero or one it is hidden.
	    tag.setText(String.valueOf(downloadList.size()));
	    if(downloadList.size() <= 1) {
	        tag.setVisibility(View.GONE);
	    } else {
	        tag.setVisibility(View.VISIBLE);
	    }
	}
	
    @Override
    public void onDestroy() {
        // Takes the overlay off the WindowManager so the window does not outlive the service.
        if(wm != null && view != null) {
            wm.removeView(view);
            view = null;
        }
        super.onDestroy();
    }

    private int parseDownloadOpt(String opt) {
		// Any opt other than "start" or "update", including a missing one (optString gives an
		// empty string), yields MSG_FINISH_DOWNLOAD and so removes the row.
		int status = MSG_FINISH_DOWNLOAD;
		if(opt.equals("start")) {
			status = MSG_START_DOWNLOAD;
		} else if(opt.equals("update")) {
			status = MSG_UPDATE_DOWNLOAD_PROGRESS;
		} else if(opt.equals("finish")) {
			status = MSG_FINISH_DOWNLOAD;
		}
		return status;
	}
	
	private NotificationSender.Stub binder = new NotificationSender.Stub() {

        @Override
        public boolean isReady() {
            return true;
        }

        @Override
        public void sendNotification(String type, String msg) throws RemoteException {
            JSONObject o = null;
            try {
                o = new JSONObject(msg);
            } catch (JSONException e) {
                Log.e(TAG, "not an avaliable json string!");
            }
            if(o != null) {
                if(type.equals("notice_notification")) {
                    String id = o.optString("id");
                    String title = o.optString("title");
                    String subTitle = o.optString("sub_title");
                    String icon = o.optString("icon_url");
                    int titleColor = Color.WHITE;
                    try {
                        // A color is the decimal form of an ARGB int, for example "-65536" gives
                        // opaque red 0xFFFF0000; a missing or non-numeric value keeps white.
                        titleColor = Integer.parseInt(o.optString("title_color"));
                    } catch (Exception e) {
                        Log.e(TAG, "not avaliable color");
                    }
                    int subTitleColor = Color.WHITE;
                    try {
                        subTitleColor = Integer.parseInt(o.optString("sub_title_color"));
                    } catch (Exception e) {
                        Log.e(TAG, "not avaliable color");
                    }
                    String bg = o.optString("bg_url");
                    
                    NoticeItem item = NoticeItem.create(id, title, subTitle, icon, titleColor, subTitleColor);
                    if(!TextUtils.isEmpty(bg)) {
                        item.setBgUrl(bg);
                    }
                    handler.obtainMessage(MSG_POP_NOTICE, item).sendToTarget();
                }
                else if(type.equals("download_notification")) {
                    String opt = o.optString("opt");
                    String id = o.optString("id");
                    String title = o.optString("title");
                    String icon = o.optString("icon_url");
                    // The download's progress text travels in the sub_title field.
                    String progress = o.optString("sub_title");

                    // Start, update and finish all take this path; only the opt value decides
                    // which message is posted.
                    handler.obtainMessage(parseDownloadOpt(opt), DownloadItem.create(id, title, progress, icon)).sendToTarget();
                }
            }
            
        }
	};
}
