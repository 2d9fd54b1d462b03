/*
 * Binder interface between the app and the notification service, written in the shape of AIDL
 * output. Stub receives calls on the service side and Proxy marshals them on the caller's side.
 * Both sides must agree on the descriptor string, the two transaction codes and the argument
 * order, key then content. A mismatch makes enforceInterface throw or routes a call to the wrong
 * method.
 */
package com.seltatro.utils.notification;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface NotificationSender extends IInterface {
	void sendNotification(String key, String content) throws RemoteException;
	boolean isReady() throws RemoteException;
	
	public static abstract class Stub extends Binder implements NotificationSender {
		private static final String DESCRIPTOR = "com.seltatro.utils.notification.INotificationSender";
		/**
		 * isReady takes the first call code and sendNotification the next one. Renumbering either
		 * breaks calls from a side still using the old codes.
		 */
		static final int TRANSACTION_isReady = IBinder.FIRST_CALL_TRANSACTION;
		static final int TRANSACTION_sendNotification = IBinder.FIRST_CALL_TRANSACTION+1;

		public Stub() {
			this.attachInterface(this, DESCRIPTOR);
		}
		
		public static NotificationSender asInterface(IBinder obj) {
			if (obj == null) {
				return null;
			}
			
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			// A local object is used directly, with no parceling, when caller and service share a
			// process.
			if (iin != null && iin instanceof NotificationSender) {
				return (NotificationSender) iin;
			}
			
			return new Proxy(obj);
		}
		
		@Override
		public IBinder asBinder() {
			return this;
		}
		
		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply,
				int flags) throws RemoteException {
			switch (code) {
			// Answers the binder framework's descriptor query with this interface's descriptor.
			case INTERFACE_TRANSACTION:
				reply.writeString(DESCRIPTOR);
				return true;
				
			case TRANSACTION_isReady:
				data.enforceInterface(DESCRIPTOR);
				boolean result = isReady();
				reply.writeNoException();
				// The boolean crosses as an int: 1 for true, 0 for false.
				reply.writeInt(result ? 1 : 0);
				return true;
			
			case TRANSACTION_sendNotification:
				data.enforceInterface(DESCRIPTOR);
				// The two strings are read in the order Proxy wrote them, key first.
				sendNotification(data.readString(), data.readString());
				reply.writeNoException();
				return true;
			}
			return super.onTransact(code, data, reply, flags);
		}

		private static class Proxy implements NotificationSender {
	        
        	private IBinder remote;

        	Proxy(IBinder remote) {
        		this.remote = remote;
        	}

        	@Override
        	public IBinder asBinder() {
        		return remote;
        	}

        	public String getInterfaceDescriptor() {
        		return DESCRIPTOR;
        	}

        	@Override
        	public void sendNotification(String senderKey, String param) throws RemoteException {
        		// Both parcels come from the pool and are recycled in finally, even when transact
        		// throws.
        		Parcel data = Parcel.obtain();
        		Parcel reply = Parcel.obtain();
        		try {
        			data.writeInterfaceToken(DESCRIPTOR);
        			data.writeString(senderKey);
        			data.writeString(param);
        			remote.transact(TRANSACTION_sendNotification, data, reply, 0);
        			// readException rethrows an exception the service side recorded in the reply,
        			// which is why onTransact writes writeNoException before any result.
        			reply.readException();
        		} finally {
        			reply.recycle();
        			data.recycle();
        		}
        	}

        	@Override
        	public boolean isReady() throws RemoteException {
        		Parcel data = Parcel.obtain();
        		Parcel reply = Parcel.obtain();
        		try {
        			data.writeInterfaceToken(DESCRIPTOR);
        			remote.transact(TRANSACTION_isReady, data, reply, 0);
        			reply.readException();
        			// Any non-zero int reads as true.
        			return reply.readInt() != 0;
        		} finally {
        			reply.recycle();
        			data.recycle();
        		}
        	}
        	
        }
	}
}
