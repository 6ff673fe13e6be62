/*
 * Passes a device id string unchanged through an Action as its only extra, with one constructor
 * for each direction.
 */
package app.action;

import app.events.Action;

public class RegisterDeviceAction {

    private String deviceId;

    public RegisterDeviceAction(String deviceId) {
        this.deviceId = deviceId;
    }

    public RegisterDeviceAction(Action action) {

        String[] extras = action.getExtras();
        // Only index 0 is read, so any further extras are dropped.
        this.deviceId = extras[0];
    }

    public String getDeviceId() {
        return deviceId;
    }

    public Action toAction(){

        String[] extras = new String[1];
        extras[0] = deviceId;

        return new Action(
                "com.soltevex.teamleader.ACTION_REGISTER_DEVICE",
                extras);
    }
}
