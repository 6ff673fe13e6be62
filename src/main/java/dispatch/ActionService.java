/*
 * Turns each intent queued to the service into an Action for the subclass's handleAction, which
 * runs one action at a time on the worker thread. broadcastAction publishes results through the
 * default BroadcastHub rather than through this queue.
 */
package dispatch;

import android.app.IntentService;
import android.content.Intent;

import app.events.Action;
import app.events.BroadcastHub;
import app.events.ServiceDispatcher;

/**
 * Base of the services that ServiceDispatcher sends actions to. The actions are handled one at a
 * time on a worker thread, and the service stops when none is left.
 */
public abstract class ActionService extends IntentService {

    public ActionService(String name) {
        super(name);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The arguments are the string array stored under EXTRA_EXTRAS; an intent without that
        // extra gives a null array.
        handleAction(new Action(intent.getAction(), intent.getStringArrayExtra(ServiceDispatcher.EXTRA_EXTRAS)));
    }

    /**
     * Runs on the worker thread.
     */
    protected abstract void handleAction(Action action);

    /**
     * Broadcasts the action to the listeners subscribed to its name. It is not queued to this
     * service again.
     */
    protected void broadcastAction(Action action) {
        BroadcastHub.getDefault().broadcast(action);
    }
}
