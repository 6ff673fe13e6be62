/*
 * Routes actions by name to subscribed listeners. subscribe and unsubscribe edit a map from name
 * to an insertion-ordered set. broadcast posts to the main looper and looks the set up at delivery
 * time, then calls each listener's receiver in subscription order. The map has no locking, so
 * subscribe and unsubscribe belong on the main thread, where deliveries also run.
 */
package app.events;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Delivers the actions the services broadcast to the listeners subscribed to their names, always
 * on the main thread.
 */
public class BroadcastHub {

    /**
     * The process-wide hub: ActionService broadcasts its results here, so the application hands
     * this same instance to the screens.
     */
    private static final BroadcastHub DEFAULT = new BroadcastHub();

    /**
     * Bound to the main looper whatever thread creates the hub.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    // Only touched on the main thread.
    private final Map<String, Set<BroadcastListener>> subscriptions = new HashMap<>();

    public static BroadcastHub getDefault() {
        return DEFAULT;
    }

    /**
     * Subscribing a listener again to the same name has no further effect.
     */
    public void subscribe(String action, BroadcastListener listener) {
        Set<BroadcastListener> listeners = subscriptions.get(action);
        if (listeners == null) {
            // A LinkedHashSet drops duplicates and keeps delivery in subscription order.
            listeners = new LinkedHashSet<>();
            subscriptions.put(action, listeners);
        }
        listeners.add(listener);
    }

    /**
     * Removes the listener from every action name it is subscribed to.
     */
    public void unsubscribe(BroadcastListener listener) {
        // Walking with an explicit iterator allows removing emptied sets during the loop.
        Iterator<Set<BroadcastListener>> iterator = subscriptions.values().iterator();
        while (iterator.hasNext()) {
            Set<BroadcastListener> listeners = iterator.next();
            listeners.remove(listener);
            if (listeners.isEmpty()) {
                // Drops emptied sets, so a name with no listeners leaves the map.
                iterator.remove();
            }
        }
    }

    /**
     * May be called from any thread. The listeners are looked up when the action is delivered, so
     * one removed before then does not receive it.
     */
    public void broadcast(final Action action) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                Set<BroadcastListener> listeners = subscriptions.get(action.getName());
                if (listeners == null) {
                    return;
                }
                // A copy, since a listener may unsubscribe while handling the action.
                List<BroadcastListener> targets = new ArrayList<>(listeners);
                for (BroadcastListener listener : targets) {
                    // getReceiver is called at each delivery, so the receiver is taken as it is at
                    // that moment.
                    listener.getReceiver().onAction(action);
                }
            }
        });
    }

    /**
     * The hub stores and compares these objects, while the ActionListener they return receives the
     * action.
     */
    public interface BroadcastListener {
        ActionListener getReceiver();
    }
}
