/*
 * Work item for TaskRunner: prepare runs in the background, then apply or onFailed, which by
 * default does nothing.
 */
package com.seltatro.utils.update;

public abstract class UpdateTask {

  /**
   * 准备任务，如果任务完成返回true，否则返回false
   */
  public abstract boolean prepare();

  /**
   * 当任务成功时，应该执行的任务，该方法需要UI主线程运行
   */
  public abstract void apply();

  /**
   * 当任务失败时，应该要执行的任务
   */
  public void onFailed(){
    
  }

}
