package app.net.ethernet;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * One background thread shared by the app; tasks run in the order they are handed in.
 */
public class BackgroundTaskRunner {
  /**
   * One instance for the whole process; all callers share its single worker.
   */
  public static BackgroundTaskRunner instance = new BackgroundTaskRunner();
  /**
   * A single worker thread, so tasks never overlap and finish in the order submitted.
   */
  public final ExecutorService executor = Executors.newSingleThreadExecutor();

  public static BackgroundTaskRunner getInstance() {
    return instance;
  }

  public void execute(Runnable task) {
    executor.execute(task);
  }
}
