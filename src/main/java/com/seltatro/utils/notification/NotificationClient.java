/*
 * Binds to the notification service and forwards queued notification maps to it as JSON. register
 * binds with the service action limited to this app's package and starts a background handler.
 * enqueue hands maps to that handler, and its postMessage turns each map into a JSON string and
 * calls sendNotification with the client key. The service field is shared between the binder
 * callbacks and the handler: connecting sets it and resumes the handler, while a disconnect or a
 * RemoteException clears it. A send that finds the field cleared triggers a rebind through the
 * stored context.
 */
package com.seltatro.utils.notification;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.seltatro.android.service.BaseHandler;
import com.seltatro.android.service.BaseServiceConnection;
import com.seltatro.utils.Util;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class NotificationClient extends BaseServiceConnection {
	private final NotificationHandler handler;
	protected NotificationSender service;
	protected String key;
	private Context context;
	
        public String getTagName() {
                return getClass().getSimpleName();
        }
	
	public NotificationClient(String key) {
		this.key = key;
		this.handler = new NotificationHandler(this);
	}
	
	@Override
	public void register(Context context) {
		this.context = context;
		
		Intent intent = new Intent("com.seltatro.rtvservice.SERVICE_NOTIFICATION");
                // setPackage keeps the bind from resolving to a service outside this app's
                // package.
                intent.setPackage(context.getPackageName());
                context.bindService(intent, this, Context.BIND_AUTO_CREATE);
                handler.start();
        }
	
	public boolean reRegister() {
		// context is only held between register and unregister, so after unregister a rebind is
		// refused and false is returned.
		if (this.context != null) {
			try {
				// Any exception from binding or starting the handler is swallowed and reported
				// only as false.
				this.register(context);
				return true;
			} catch(Exception e) {
				/* nothing to do */
			}
		}
		return false;
	}
	
	@Override
	public void unregister(Context context) {
		try {
			context.unbindService(this);
		} catch(Exception e) {
			Log.w(getTagName(), "unbind service failed", e);
		}
		// Clearing context stops a later failed send from rebinding a client that has been
		// unregistered.
		this.context = null;
		handler.exit();
	}
	
	private boolean isServiceReady() {
		boolean result = false;
		if (service != null) {
			try {
				result = service.isReady();
			} catch (RemoteException e) {
				Log.e(getTagName(), "send notification failed");
				// Dropping the binder after a failed call makes the next post attempt a rebind.
				service = null;
			}
		}
		return result;
	}

	protected boolean enqueue(Map<String, String> message) {
		// A null map is skipped, yet true is returned either way. The result means only that the
		// map was queued, not that it was delivered.
		if (message != null) {
			handler.add(message);
		}
		return true;
	}
	
	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		Log.d(getTagName(), "onServiceConnected");
		// asInterface returns the local object when the service runs in this process and a Proxy
		// otherwise.
		this.service = NotificationSender.Stub.asInterface(service);
		handler.resume();
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		Log.d(getTagName(), "onServiceDisconnected");
		service = null;
		handler.pause();
	}

	protected String buildKey(String prefix, String suffix) {
		return Util.EncodeMD5(prefix + suffix);
	}
	
	static final class NotificationHandler extends BaseHandler {
		private static final String TAG = NotificationHandler.class.getSimpleName();
		private NotificationClient owner;

		public NotificationHandler(NotificationClient owner) {
			this.owner = owner;
		}
		
		public void postMessage(Map<String, String> message) {
			JSONObject param = new JSONObject();
			// org.json removes a key put with a null value, so unset fields are absent from the
			// JSON sent.
			for(String key : message.keySet()) {
				try {
					param.put(key, message.get(key));
				} catch (JSONException e) {
					Log.e(TAG, "value cannot put into json");
				}
			}
			if (owner != null) {
				// Reading the field once into a local means a disconnect clearing it between the
				// null check and the call cannot cause a null dereference.
				NotificationSender service = owner.service;
				if (service != null) {
					try {
						service.sendNotification(owner.key, param.toString());
					} catch (RemoteException e) {
						Log.e(TAG, "send notification failed");
						owner.service = null;
					}
				}
				// A message posted while no service is bound is not sent. It only starts a rebind.
				if (owner.service == null) {
					owner.reRegister();
				}
			}
		}

		@Override
		public void process(Object task) {
			@SuppressWarnings("unchecked")
			Map<String, String> message = (Map<String, String>) task;
			postMessage(message);
		}
	}
}
