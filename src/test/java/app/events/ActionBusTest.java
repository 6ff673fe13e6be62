package app.events;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import app.action.CacheResourceAction;
import dispatch.ActionService;

@RunWith(RobolectricTestRunner.class)
public class ActionBusTest {

  /** Records what it handles and broadcasts a result of the same name. */
  public static class EchoService extends ActionService {
    static Action handled;
    static Thread handledOn;
    static CountDownLatch done;

    public EchoService() {
      super("EchoService");
    }

    @Override
    protected void handleAction(Action action) {
      handled = action;
      handledOn = Thread.currentThread();
      startAction(new Action(action.getName(), "result"));
      done.countDown();
    }
  }

  /** Sends the action the way the screens do and runs the service that was started. */
  private static void sendAndRun(Action action) throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    EchoService.done = new CountDownLatch(1);
    new ServiceDispatcher(app).send(action, EchoService.class);
    Intent intent = shadowOf(app).getNextStartedService();
    assertEquals(EchoService.class.getName(), intent.getComponent().getClassName());
    ServiceController<EchoService> service =
        Robolectric.buildService(EchoService.class, intent).create().startCommand(0, 1);
    assertTrue(EchoService.done.await(5, TimeUnit.SECONDS));
    service.destroy();
  }

  @Test
  public void actionSentToServiceClassIsHandledOffTheMainThread() throws Exception {
    sendAndRun(new CacheResourceAction(42).toAction());

    assertEquals("com.soltevex.teamleader.ACTION_CACHE_RESOURCE", EchoService.handled.getName());
    assertEquals(42, new CacheResourceAction(EchoService.handled).getResourceId());
    assertNotSame(Looper.getMainLooper().getThread(), EchoService.handledOn);
  }

  @Test
  public void resultReachesSubscribersOfItsNameOnMainThreadButNotRemovedOnes() throws Exception {
    final List<Action> received = new ArrayList<>();
    final List<Thread> threads = new ArrayList<>();
    final List<Action> othersGot = new ArrayList<>();
    BroadcastHub.BroadcastListener subscriber = () -> action -> {
      received.add(action);
      threads.add(Thread.currentThread());
    };
    BroadcastHub.BroadcastListener removed = () -> othersGot::add;
    BroadcastHub.BroadcastListener otherName = () -> othersGot::add;
    BroadcastHub hub = BroadcastHub.getDefault();
    hub.subscribe("com.soltevex.teamleader.ACTION_SYNC_GAMES", subscriber);
    hub.subscribe("com.soltevex.teamleader.ACTION_SYNC_GAMES", removed);
    hub.subscribe("com.soltevex.teamleader.ACTION_LOGOUT", removed);
    hub.subscribe("com.soltevex.teamleader.ACTION_SYNC_CONTACTS", otherName);
    hub.registerListener(removed);

    sendAndRun(new Action("com.soltevex.teamleader.ACTION_SYNC_GAMES"));
    shadowOf(Looper.getMainLooper()).idle();

    assertEquals(1, received.size());
    assertEquals("com.soltevex.teamleader.ACTION_SYNC_GAMES", received.get(0).getName());
    assertEquals("result", received.get(0).getExtras()[0]);
    assertSame(Looper.getMainLooper().getThread(), threads.get(0));
    assertTrue(othersGot.isEmpty());
    hub.registerListener(subscriber);
    hub.registerListener(otherName);
  }
}
