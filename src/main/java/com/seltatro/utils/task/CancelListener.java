/*
 * Callbacks around cancelling a task: when cancel is requested, and with its result code.
 */
package com.seltatro.utils.task;

interface CancelListener {
	void onCancelRequested();
	void onCancelFinished(int result);
}
