/*
 * Holds the state shared by download tasks, including uid, icon URL, progress, tag, listener and a
 * cancel flag, and runs a subclass's execute() as a Runnable. run() wraps execute() with optional
 * Future hooks that an executor-side owner installs. Cancellation is cooperative: cancel() only
 * sets a flag, and subclasses poll it through isCancel().
 */
package com.seltatro.utils.downloadmanager;

public abstract class BaseDownloadTask implements Runnable {

	protected String uid;
	
	protected String iconUrl;
	
	/**
	 * Percentage from 0 to 100 as written by subclasses, not a fraction.
	 */
	protected float  progress;
	
	protected boolean cancelled;
	
	protected Object tag;
	
	protected OnDownloadListener listener;
	
	/**
	 * Set only through setFuture; when it is null, run() simply executes the task.
	 */
	private Future future;
	
	public String getUid() {
		return uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}
	
	public String getIconUrl() {
        return iconUrl;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    public float getProgress() {
		return progress;
	}

	public void setProgress(float progress) {
		this.progress = progress;
	}
	
	public Object getTag() {
		return tag;
	}

	public void setTag(Object tag) {
		this.tag = tag;
	}

	public OnDownloadListener getOnDownloadListener() {
        return listener;
    }

    public void setOnDownloadListener(OnDownloadListener listener) {
        this.listener = listener;
    }

    public abstract int getCount();
	
	protected abstract boolean execute();
	
	protected abstract void download();
	
	public void setFuture(Future future) {
	    this.future = future;
	}
	
	@Override
	public void run() {
	    if (future != null) {
	        future.onBegin();
	    }
	    
		execute();
		
		if (future != null) {
		    future.onComplete();
		}
	}

	/**
	 * Does not interrupt anything; it takes effect only when the running download next checks
	 * isCancel().
	 */
	public void cancel() {
		cancelled = true;
	}
	
	public boolean isCancel() {
		return cancelled;
	}
	
	
	public interface OnDownloadListener {
		
		public void onDownloadStart();
		
		public void onDownloadCompletion(String uid);
		
		public void onDownloadCancel(String uid);
		
		public void onDownloadUpdate(BaseDownloadTask task);
		
	}
	
	/**
	 * Gives the owner hooks around run(); DownloadManager uses them to cache the icon first and to
	 * drop the task from its list afterwards.
	 */
	protected interface Future {
	    
	    void onBegin();
	    
	    void onComplete();
	}

}
