/*
 * Install steps: prepare and run codes, then the final result code.
 */
package com.seltatro.utils.task;

interface ProgressListener {
	int prepareInstall();
	int runInstall();
	void onInstallDone(int result);
}
