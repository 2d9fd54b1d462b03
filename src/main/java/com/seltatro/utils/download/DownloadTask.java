/*
 * Defines the shared state and run order of a download job: run calls the optional lifecycle
 * onStart, then execute, then onFinish, all on the calling thread. Subclasses supply execute,
 * download and getTotalCount and report through the public Listener. The package-level Lifecycle
 * lets a scheduler hook into start and finish. cancel only sets a flag that the subclasses poll
 * while they work.
 */
package com.seltatro.utils.download;

public abstract class DownloadTask implements Runnable {
	/** 任务标识 */
	protected String tag;
	protected String iconUrl;
	/** 任务进度 */
	protected float progress;
	/** 是否取消 */
	protected boolean cancelled;
	/** 执行结果 */
	protected Object result;
	protected Listener listener;

	private Lifecycle lifecycle;

	public String getTag() {
		return tag;
	}

	public void setTag(String tag) {
		this.tag = tag;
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

	public Object getResult() {
		return result;
	}

	public void setResult(Object result) {
		this.result = result;
	}

	public Listener getListener() {
		return listener;
	}

	public void setListener(Listener listener) {
		this.listener = listener;
	}

	public void setLifecycle(Lifecycle lifecycle) {
		this.lifecycle = lifecycle;
	}

	@Override
	public void run() {
		if (lifecycle != null) {
			lifecycle.onStart();
		}
		execute();
		// onFinish runs whenever execute returns, whatever its result; an exception escaping
		// execute skips it.
		if (lifecycle != null) {
			lifecycle.onFinish();
		}
	}

	public void cancel() {
		this.cancelled = true;
	}

	public boolean isCancelled() {
		return cancelled;
	}

	public abstract int getTotalCount();

	protected abstract boolean execute();

	protected abstract void download();

	protected interface Lifecycle {
		void onStart();

		void onFinish();
	}

	/**
	 * 下载监听器
	 */
	public interface Listener {
		void onStart();

		void onProgress(DownloadTask task);

		void onComplete(String tag);

		void onError(String tag);
	}
}
