/*
 * Converts a resource id to and from an Action whose single extra is the id written as decimal
 * text.
 */
package app.action;

import app.events.Action;

public class CacheResourceAction {

    private long resourceId;

    public CacheResourceAction(long resourceId) {
        this.resourceId = resourceId;
    }

    public CacheResourceAction(Action action) {

        String[] extras = action.getExtras();
        // "42" gives 42; a first extra that is not a decimal long throws NumberFormatException.
        this.resourceId = Long.valueOf(extras[0]);
    }

    public long getResourceId() {
        return resourceId;
    }

    public Action toAction(){

        String[] extras = new String[1];
        extras[0] = Long.toString(resourceId);

        return new Action(
                "com.soltevex.teamleader.ACTION_CACHE_RESOURCE",
                extras);
    }
}
