/*
 * Abstract ServiceConnection that adds register and unregister hooks, each taking a Context, for
 * subclasses to implement.
 */
package com.seltatro.android.service;

import android.content.Context;
import android.content.ServiceConnection;

public abstract class BaseServiceConnection implements ServiceConnection {

	public abstract void register(Context context);
	public abstract void unregister(Context context);
}
