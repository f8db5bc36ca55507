package unnamed;

/**
 * A thread of NamedThreadFactory, run at the factory's priority.
 */
public final class NamedThread extends Thread {

  public NamedThread(NamedThreadFactory factory, Runnable runnable, String name) {
    super(runnable, name);
    setPriority(factory.maxPriority);
  }
}
