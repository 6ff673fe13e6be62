/*
 * Packs the outcome of a named action into an Action and reads it back: three success flags
 * (network, auth, action) plus one extra string. toAction puts the four status values at the end
 * of the extras array, after any fields a subclass adds through getExtraFields. The Action
 * constructor reads them back from the same tail positions, so both sides must keep this order:
 * network last, then action, then auth, then the extra string.
 */
package app.action;

import java.util.Arrays;

import app.api.ResponseStatus;

import app.events.Action;

public class ActionStatus {

    private String action;
    private boolean networkSuccess;
    private boolean authSuccess;
    private boolean actionSuccess;
    private String extra;

    public ActionStatus(String action) {
        this.action = action;
    }

    public ActionStatus(String action, ResponseStatus status) {
        this(action);
        // Maps the response's succeeded, authenticated and hasData flags and its error text onto
        // the four status fields; status must not be null.
        this.networkSuccess = status.succeeded;
        this.authSuccess = status.authenticated;
        this.actionSuccess = status.hasData;
        this.extra = status.error;
    }

    public ActionStatus(Action action) {
        this.action = action.getName();
        String[] extras = action.getExtras();
        // Each flag is true only when its slot holds the exact success word, so the "_error" forms
        // or any other text give false; extras shorter than four entries throw
        // ArrayIndexOutOfBoundsException.
        this.networkSuccess = "network_success".equals(extras[extras.length - 1]);
        this.actionSuccess = "action_success".equals(extras[extras.length - 2]);
        this.authSuccess = "auth_success".equals(extras[extras.length - 3]);
        this.extra = extras[extras.length - 4];
    }

    /**
     * Subclasses override this to place their own fields ahead of the four status slots.
     */
    protected String[] getExtraFields() {
        return new String[] {};
    }

    public final Action toAction() {
        String[] extraFields = getExtraFields();
        // copyOf pads the subclass fields with four null slots; for example two fields give length
        // 6, with the status values in indices 2 to 5.
        String[] extras = Arrays.copyOf(extraFields, extraFields.length + 4);
        extras[extras.length - 1] = networkSuccess ? "network_success" : "network_error";
        extras[extras.length - 2] = actionSuccess ? "action_success" : "action_error";
        extras[extras.length - 3] = authSuccess ? "auth_success" : "auth_error";
        extras[extras.length - 4] = extra;
        return new Action(action, extras);
    }

    public boolean isActionSuccess() {
        return actionSuccess;
    }

    public boolean isAuthSuccess() {
        return authSuccess;
    }

    public boolean isNetworkSuccess() {
        return networkSuccess;
    }

    public String getExtra() {
        return extra;
    }
}
