/*
 * Serves as an uncaught-exception handler that logs a report of device, time and stack trace, runs
 * the subclass cleanUp hook, then ends the process. It captures whichever default handler was
 * installed when it was constructed. It passes the exception on to that handler only when
 * handleException reports it unhandled.
 */
package com.seltatro.utils.crash;

import com.seltatro.utils.logger.Logger;

import java.lang.Thread.UncaughtExceptionHandler;
import java.text.DateFormat;
import java.util.Date;

/**
 * 崩溃异常处理类
 * 
 */
public abstract class CrashHandler implements UncaughtExceptionHandler {
	private UncaughtExceptionHandler defaultHandler;


	protected CrashHandler() {
		defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
	}


	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		// handleException returns false only for a null throwable; any other exception ends the
		// process inside it, so this fallback is reached only for null.
		if (!handleException(ex) && defaultHandler != null) {
			defaultHandler.uncaughtException(thread, ex);
		}
	}


	public boolean handleException(Throwable ex) {
		boolean isHandled=false;
		if (ex != null) {
			// The report is logged before cleanUp and the kill, because nothing in this process
			// runs after killProcess.
			Logger.crash(buildReport(ex));
			cleanUp();
			android.os.Process.killProcess(android.os.Process.myPid());
			System.exit(0);
			isHandled=true;
		}
		return isHandled;
	}
	
	/** 运行环境错误报告
	 */
	private String buildReport(Throwable ex){
		StringBuffer sb = new StringBuffer();
		sb.append("Android: " + android.os.Build.VERSION.RELEASE + "(" + android.os.Build.MODEL + ")" + "\n");

		Date date = new Date();
		sb.append("time: " + DateFormat.getDateTimeInstance().format(date) + "\n");
		sb.append("Exception: " + ex.getMessage() + "\n");
		StackTraceElement[] stacks = ex.getStackTrace();
		for (int i = 0; i < stacks.length; i++) {
			sb.append(stacks[i].toString() + "\n");
		}
		return sb.toString();
	}
	
	

	protected abstract void cleanUp();
}
