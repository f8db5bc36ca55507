/*
 * Creates threads named from the prefix, a hyphen and a counter starting at 0, such as
 * "thread-pool-0" and then "thread-pool-1".
 */
package unnamed;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public final class NamedThreadFactory implements ThreadFactory {
  private final AtomicInteger threadNumber;
  private final String namePrefix;
  final int maxPriority;

  public NamedThreadFactory(String namePrefix, int priority) {
    this.threadNumber = new AtomicInteger();
    this.namePrefix = namePrefix;
    this.maxPriority = Thread.MAX_PRIORITY; // ignore the priority and always set MaxPriority.
  }

  @Override
  public final Thread newThread(Runnable r) {
    // Passes the factory itself to each NamedThread together with the task and name;
    // String.valueOf turns a null prefix into "null".
    return new NamedThread(this, r, new StringBuilder(String.valueOf(namePrefix)).append('-').append(threadNumber
        .getAndIncrement()).toString());
  }
}
