/*
 * Runs one pureCallMethod call on its own thread while BaseAdapter.callMethod polls getResult and
 * isExpired from the calling side.
 */
package com.lanmenex.servisign.adapter;

import com.lanmenex.util.server.web.SecureCheck;

final class MethodRunner extends Thread
{
  private BaseAdapter adapter;
  private Object[] params;
  /**
   * Reset in run, so the lifetime counts from when the thread starts rather than from
   * construction.
   */
  private long startTime = System.currentTimeMillis();
  private String methodName;
  private int lifetime = 0;
  private Object result = null;
  private String className;

  public final Object getResult()
  {
    return this.result;
  }

  /**
   * A thread not yet started counts as live and a finished one as expired; otherwise it expires
   * once elapsed milliseconds exceed lifetime × 1000, so a lifetime of 5 expires after 5000 ms.
   */
  public final boolean isExpired() {
    BaseAdapter.LOGGER.info("state=" + getState() + ", elapsed=" + (System.currentTimeMillis() - this.startTime) + ", lifetime=" + this.lifetime);

    if (getState() == Thread.State.NEW) {
      return false;
    }
    if (getState() == Thread.State.TERMINATED) {
      return true;
    }
    if (System.currentTimeMillis() - this.startTime > this.lifetime * 1000) {
      return true;
    }

    return false;
  }

  public MethodRunner(BaseAdapter adapter, String className, String methodName, Object[] params, int lifetime)
  {
    this.adapter = adapter;
    this.className = className;
    this.methodName = methodName;
    this.params = params;
    this.lifetime = lifetime;
  }

  @Override
  public final void run()
  {
    BaseAdapter.LOGGER.info(this.methodName + " in run");
    this.startTime = System.currentTimeMillis();
    try {
      this.result = this.adapter.pureCallMethod(this.className, this.methodName, this.params);
    }
    catch (Exception e) {
      BaseAdapter.LOGGER.error(new SecureCheck().getString(this.methodName + " exception: " + e));
      this.result = e.toString();
    }
    BaseAdapter.LOGGER.info(new SecureCheck().getString(this.methodName + " run end rtn = [" + this.result + "]"));
  }
}
