/*
 * Runs each UpdateTask's prepare on the AsyncTask background thread and stores the results in an
 * array parallel to the tasks. On the main thread it then calls apply for each task whose prepare
 * returned true and onFailed for the rest, in the same order.
 */
package com.seltatro.utils.update;

import android.os.AsyncTask;

/**
 * 类似AsyncTask的异步任务，可以一次执行多个任务
 */
public class TaskRunner extends AsyncTask {
  public static final String TAG = "HttpAsyncTask";
  private UpdateTask[] tasks;
  private boolean[] results;

  @Override
  protected Object doInBackground(Object[] params) {
    return prepareTasks((UpdateTask[]) params);
  }

  @Override
  protected void onPostExecute(Object result) {
    dispatchResult((Boolean) result);
  }

  /**
   * 依次准备所有任务并记录各自的结果，始终返回true
   */
  protected Boolean prepareTasks(UpdateTask... updateTasks) {
    tasks = updateTasks;
    results = new boolean[tasks.length];
    for (int i = 0; i < tasks.length; i++) {
      results[i] = tasks[i].prepare();
    }
    return true;
  }

  /**
   * 根据准备结果，将任务分发给apply或onFailed
   */
  protected void dispatchResult(Boolean result) {
    // The Boolean argument is not consulted; only the stored results decide.
    for (int i = 0; i < tasks.length; i++) {
      if (results[i]) {
        tasks[i].apply();
      } else {
        tasks[i].onFailed();
      }
    }
  }

}
