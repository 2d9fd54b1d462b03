package com.seltatro.utils.task;

/**
 * Supplies the install result codes and receives the final code once the install finishes.
 */
interface ResultListener {
	int getCurrentStart();
	int getCurrentEnd();
	void onUninstallDone(int result);
}
