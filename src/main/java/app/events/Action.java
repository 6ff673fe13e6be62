/*
 * Pairs an action name with positional string extras. BroadcastHub routes it by name, and
 * ServiceDispatcher sends the name as the intent action.
 */
package app.events;

/**
 * A named request or result passed between the screens and the services. The extras are plain
 * strings whose order each action class defines; a result carries the name of its request.
 */
public class Action {

    private final String name;
    private final String[] extras;

    /**
     * With no extras given, getExtras returns an empty array.
     */
    public Action(String name, String... extras) {
        this.name = name;
        // The varargs array is kept as is, not copied, so changes to the passed array show through
        // getExtras.
        this.extras = extras;
    }

    public String getName() {
        return name;
    }

    public String[] getExtras() {
        return extras;
    }
}
