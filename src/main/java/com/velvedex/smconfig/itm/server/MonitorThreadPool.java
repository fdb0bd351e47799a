/*
 * Runs tasks on a fixed number of threads with an unbounded queue and interrupts any thread whose
 * task runs past a time limit. beforeExecute records each task's start time and thread in a shared
 * synchronized map, and afterExecute removes the record. A monitor thread, started in the
 * constructor, scans the map once a minute, and terminated() stops it and joins it.
 */
package com.velvedex.smconfig.itm.server;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public final class MonitorThreadPool extends ThreadPoolExecutor {
  private static final Log logger = LogFactory.getLog(MonitorThreadPool.class);

  /**
   * Keyed by the Runnable itself; iteration must hold the map's own lock, which the monitor does.
   */
  Map<Runnable, TaskValue> _tasks =Collections.synchronizedMap(new HashMap<Runnable, TaskValue>());
  MonitoringThread _monitor;
  /**
   * In milliseconds, compared against how long each task has been running.
   */
  int _timeout;
  
  class TaskValue {
    Long _time;
    Thread _thread;
    Runnable _task;
    
    public TaskValue(Long time, Thread thread, Runnable task) {
      _time = time;
      _thread = thread;
      _task = task;
      
    }

    /**
     * @return Returns the task.
     */
    public Runnable getTask() {
      return _task;
    }

    /**
     * @param task The task to set.
     */
    public void setTask(Runnable task) {
      _task = task;
    }

    /**
     * @return Returns the thread.
     */
    public Thread getThread() {
      return _thread;
    }

    /**
     * @param thread The thread to set.
     */
    public void setThread(Thread thread) {
      _thread = thread;
    }

    /**
     * @return Returns the time.
     */
    public Long getTime() {
      return _time;
    }

    /**
     * @param time The time to set.
     */
    public void setTime(Long time) {
      _time = time;
    }    
  }
  
  class MonitoringThread extends Thread {
    volatile boolean _running = true;
    
    public MonitoringThread() {
      super("Monitoring Thread");
    }
    
    public void run() {
      logger.info("Starting Monitoring Task Threads");
      while (_running) {
        Long now = System.currentTimeMillis();
        synchronized (_tasks) {
          Iterator<Map.Entry<Runnable, TaskValue>> it = _tasks.entrySet().iterator();
          while (it.hasNext()) {
            Map.Entry<Runnable, TaskValue> ent = it.next();
            TaskValue val = ent.getValue();
            // Checked only once a minute, so a task can overrun by up to a minute. With _timeout
            // 120000 and start at 0 s, the check at 120 s does not fire because the test is
            // strictly greater than, and the check at 180 s interrupts. The interrupt is repeated
            // each minute until afterExecute removes the entry.
            if ((now - val.getTime()) > _timeout) {
              try {
                logger.info("Interupting timed out thread");
                // An interrupt only sets a flag; the task must respond to it for the thread to
                // stop.
                val.getThread().interrupt();
              } catch (Exception e) {
                logger.error("Failed on interupt", e);
              }
            }
          }
        }
        try {
          // The stop flag is seen only after this sleep, so shutdown can wait up to a minute.
          Thread.sleep(1 * 60 * 1000);
        } catch (InterruptedException e) {
          logger.error("", e);
        }
      }
      logger.info("Finished Monitoring Task Threads");
    }

    /**
     * @return Returns the running.
     */
    public boolean isRunning() {
      return _running;
    }

    /**
     * @param running The running to set.
     */
    public void setRunning(boolean running) {
      _running = running;
    }
  }
  public MonitorThreadPool(int coreThreadCount, int desiredTimeout) {
    // Core and maximum sizes are equal and the queue has no bound, so extra tasks queue instead of
    // creating threads.
    super(coreThreadCount,
          coreThreadCount, 0L,
          TimeUnit.SECONDS,
          new LinkedBlockingQueue<Runnable>());
    _timeout = desiredTimeout;
    _monitor = new MonitoringThread();
    _monitor.start();
  }

  protected void beforeExecute(Thread t, Runnable r) {
    super.beforeExecute(t, r);
    _tasks.put(r, new TaskValue(System.currentTimeMillis(), t, r));
  }

  protected void afterExecute(Runnable r, Throwable t) {
    super.afterExecute(r, t);
    _tasks.remove(r);
  }

  protected void terminated() {
    super.terminated();
    // Clears the flag and then joins, so termination returns only after the monitor loop has
    // exited.
    _monitor.setRunning(false);
    try {
      _monitor.join();
    } catch (InterruptedException e) {
      logger.error("", e);
    }
  }  
}
