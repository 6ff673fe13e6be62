/*
 * Checks that NamedThreadFactory gives every thread it makes the same given name, not a numbered
 * one, and that each thread runs the task it was made with.
 */
package app.thread;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NamedThreadFactoryTest {

  @Test
  public void everyThreadCarriesTheNameAndRunsItsTask() throws Exception {
    NamedThreadFactory factory = new NamedThreadFactory("sync");
    CountDownLatch ran = new CountDownLatch(2);
    Thread first = factory.newThread(ran::countDown);
    Thread second = factory.newThread(ran::countDown);
    assertEquals("sync", first.getName());
    assertEquals("sync", second.getName());
    first.start();
    second.start();
    // The latch reaches zero only once both threads have run; await returns false if that takes
    // more than five seconds.
    assertTrue(ran.await(5, TimeUnit.SECONDS));
  }
}
