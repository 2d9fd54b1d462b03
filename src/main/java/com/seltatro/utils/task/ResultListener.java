package com.seltatro.utils.task;

/**
 * Supplies the uninstall result codes and receives the final code once the uninstall finishes.
 */
interface ResultListener {
	int prepareUninstall();
	int runUninstall();
	void onUninstallDone(int result);
}
