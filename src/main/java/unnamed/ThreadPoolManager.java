/*
 * Runs background tasks on one shared pool of two to eight threads, with a queue that holds at
 * most eight waiting tasks.
 */
package unnamed;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class ThreadPoolManager {
  private BlockingQueue<Runnable> workQueue = null;
  private ThreadPoolExecutor executor = null;
  
  private static volatile ThreadPoolManager instance = null;

  private ThreadPoolManager() {
    // With two busy threads, new tasks queue first. Only when the eight slots are full does the
    // pool grow, and extra idle threads end after 30 seconds. With eight threads busy and eight
    // tasks queued, the next task is rejected.
    workQueue = new LinkedBlockingQueue<Runnable>(8);
    executor = new ThreadPoolExecutor(2, 8, 30, TimeUnit.SECONDS, workQueue,
        new NamedThreadFactory("thread-pool", Thread.MAX_PRIORITY));
  }

  public static ThreadPoolManager getInstance() {
    if(instance == null) {
      synchronized(ThreadPoolManager.class) {
        if(instance == null) {
          instance = new ThreadPoolManager();
        }
      }
    }

    return instance;
  }

  public final Future<?> submit(Runnable runnable) {
    try {
      return executor.submit(runnable);
    } catch (RejectedExecutionException e) {
      // A rejected task yields null instead of an exception, so a null result means the task will
      // not run.
      return null;
    }
  }

}
