/*
 * Turns an Action into an explicit intent for the given service class and starts that service with
 * it.
 */
package app.events;

import android.app.Service;
import android.content.Context;
import android.content.Intent;

/**
 * Sends an action to a service: the action name becomes the intent action and the extras travel
 * as one string array.
 */
public class ServiceDispatcher {

    /**
     * The receiving side must read the extras as a string array under this key.
     */
    public static final String EXTRA_EXTRAS = "app.events.EXTRA_EXTRAS";

    private final Context context;

    public ServiceDispatcher(Context context) {
        this.context = context;
    }

    public void send(Action action, Class<? extends Service> serviceClass) {
        Intent intent = new Intent(context, serviceClass);
        intent.setAction(action.getName());
        intent.putExtra(EXTRA_EXTRAS, action.getExtras());
        // Creates the service if needed, and the intent is delivered to its onStartCommand.
        context.startService(intent);
    }
}
