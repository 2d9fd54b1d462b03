/*
 * Single-consumer work queue. Producers call add from any thread, and the one thread launched by
 * start removes items in FIFO order and passes each non-null item to process. Items are handled
 * only between resume and pause, and exit ends the loop when it next checks the flag.
 */
package com.seltatro.android.service;

import android.util.Log;

import java.util.LinkedList;
import java.util.List;

public abstract class BaseHandler<T> implements Runnable {
	private static final String TAG = BaseHandler.class.getSimpleName();

	/**
	 * Its own monitor guards every access, and the same lock serves wait and notifyAll.
	 */
	private List<T> queue = new LinkedList<T>();
	/**
	 * Call start only once, because a second Thread.start throws IllegalThreadStateException.
	 */
	private final Thread thread = new Thread(this);
	/**
	 * The flags are volatile so that writes from caller threads reach the loop.
	 */
	private volatile boolean active;
	private volatile boolean exited;

	public void start() {
		this.thread.start();
	}

	public void resume() {
		this.active = true;
	}

	public void pause() {
		this.active = false;
	}

	public void exit() {
		this.exited = true;
	}

	public void add(T item) {
		synchronized (queue) {
			queue.add(item);
			queue.notifyAll();
		}
	}

	@Override
	public void run() {
		while (!exited) {
			if (active) {
				try {
					T item;
					synchronized (queue) {
						// The loop re-checks the queue after each wakeup so that spurious wakeups
						// are ignored.
						while (queue.isEmpty()) {
							queue.wait();
						}
						item = queue.remove(0);
					}
					if (item != null) {
						process(item);
					}
				} catch (Exception e) {
					// A failing item or an interrupt is logged and skipped, which keeps the
					// consumer thread alive.
					Log.e(TAG, "error in consumer thread", e);
				}
			}
		}
	}

	public abstract void process(T t);
}
