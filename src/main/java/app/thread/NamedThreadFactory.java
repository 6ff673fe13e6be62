package app.thread;

import android.os.Process;

import com.bumptech.glide.util.Preconditions;

import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Creates threads from the default factory, wrapping each runnable and giving every thread the configured name.
 */
public class NamedThreadFactory implements ThreadFactory {

  private final ThreadFactory defaultFactory = Executors.defaultThreadFactory();

  private final String threadName;

  public NamedThreadFactory(String threadName) {
    // Rejected here because a null name would otherwise fail later, in setName.
    Preconditions.checkNotNull(threadName, "Name must not be null");
    this.threadName = threadName;
  }

  @Override
  public final Thread newThread(Runnable runnable) {
    Thread thread = defaultFactory.newThread(new WrappedRunnable(runnable, Process.THREAD_PRIORITY_DEFAULT));
    // Replaces the default factory's generated name, so every thread from this factory carries the
    // identical name.
    thread.setName(threadName);
    return thread;
  }
}
