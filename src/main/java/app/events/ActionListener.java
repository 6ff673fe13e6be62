/*
 * Callback that receives actions BroadcastHub delivers through a BroadcastListener.
 */
package app.events;

public interface ActionListener {

    /**
     * Called on the main thread.
     */
    void onAction(Action action);
}
