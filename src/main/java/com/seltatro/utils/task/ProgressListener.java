package com.seltatro.utils.task;

/**
 * Supplies the download result codes and receives the final code once the download finishes.
 */
interface ProgressListener {
	int getStartProgress();
	int getEndProgress();
	void onTaskDone(int result);
}
