/*
 * Sets the running thread's priority with Process.setThreadPriority, then runs the wrapped task on
 * that same thread. The priority is not restored afterwards, so it stays on the thread.
 */
package app.thread;

import android.os.Process;

/**
 * Runs a runnable after setting the calling thread's priority.
 */
final class WrappedRunnable implements Runnable {

  private final Runnable runnable;
  private final int priority;

  WrappedRunnable(Runnable runnable, int priority) {
    this.runnable = runnable;
    this.priority = priority;
  }

  @Override
  public void run() {
    Process.setThreadPriority(priority);
    runnable.run();
  }
}
